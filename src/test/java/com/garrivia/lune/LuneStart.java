/*
 * Drives one full start of the app and records where it ends up. It waits until SplashScreen has
 * led to MainActivity or to the onboarding screen, clicks through onboarding if it appears, and
 * lets the screen settle. It then writes the screen's class, its texts and any intents handed to
 * the system to target/screen.txt, next to the screenshot.
 */
package com.garrivia.lune;

import android.content.Intent;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Activities.SplashScreen;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's start (build/start.sh): launches SplashScreen under Robolectric as the launcher would,
 * hands it the deep link of -Dlink (a `link` extra, as a push message does), follows the app until
 * its screen has settled, then prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LuneStart {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // Full http(s) links pass through unchanged; anything else is taken as a path, so
            // -Dlink=about becomes Host.PREFIX + "about".
            intent.putExtra("link", link.startsWith("http") ? link : Host.PREFIX + link);
        }
        host.launch(SplashScreen.class, intent);
        String onboarding = "";
        // The result is not checked: if neither screen appears within 30 seconds, the run still
        // records whatever screen is current.
        host.runUntil(() -> host.current instanceof MainActivity || host.current instanceof MainActivityOnboarding, 30000);
        if (host.current instanceof MainActivityOnboarding) {
            // First run: the user reads the onboarding screen and taps its button.
            onboarding = "Onboarding: " + host.texts() + "\n";
            host.current.findViewById(R.id.onboardingStart).performClick();
            host.runUntil(() -> host.current instanceof MainActivity, 30000);
        }
        // The same settle call the tests use, bounded at 30 seconds.
        host.settle(2000, 30000);
        StringBuilder out = new StringBuilder(onboarding + "Screen: " + host.current.getClass().getSimpleName() + "\n");
        for (String text : host.texts()) {
            // Newlines are flattened, so each text takes exactly one indented line.
            out.append("  ").append(text.replace("\n", " ")).append('\n');
        }
        // host.outward holds the intents the app sent outside itself, such as store or browser
        // links.
        for (Intent outward : host.outward) {
            out.append("Handed to the system: ").append(outward).append('\n');
        }
        host.screenshot("target/screen.png");
        try (FileWriter file = new FileWriter("target/screen.txt")) {
            file.write(out.toString());
        }
    }
}
