/*
 * Shows the onboarding layout and waits for its start button. The mode is fixed once in onCreate
 * from the launching intent: either the button forwards to MainActivity, or it only closes the
 * screen.
 */
package com.garrivia.lune.OnBoarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.R;

/**
 * Welcome screen. SplashScreen opens it on the first run (it sets the "onBoard" flag itself) and
 * it hands the "home_json" and "link" extras on to MainActivity. Opened with "fromOverlayPage"
 * from a remove-ads card, its button just returns to the caller.
 */
public class MainActivityOnboarding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Only the presence of the extra counts; its value, even false, is never read.
        final boolean fromOverlayPage = getIntent().hasExtra("fromOverlayPage");
        Button startButton = (Button) findViewById(R.id.onboardingStart);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fromOverlayPage) {
                    Intent mainIntent = new Intent(MainActivityOnboarding.this, MainActivity.class);
                    // The extras are read from the launching intent at click time, and a missing
                    // one is passed on as null.
                    mainIntent.putExtra("home_json", getIntent().getStringExtra("home_json"));
                    mainIntent.putExtra("link", getIntent().getStringExtra("link"));
                    startActivity(mainIntent);
                }
                // Both modes call finish, so the welcome screen never stays on the back stack
                // under MainActivity or the caller.
                finish();
            }
        });
    }
}
