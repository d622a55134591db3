/*
 * Drives the home screen inside a launched MainActivity and checks which cards the adapter lays
 * out, in what order, and where tapping them leads. Each test launches the activity through Host
 * and waits for HomeFragment to fill R.id.fragment_switch. Rows are then read either from holders
 * built straight from the adapter or from the RecyclerView itself. setUp empties the stored and
 * in-memory home JSON before every test, so a test that sets MainActivity.homeJson sees only its
 * own data. The last test delivers the storage permission result by hand and checks both buttons
 * of the dialog that a denial brings up.
 */
package app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Host;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.Libraries.PermissionChecker;
import com.garrivia.lune.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.frame.adapter.HomeCardsAdapter.AboutCardHolder;
import app.frame.adapter.HomeCardsAdapter.BannerCardHolder;
import app.frame.adapter.HomeCardsAdapter.CategoryCardHolder;
import app.frame.adapter.HomeCardsAdapter.HeroCardHolder;
import app.frame.adapter.HomeCardsAdapter.WebCardHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Removes the stored home_json row from the "objects" table, so JSON kept by an earlier
        // test cannot be shown in place of the one this test expects.
        ObjectDatabase.getInstance(app).getWritableDatabase().delete("objects", "code = ?", new String[]{"home_json"});
        // The static copy is cleared too, because a static field outlives a single test.
        MainActivity.homeJson = "";
    }

    private MainActivity main() {
        // The cast holds only while MainActivity is the front activity, which every caller ensures
        // by waiting first.
        return (MainActivity) host.current;
    }

    private Fragment shown() {
        return main().getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
    }

    private RecyclerView rows() {
        // Throws if the shown fragment has no view yet, so callers wait for HomeFragment before
        // calling this.
        return (RecyclerView) shown().getView().findViewById(R.id.home_recycleView);
    }

    /** The holder the adapter makes and binds for each row, in row order. */
    private List<RecyclerView.ViewHolder> holders() {
        // Holders are made and bound here rather than read from the screen, because the
        // RecyclerView lays out only the rows that fit the 640dp-high display. Each holder uses
        // the view type of its own position, so a wrong type fails at the caller's cast.
        RecyclerView.Adapter adapter = rows().getAdapter();
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows(), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder);
        }
        return out;
    }

    private Fragment open(View view, Class<? extends Fragment> type) {
        // performClick runs the listener at once, but the fragment swap may commit later, so the
        // result is polled.
        view.performClick();
        assertTrue(type.getSimpleName(), host.runUntil(() -> type.isInstance(shown()), 5000));
        return shown();
    }

    @Test
    public void homeShowsTheCardsOfTheHomeJsonAndTheyOpenTheirLinks() {
        host.launch(MainActivity.class, new Intent());
        // The 20-second limit gives the home JSON time to arrive, since setUp left nothing stored.
        assertTrue(host.runUntil(() -> shown() instanceof HomeFragment && rows().getAdapter() != null, 20000));
        List<RecyclerView.ViewHolder> cards = holders();
        // Six rows: the hero, one category pair, two banners, a web card and the about card.
        assertEquals(6, cards.size());
        assertTrue(cards.get(0) instanceof HeroCardHolder);
        CategoryCardHolder pair = (CategoryCardHolder) cards.get(1);
        assertEquals("Nature", pair.title1.getText().toString());
        assertEquals("Love", pair.title2.getText().toString());
        assertEquals("Refer friends", ((BannerCardHolder) cards.get(2)).title.getText().toString());
        assertEquals("Party", ((BannerCardHolder) cards.get(3)).title.getText().toString());
        WebCardHolder web = (WebCardHolder) cards.get(4);
        AboutCardHolder about = (AboutCardHolder) cards.get(5);
        // The hero on screen gets its 480x240 picture from the card image server.
        HeroCardHolder hero = (HeroCardHolder) rows().findViewHolderForAdapterPosition(0);
        assertTrue(host.runUntil(() -> hero.image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) hero.image.getDrawable()).getBitmap().getWidth() == 480, 10000));

        // The search box's menu opens the about screen, back returns home, and the box opens the
        // search grid of its term.
        open(((ViewGroup) shown().getView().findViewById(R.id.searchbox)).getChildAt(0), AboutFragment.class);
        main().onBackPressed();
        assertTrue(host.runUntil(() -> shown() instanceof HomeFragment && shown().getView() != null, 5000));
        // Child 0 of the search box is the menu button used above; child 1 is its text field.
        EditText field = (EditText) ((ViewGroup) shown().getView().findViewById(R.id.searchbox)).getChildAt(1);
        field.setText("party");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.runUntil(() -> shown() instanceof FramesFragment, 5000));
        Fragment search = shown();
        assertEquals("party", search.getArguments().getString("luneCategory"));
        assertTrue(search.getArguments().getBoolean("Search"));

        // The cards open a category, a web page and the about screen.
        assertEquals("nature", open(pair.card1, FramesFragment.class).getArguments().getString("luneCategory"));
        assertEquals("http://app.example/help", open(web.card, WebFragment.class).getArguments().getString("URL"));
        open(about.card, AboutFragment.class);
    }

    @Test
    public void rowsAlternatePairsAndBannersThenWebCardsThenAbout() {
        // Storage stays denied, so the home screen waits for the permission result and the test
        // decides when the layout happens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every card section is filled; card() gives all cards the same other fields, so only the
        // names tell the rows apart.
        MainActivity.homeJson = "{\"hero\":[" + card("H") + "],"
                + "\"superbanners\":[" + card("S1") + "," + card("S2") + "],\"banners\":[" + card("B1") + "],"
                + "\"supertiles\":[" + card("ST1") + "],\"tiles\":[" + card("T1") + "," + card("T2") + "," + card("T3") + "],"
                + "\"openURL\":[" + card("W1") + "," + card("W2") + "]}";
        host.launch(MainActivity.class, new Intent());
        host.runUntil(() -> shown() instanceof HomeFragment, 5000);
        // Nothing loads before storage is granted; the grant lays out the JSON held in memory.
        assertEquals(1, shadowOf(main()).getLastRequestedPermission().requestCode);
        assertNull(rows().getAdapter());
        main().onRequestPermissionsResult(1, PermissionChecker.storagePermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        StringBuilder order = new StringBuilder();
        // A pair is written as its two titles joined by '+', a banner by its title, and the hero,
        // web and about rows by their kind.
        for (RecyclerView.ViewHolder holder : holders()) {
            if (holder instanceof HeroCardHolder) {
                order.append("hero ");
            } else if (holder instanceof CategoryCardHolder) {
                order.append(((CategoryCardHolder) holder).title1.getText()).append('+')
                        .append(((CategoryCardHolder) holder).title2.getText()).append(' ');
            } else if (holder instanceof BannerCardHolder) {
                order.append(((BannerCardHolder) holder).title.getText()).append(' ');
            } else {
                order.append(holder instanceof WebCardHolder ? "web " : "about");
            }
        }
        // Traced: supertile ST1 pairs with the first tile T1, and T2 and T3 form the second pair.
        // The banners S1, B1 and S2 follow, one after each pair and the rest after them. The two
        // openURL cards come next, and about ends the list.
        assertEquals("hero ST1+T1 S1 T2+T3 B1 S2 web web about", order.toString());
    }

    private static String card(String name) {
        // The string holds every field any card kind reads, so it can stand in any section.
        return "{\"name\":\"" + name + "\",\"luneCategory\":\"c\",\"img\":\"http://cdn.example/images/x.png\",\"frameCount\":1,\"url\":\"http://app.example/help\"}";
    }

    @Test
    public void storageDeniedOffersExitOrTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch(MainActivity.class, new Intent());
        host.runUntil(() -> shown() instanceof HomeFragment, 5000);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // After the first denial the dialog cannot be dismissed by back or by tapping outside,
        // which leaves only its two buttons.
        main().onRequestPermissionsResult(1, PermissionChecker.storagePermissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.texts().contains(app.getString(R.string.storagePermissionTitle)));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertTrue("exit ends the app", main().isFinishing());

        // A second denial on the same activity shows a new dialog, and this time its positive
        // button is checked.
        main().onRequestPermissionsResult(1, PermissionChecker.storagePermissions, denied);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.grantPermission), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent settings = shadowOf(main()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own details page, which is addressed by its
        // package URI.
        assertEquals("package:com.garrivia.lune", settings.getDataString());
    }
}
