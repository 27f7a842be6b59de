/*
 * Robolectric tests that drive the app's splash, first sync, drawer and grid home screens,
 * language switch, warnings and back handling against a local StubServer through AppDriver. Most
 * tests first store data with AppDriver.syncData. They then build an activity with Robolectric and
 * let the main looper run, with idle or AppDriver.runUntil, before checking its views and the
 * intents the shadow Application recorded. Tests that change the served JSON with
 * AppDriver.serveData put it back with restoreServer in a finally block so later tests get the
 * default data. started and awaitStarted each consume one intent from the started-activity queue,
 * so their calls must follow the order in which the app starts screens.
 */
package com.calvoria;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.activity.WelcomeActivity;
import com.calvoria.fragments.HomeDrawerFragment;
import com.calvoria.fragments.HomeFragment;
import com.calvoria.fragments.OverViewFragment;
import com.calvoria.fragments.ServicesFragment;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.models.IntentData;
import com.calvoria.server.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, first sync, the drawer and grid home screens, the language switch and back/exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * The shadow of this application records every started activity intent, and new Session
     * instances built on it read the data already stored by earlier steps.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // Runs before each test, so a test that stopped StubServer does not leave the next one
        // without a server.
        AppDriver.ensureServer();
    }

    @Test
    public void splashTakesStoredLookAndOpensHomeWhenDone() {
        // Data is stored first so the splash can read its look from the stored config instead of
        // waiting for a download.
        AppDriver.syncData();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View main = splash.findViewById(R.id.splashMain);
        // The splash background is a ColorDrawable holding the stored colour.
        assertEquals(Color.parseColor("#9E9E9E"), ((ColorDrawable) main.getBackground()).getColor());
        // awaitStarted runs the looper for up to 10 s until the splash starts a screen; with the
        // default served config that screen is the drawer home, while app_layout "2" leads to
        // HomeActivity in the grid tests.
        assertOpens(HomeDrawerActivity.class, awaitStarted());
        // app_path_or_logo "1": the path is drawn; the title in the primary colour
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashPath).getVisibility());
        // Checked after the splash has finished, so the title colour is the one applied from
        // stored data.
        assertEquals(Color.parseColor("#1F3A5F"), ((TextView) main.findViewById(R.id.splashTitle)).getCurrentTextColor());
    }

    @Test
    public void firstStartStoresDataAndReopensHomeWithIt() {
        // Built before any sync, so nothing is stored yet and the drawer home has to fetch
        // everything itself.
        Session session = new Session(app);
        Robolectric.buildActivity(HomeDrawerActivity.class).setup();
        // Having fetched and stored the data, the drawer home starts a fresh copy of itself.
        Intent next = assertOpens(HomeDrawerActivity.class, awaitStarted());
        assertEquals(15, session.q().getItems("en", 1).size());
        assertEquals("info@example.com", session.q().getConfig("app_email", ""));
        assertEquals(2, session.q().getLanguage("lang_title").size());

        // Built from the intent it started; with data now stored it shows HomeDrawerFragment at
        // once and starts nothing, so there is no second restart.
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class, next).setup().get();
        assertTrue(AppDriver.shown(home) instanceof HomeDrawerFragment);
        assertNull(started());
    }

    @Test
    public void drawerHomeListsMenuOpensFirstAndItsHeaderAndSliderWork() {
        List<IntentData> items = AppDriver.syncData().q().getItems("en", 1);
        HomeDrawerActivity act = drawerHome();
        Menu menu = act.navigationView.getMenu();
        // The menu mirrors the stored English items one to one and in the same order, using each
        // item's id as the menu item id.
        assertEquals(items.size(), menu.size());
        for (int i = 0; i < items.size(); i++) {
            assertEquals(items.get(i).getId(), menu.getItem(i).getItemId());
            assertEquals(items.get(i).getTitle(), menu.getItem(i).getTitle().toString());
            assertTrue(menu.getItem(i).getIcon() instanceof FontIconDrawable);
        }
        // Item 1 is checked because it is the first screen opened.
        assertTrue(menu.findItem(1).isChecked());
        View home = AppDriver.shown(act).getView();
        assertTrue(AppDriver.shown(act) instanceof HomeDrawerFragment);
        assertContactActions(act.navigationView.getHeaderView(0));

        // Clicking the first slide opens ViewActivity with the slide's item_id and req_type
        // extras.
        ViewPager pager = assertSlider(home);
        View first = pager.getChildAt(0);
        assertEquals("Digital products that grow your business",
                ((TextView) first.findViewById(R.id.headingTv)).getText().toString());
        first.performClick();
        Intent view = assertOpens(ViewActivity.class, started());
        assertEquals(201, view.getIntExtra("item_id", 0));
        assertEquals("products", view.getStringExtra("req_type"));

        // The fragment transaction is only committed when the looper runs, so idle must come
        // before the shown fragment is checked.
        act.onNavigationItemSelected(menu.findItem(2));
        idle();
        assertTrue(AppDriver.shown(act) instanceof OverViewFragment);
        // The header image acts as a way back home and also re-checks menu item 1.
        act.navigationView.getHeaderView(0).findViewById(R.id.navHeaderImgContainer).performClick();
        idle();
        assertTrue(AppDriver.shown(act) instanceof HomeDrawerFragment);
        assertTrue(menu.findItem(1).isChecked());
    }

    @Test
    public void gridHomeOpensFirstItemWithSliderMenuGridAndContacts() throws IOException {
        // The consumer edits the served JSON before it is sent; app_layout "2" selects the grid
        // home.
        AppDriver.serveData(data -> data.getAsJsonObject("config").addProperty("app_layout", "2"));
        try {
            // goHome starts the home screen that matches the stored layout, here HomeActivity.
            AppDriver.syncData().goHome();
            Intent next = assertOpens(HomeActivity.class, started());
            HomeActivity act = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            assertTrue(AppDriver.shown(act) instanceof HomeFragment);
            View home = AppDriver.shown(act).getView();
            assertSlider(home);
            assertEquals(View.VISIBLE, home.findViewById(R.id.menuLayout).getVisibility());
            ImageView logo = home.findViewById(R.id.appLogo);
            // The logo loads asynchronously, so the test polls for up to 10 s until a drawable is
            // set.
            assertTrue(AppDriver.runUntil(() -> logo.getDrawable() != null, 10000));
            assertContactActions(home);

            RecyclerView grid = home.findViewById(R.id.menuRv);
            assertEquals(15, grid.getAdapter().getItemCount());
            // performClick returns false when no OnClickListener is attached, so the first grid
            // cell, whose item has the type noted, does not react to a click.
            assertFalse(grid.findViewHolderForAdapterPosition(0).itemView.performClick()); // type 1
            // The second cell replaces the home fragment inside the same activity instead of
            // starting a new one.
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();
            idle();
            assertTrue(AppDriver.shown(act) instanceof OverViewFragment);
        } finally {
            AppDriver.restoreServer();
        }
    }

    /** Grid home left before its one-slide slider arrived (asked for by retry) shows it on return. */
    @Test
    public void gridHomeLeftBeforeItsSliderArrivedShowsItOnReturn() throws IOException {
        // Switches to the grid layout and removes every English home slide but the first, so the
        // slider expected on return has exactly one page.
        Consumer<JsonObject> grid = data -> {
            data.getAsJsonObject("config").addProperty("app_layout", "2");
            JsonArray slides = data.getAsJsonObject("content").getAsJsonObject("en").getAsJsonArray("home");
            while (slides.size() > 1) {
                slides.remove(1);
            }
        };
        AppDriver.serveData(grid);
        try {
            Session session = AppDriver.syncData();
            session.goHome();
            // Takes the HomeActivity intent from the queue so it can be built by hand.
            Intent next = started();
            // The server is stopped before HomeActivity is built, so its first load of the slider
            // fails and shows the warning with retry.
            StubServer.stop();
            HomeActivity act = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            assertTrue(AppDriver.runUntil(() -> act.findViewById(R.id.warningRetry) != null
                    && act.findViewById(R.id.warningRetry).isShown(), 10000));
            // The server comes back with the same grid data before retry is pressed.
            AppDriver.serveData(grid);
            // About replaces home at the looper's next turn, before the reply to retry arrives.
            new Session(act).newIntent(session.q().getItems("en", 1).get(1));
            // Pressing retry sends the request while About is about to replace the home fragment.
            act.findViewById(R.id.warningRetry).performClick();
            assertTrue(AppDriver.runUntil(() -> AppDriver.shown(act) instanceof OverViewFragment, 5000));
            // Gives the reply to the retry time to arrive while the home fragment is not on
            // screen.
            AppDriver.run(500);
            // Back brings the home fragment back; it must now show the slider that arrived while
            // it was away.
            act.onBackPressed();
            idle();
            View home = AppDriver.shown(act).getView();
            ViewPager pager = home.findViewById(R.id.homeViewPager);
            assertTrue(AppDriver.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1, 10000));
            assertEquals(View.VISIBLE, home.findViewById(R.id.parallaxView).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.menuLayout).getVisibility());
        } finally {
            AppDriver.restoreServer();
        }
    }

    @Test
    public void languagePickerSwitchesToTheOtherLanguageAndBack() {
        AppDriver.syncData();
        // chooseSecond checks that the picker lists the current language first, then picks the
        // other one and builds the activity the app restarts.
        HomeDrawerActivity act = chooseSecond(drawerHome(), "[English, العربية]", "ar");
        // After the switch the menu titles come from the Arabic data, string resources follow the
        // new locale and the window is laid out right to left.
        assertEquals("الرئيسية", act.navigationView.getMenu().getItem(0).getTitle().toString());
        assertEquals("اضغط رجوع مرة أخرى للخروج", act.getString(R.string.re_tap_text));
        assertEquals(View.LAYOUT_DIRECTION_RTL, act.getWindow().getDecorView().getLayoutDirection());

        // The picker now lists Arabic first, so picking the second entry switches back to English.
        act = chooseSecond(act, "[العربية, English]", "en");
        assertEquals("Home", act.navigationView.getMenu().getItem(0).getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, act.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void serverDownShowsInternetWarningWhoseRetryLoadsOnceUp() throws IOException {
        HomeDrawerActivity act;
        // With no server and no stored data, the drawer home can only show the internet warning
        // and must start nothing.
        StubServer.stop();
        try {
            act = drawerHome();
            assertWarning(act, R.string.error_internet_check);
            assertNull(started());
        } finally {
            // Restarts the server even when an assertion above fails, so later steps and tests
            // have it.
            AppDriver.ensureServer();
        }
        // Once the server is up, retry downloads and stores the data and restarts the drawer home,
        // hiding the warning.
        act.findViewById(R.id.warningRetry).performClick();
        assertOpens(HomeDrawerActivity.class, awaitStarted());
        assertEquals(View.GONE, act.findViewById(R.id.warningLayout).getVisibility());
        assertEquals(15, new Session(app).q().getItems("en", 1).size());
    }

    @Test
    public void backAsksToTapAgainThenExits() {
        AppDriver.syncData();
        HomeDrawerActivity act = drawerHome();
        // The first back press only shows the tap-again toast.
        act.onBackPressed();
        assertEquals(act.getString(R.string.re_tap_text), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the second tap counts within 2 s
        // After 2.1 s the earlier press no longer counts, so this press shows a second toast
        // instead of finishing.
        act.onBackPressed();
        assertFalse(act.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within the window of the one before, so the activity finishes.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void firstScreenOtherThanHomeIsTheRootThatBackReturnsTo() throws IOException {
        // Drops the first English menu entry, so the first screen opened is item 2, an
        // OverViewFragment, and that screen becomes the root.
        AppDriver.serveData(data -> data.getAsJsonObject("content").getAsJsonObject("en").getAsJsonArray("menu").remove(0));
        try {
            AppDriver.syncData();
            HomeDrawerActivity act = drawerHome();
            assertTrue(AppDriver.shown(act) instanceof OverViewFragment);
            // Back on the root shows the tap-again toast instead of popping, and the same fragment
            // stays on screen.
            act.onBackPressed();
            idle();
            assertEquals(act.getString(R.string.re_tap_text), ShadowToast.getTextOfLatestToast());
            assertTrue(AppDriver.shown(act) instanceof OverViewFragment);

            // Item 3 opens ServicesFragment on top of the root; back then pops to OverViewFragment
            // and checks its menu item again.
            act.onNavigationItemSelected(act.navigationView.getMenu().findItem(3));
            idle();
            assertTrue(AppDriver.shown(act) instanceof ServicesFragment);
            act.onBackPressed();
            idle();
            assertTrue(AppDriver.shown(act) instanceof OverViewFragment);
            assertTrue(act.navigationView.getMenu().findItem(2).isChecked());
        } finally {
            AppDriver.restoreServer();
        }
    }

    @Test
    public void syncKeepsServerOrderPerLanguageAndDoesNotRestartOnEmptyMenu() throws IOException {
        // Changes the served data to test sync order, a language without menu items and a third
        // language.
        AppDriver.serveData(data -> {
            JsonArray menu = data.getAsJsonObject("content").getAsJsonObject("en").getAsJsonArray("menu");
            // Moves the items at indexes 13 down to 1 to the end one at a time; from ids 1..15 the
            // first move gives 1..13, 15, 14, and the last leaves 1, 15, 14, .., 2.
            for (int i = menu.size() - 2; i > 0; i--) {
                menu.add(menu.remove(i)); // ids 1, 15, 14 .. 2
            }
            // Arabic gets an empty menu, to check that sync neither restarts nor fails on it.
            data.getAsJsonObject("content").getAsJsonObject("ar").add("menu", new JsonArray());
            JsonArray langs = data.getAsJsonArray("languages"); // en, ar
            JsonObject de = new JsonObject();
            de.addProperty("lang", "de");
            de.addProperty("lang_title", "Deutsch");
            langs.add(de);
            // Two rotations turn en, ar, de into ar, de, en and then de, en, ar.
            langs.add(langs.remove(0));
            langs.add(langs.remove(0)); // de, en, ar
        });
        try {
            Session session = AppDriver.syncData();
            assertNull(started()); // updateData(false) does not go home
            // Stored order follows the server: index 1 holds id 15 and index 14 holds id 2.
            assertEquals(15, session.q().getItems("en", 1).get(1).getId());
            assertEquals(2, session.q().getItems("en", 1).get(14).getId());
            assertEquals("[Deutsch, English, العربية]", session.q().getLanguage("lang_title").toString());
            // The picker puts the current language first and the rest in stored order.
            assertEquals("[English, Deutsch, العربية]", picker(drawerHome())); // current first

            // With Arabic saved as the language, the drawer home finds no items for it and shows
            // the no-menu warning.
            session.pref().saveLang("ar");
            assertWarning(drawerHome(), R.string.error_no_menu_items);
            // Runs the looper a while to make sure no restart follows the warning and the stored
            // English data stays untouched.
            AppDriver.run(500);
            assertNull(started());
            assertTrue(session.q().getItems("ar", 1).isEmpty());
            assertEquals(15, session.q().getItems("en", 1).size());
        } finally {
            AppDriver.restoreServer();
        }
    }

    private HomeDrawerActivity drawerHome() {
        // setup takes the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
    }

    private Intent started() {
        // Removes and returns the next recorded started intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent awaitStarted() {
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Fails the test if no screen is started within 10 s.
        assertTrue(AppDriver.runUntil(() -> (next[0] = started()) != null, 10000));
        return next[0];
    }

    private static Intent assertOpens(Class<?> screen, Intent intent) {
        // Compares only the target class name of the intent's component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        // Runs the main-looper tasks already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click starts one intent, read off the queue in order: dial, mail, web.
     */
    private void assertContactActions(View parent) {
        parent.findViewById(R.id.navActionPhone).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+201000000000", dial.getData().getSchemeSpecificPart());
        parent.findViewById(R.id.navActionMail).performClick();
        // The mail click starts a wrapper intent whose EXTRA_INTENT carries the SENDTO intent.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
        parent.findViewById(R.id.navActionWeb).performClick();
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com", web.getDataString());
    }

    private static ViewPager assertSlider(View home) {
        ViewPager pager = home.findViewById(R.id.homeViewPager);
        // Waits until the adapter is set and at least one page is laid out, because slides arrive
        // asynchronously.
        assertTrue(AppDriver.runUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0, 10000));
        assertEquals(4, pager.getAdapter().getCount());
        LinearLayout dots = home.findViewById(R.id.layoutDotsPager);
        // One dot for each slide.
        assertEquals(4, dots.getChildCount());
        return pager;
    }

    private static void assertWarning(HomeDrawerActivity act, int message) {
        // Waits up to 10 s for the warning to be shown, since it may not be inflated yet when the
        // activity starts.
        assertTrue(AppDriver.runUntil(() -> act.findViewById(R.id.warningLayout) != null
                && act.findViewById(R.id.warningLayout).getVisibility() == View.VISIBLE, 10000));
        assertEquals(act.getString(message), ((TextView) act.findViewById(R.id.warningMsg)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.warningRetry).getVisibility());
    }

    /** Chooses the second language and opens the home screen the app restarts. */
    private HomeDrawerActivity chooseSecond(HomeDrawerActivity act, String shown, String lang) {
        // Checks the order the picker shows before the selection.
        assertEquals(shown, picker(act));
        ((Spinner) act.navigationView.getHeaderView(0).findViewById(R.id.spinnerLang)).setSelection(1);
        // Selecting the second entry saves the language and restarts the home screen; the restart
        // intent is awaited.
        Intent next = awaitStarted();
        // The new language must be saved before the restarted screen is built.
        assertEquals(lang, new Session(app).pref().getLang());
        return Robolectric.buildActivity(HomeDrawerActivity.class, next).setup().get();
    }

    private static String picker(HomeDrawerActivity act) {
        // Returns the adapter entries as List.toString gives them, such as "[English, Deutsch,
        // العربية]", so whole orderings compare in one assertion.
        Spinner spinner = act.navigationView.getHeaderView(0).findViewById(R.id.spinnerLang);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(spinner.getAdapter().getItem(i));
        }
        return names.toString();
    }
}
