/*
 * Robolectric tests that drive the home drawer activity into its portfolio, blog and news list
 * screens and check paging, category menus, search, likes, opening an item, load failure and
 * empty-view handling. Before each test, setUp starts the server if needed and syncs data into a
 * Session. Each test then builds a fresh HomeDrawerActivity with home(), picks a drawer item
 * through openMenu, and reads the shown fragment's RecyclerView with list(). Row counts are
 * awaited through AppDriver.runUntil rather than read at once. Clicks that start ViewActivity are
 * checked by assertView, after drainStarted has emptied the application's started-activity queue.
 */
package com.calvoria;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.adapter.SearchAdapter;
import com.calvoria.fragments.ItemsFragment;
import com.calvoria.fragments.PortfolioFragment;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.IntentData;
import com.calvoria.models.SearchData;
import com.calvoria.server.StubServer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The portfolio, blog and news lists opened from their drawer items, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Its shadow records every started activity; drainStarted and assertView both read that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Comes from AppDriver.syncData in setUp; openMenu reads the drawer items from it, and the
     * like test reads liked state through session.q().
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        // The server is ensured before the sync on every run, so a test that stopped it cannot
        // leave the next one without it.
        AppDriver.ensureServer();
        session = AppDriver.syncData();
    }

    @Test
    public void blogListsPagesAndRowOpensPost() {
        HomeDrawerActivity activity = home();
        RecyclerView list = list(openMenu(activity, 6), R.id.RecyclerView);
        // The first page holds 10 rows; 10000 is the limit handed to runUntil, and assertTrue
        // fails the test if the count never reaches 10.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        assertEquals(View.VISIBLE, list.getVisibility());

        // Scrolling to the end loads page 2 (posts 411, 412) once; the empty page 3 changes nothing.
        list.scrollToPosition(9);
        // Position 9 is the last of the first ten rows; reaching it loads page 2, giving 10 + 2 =
        // 12 rows.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 12, 10000));
        list.scrollToPosition(11);
        // Reaching row 11 asks for page 3; after 1500 ms the count must still be 12, so the empty
        // reply added nothing and page 2 was not appended twice.
        AppDriver.run(1500);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Year in Review", title(list, 11));

        // Anything started earlier is dropped here, so assertView reads only the intent from the
        // click below.
        drainStarted();
        list.scrollToPosition(0);
        // Scrolling back and running 300 ms binds row 0 again; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        AppDriver.run(300);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Row 0 is post 401, and the click must start ViewActivity with item_id 401 and req_type
        // "blog".
        assertView(401, "blog");
    }

    @Test
    public void newsCategoryMenuReloadsListForTheChosenCategory() throws Exception {
        HomeDrawerActivity activity = home();
        Fragment news = openMenu(activity, 7);
        RecyclerView list = list(news, R.id.RecyclerView);
        // The floating menu carries one button per news category besides its own toggle button.
        FloatingActionMenu fabMenu = news.getView().findViewById(R.id.fabMenu);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        // The menu shows because categories exist; listsLoadWithoutCategoriesAndPostsWithoutImage
        // checks the GONE case.
        assertEquals(View.VISIBLE, fabMenu.getVisibility());
        List<FloatingActionButton> categories = categories(fabMenu);
        // categories() leaves out the menu's own button, so 2 counts Events and Press only.
        assertEquals(2, categories.size());
        assertEquals("Events", categories.get(0).getLabelText());
        assertEquals("Press", categories.get(1).getLabelText());

        // Press replaces the whole list with its five items (507-511).
        categories.get(1).performClick();
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 5, 10000));
        AppDriver.run(300);
        assertEquals("Radio Interview", title(list, 0));
        // The queue is emptied again before the row click, so assertView sees only ViewActivity
        // for item 507.
        drainStarted();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertView(507, "news");

        // A link naming a category (a notification here) opens that category without the menu.
        Intent link = new Intent(app, HomeDrawerActivity.class).putExtra("NotiClick", true)
                .putExtra("ntype", 7).putExtra("nrelated", 6).putExtra("ntitle", "Events");
        // setup() runs the activity through create, start and resume with the link intent, which
        // carries type 7, nrelated 6 and the title Events.
        HomeDrawerActivity linked = Robolectric.buildActivity(HomeDrawerActivity.class, link).setup().get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shown(linked) instanceof ItemsFragment, 10000));
        RecyclerView events = list(AppDriver.shown(linked), R.id.RecyclerView);
        // The Events category holds 6 items, fewer than a full first page of 10.
        assertTrue(AppDriver.runUntil(() -> events.getAdapter().getItemCount() == 6, 10000));
        // A screen opened on one category hides the category menu.
        assertEquals(View.GONE, AppDriver.shown(linked).getView().findViewById(R.id.fabMenu).getVisibility());
    }

    @Test
    public void searchFiltersShowsEmptyViewAndCollapseRestores() {
        HomeDrawerActivity activity = home();
        Fragment blog = openMenu(activity, 6);
        RecyclerView list = list(blog, R.id.RecyclerView);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));

        // The search item lives in the toolbar's menu, not in the fragment's view.
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Passing true submits the query; only one post matches "speed".
        searchView.setQuery("speed", true);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 1, 10000));
        AppDriver.run(300);
        assertEquals("Why Speed Matters", title(list, 0));

        // This layout is the list's empty view, shown in place of the list when nothing matches.
        View empty = blog.getView().findViewById(R.id.noContentLayout);
        searchView.setQuery("nothing like this", true);
        assertTrue(AppDriver.runUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        // The list is hidden while the empty view shows, so the two never show together.
        assertEquals(View.GONE, list.getVisibility());

        search.collapseActionView();
        // Collapsing the search clears the filter and brings back the first page of 10 rows.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void portfolioLikeIsKeptAndCardAndGetStartedOpenTheirScreens() {
        HomeDrawerActivity activity = home();
        Fragment portfolio = openMenu(activity, 5);
        RecyclerView list = list(portfolio, R.id.portfolioRecyclerView);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        AppDriver.run(300);

        // The heart is a text glyph: fa_heart_o is the outline shown when not liked, fa_heart the
        // filled one.
        TextView heart = heart(list);
        assertEquals(app.getString(R.string.fa_heart_o), heart.getText().toString());
        heart.performClick();
        AppDriver.run(500);
        assertEquals(app.getString(R.string.fa_heart), heart.getText().toString());
        // isLiked answers 1 for project 301 after one tap and 0 after the second, so the like is
        // stored and not only drawn.
        assertEquals(1, session.q().isLiked(301));

        // After a restart the first project still shows the filled heart; a second tap removes it.
        HomeDrawerActivity again = home();
        // A new activity and adapter must read the like back from storage, since nothing is shared
        // with the first activity's list.
        RecyclerView list2 = list(openMenu(again, 5), R.id.portfolioRecyclerView);
        assertTrue(AppDriver.runUntil(() -> list2.getAdapter().getItemCount() == 10, 10000));
        AppDriver.run(300);
        TextView heart2 = heart(list2);
        assertEquals(app.getString(R.string.fa_heart), heart2.getText().toString());
        heart2.performClick();
        AppDriver.run(500);
        assertEquals(app.getString(R.string.fa_heart_o), heart2.getText().toString());
        assertEquals(0, session.q().isLiked(301));

        drainStarted();
        // The click goes to the card layout inside row 1, project 302, and not to the row itself;
        // 1000 ms is allowed before checking.
        list2.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardLayout).performClick();
        AppDriver.run(1000);
        assertView(302, "portfolio");

        // The Get Started button belongs to the activity's layout, so it is found through the
        // second activity.
        again.findViewById(R.id.btnGetStarted).performClick();
        AppDriver.run(300);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertNotNull(form.findViewById(R.id.contactName));
        // The dialog title is read through the appcompat alertTitle id, and the form must hold the
        // contactName field.
        assertEquals(app.getString(R.string.project_inquiry_label),
                ((TextView) form.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void portfolioFailureShowsWarningAndRetryLoadsCategories() throws Exception {
        HomeDrawerActivity activity = home();
        // The server is stopped only after home() has loaded, so only the portfolio request fails.
        StubServer.stop();
        try {
            Fragment portfolio = openMenu(activity, 5);
            // The null check keeps the condition from throwing while warningLayout is not yet in
            // the view tree.
            assertTrue(AppDriver.runUntil(() -> activity.findViewById(R.id.warningLayout) != null
                    && activity.findViewById(R.id.warningLayout).getVisibility() == View.VISIBLE, 10000));
            assertEquals(app.getString(R.string.error_internet_check),
                    ((TextView) activity.findViewById(R.id.warningMsg)).getText().toString());

            // The server must be back before Retry, or the retry fails the same way.
            AppDriver.ensureServer();
            activity.findViewById(R.id.warningRetry).performClick();
            RecyclerView list = list(portfolio, R.id.portfolioRecyclerView);
            assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
            assertEquals(View.GONE, activity.findViewById(R.id.warningLayout).getVisibility());
            List<FloatingActionButton> categories = categories(portfolio.getView().findViewById(R.id.fabMenu));
            // Three category buttons are expected; the third, Branding, holds four projects.
            assertEquals(3, categories.size());

            // Branding (3) holds projects 303, 306, 309 and 312.
            categories.get(2).performClick();
            assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 4, 10000));
        } finally {
            // The finally block restarts the server even when an assertion fails, so later tests
            // are not left without it.
            AppDriver.ensureServer();
        }
    }

    /** A category picked while a further page is asked for shows its own projects, not that page. */
    @Test
    public void portfolioCategoryDropsTheReplyToAnEarlierPage() {
        HomeDrawerActivity activity = home();
        Fragment portfolio = openMenu(activity, 5);
        RecyclerView list = list(portfolio, R.id.portfolioRecyclerView);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        // The helper gets the action that picks the first category (Web) and the count, 5, the
        // list must end at.
        AppDriver.assertRestartDropsPageTwo(activity, list, // Web: 5 projects
                () -> categories(portfolio.getView().findViewById(R.id.fabMenu)).get(0).performClick(), 5);
    }

    /** The category menu opened on a category lists every project, and its further pages too. */
    @Test
    public void portfolioCategoryMenuOpenedOnACategoryPagesAllProjects() {
        HomeDrawerActivity activity = home();
        IntentData branding = new IntentData(0, "Branding", 5, 3, "", "", "");
        // The fragment is put in the container directly, without the drawer, built from Branding's
        // data with the flag that shows the category menu.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PortfolioFragment.newInstance(branding, true)).commit();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shown(activity) instanceof PortfolioFragment, 5000));
        RecyclerView list = list(AppDriver.shown(activity), R.id.portfolioRecyclerView);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        list.scrollToPosition(9);
        // After scrolling to row 9 the list holds 14 rows, more than Branding's four projects, so
        // paging covers every project.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 14, 10000));
    }

    /** Without categories the lists load without their menu; a post without an image shows. */
    @Test
    public void listsLoadWithoutCategoriesAndPostsWithoutImage() throws Exception {
        // The lambda edits the served JSON: both category arrays under content.en.categories are
        // emptied, and the first blog post's imageUrl is blanked.
        AppDriver.serveData(data -> {
            JsonObject en = data.getAsJsonObject("content").getAsJsonObject("en");
            en.getAsJsonObject("categories").add("portfolio", new JsonArray());
            en.getAsJsonObject("categories").add("news", new JsonArray());
            en.getAsJsonArray("blog").get(0).getAsJsonObject().addProperty("imageUrl", "");
        });
        try {
            HomeDrawerActivity activity = home();
            for (int type : new int[]{5, 7}) {
                Fragment screen = openMenu(activity, type);
                // The portfolio screen (type 5) uses portfolioRecyclerView, and the news screen
                // (type 7) uses RecyclerView.
                RecyclerView list = list(screen, type == 5 ? R.id.portfolioRecyclerView : R.id.RecyclerView);
                assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
                assertEquals(View.GONE, screen.getView().findViewById(R.id.fabMenu).getVisibility());
                // The activity's progress indicator must be hidden once each list has loaded, even
                // without categories.
                assertFalse(activity.getAcProgress().isVisible());
            }
            RecyclerView blog = list(openMenu(activity, 6), R.id.RecyclerView);
            assertTrue(AppDriver.runUntil(() -> blog.getAdapter().getItemCount() == 10, 10000));
            // The first blog row, whose imageUrl is blank, still shows its title.
            assertEquals("Why Speed Matters", title(blog, 0));
        } finally {
            // restoreServer in finally puts back the unedited data, so later tests see the full
            // category lists.
            AppDriver.restoreServer();
        }
    }

    /** A list given a new adapter, or the same one again, follows only the adapter it holds. */
    @Test
    public void listFollowsOnlyTheAdapterItHolds() {
        HomeDrawerActivity activity = home();
        // The list is built directly, outside any fragment; an empty view is set, as the test
        // requires.
        AITSRecyclerView list = new AITSRecyclerView(activity);
        list.setEmptyView(new View(activity));
        List<SearchData> old = new ArrayList<>(Collections.singletonList(new SearchData()));
        SearchAdapter first = new SearchAdapter(activity, old);
        list.setAdapter(first);
        // The same adapter is set a second time before it is replaced.
        list.setAdapter(first);
        list.setFirstStart(false);
        // The new adapter holds one item, so the list stays visible as long as it follows this
        // adapter.
        list.setAdapter(new SearchAdapter(activity, Collections.singletonList(new SearchData())));
        old.clear();
        // Clearing the old adapter's data and notifying it would leave zero items; the list
        // staying VISIBLE shows it ignores the adapter it no longer holds.
        first.notifyDataSetChanged();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    // ---------------------------------------------------------------------------------------- //

    private HomeDrawerActivity home() {
        // setup() runs the full start-up lifecycle; 300 ms more lets start-up work finish before
        // the test touches the screen.
        HomeDrawerActivity activity = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppDriver.run(300);
        return activity;
    }

    /** Selects the drawer item of the given type, as the user does, and returns the screen it shows. */
    private Fragment openMenu(HomeDrawerActivity activity, int type) {
        // If no item matches, id stays 0; if several match, the last one wins.
        int id = 0;
        for (IntentData item : session.q().getItems("en", 1)) {
            if (item.getType() == type) {
                id = item.getId();
            }
        }
        // The navigation handler is called with the menu item itself, the same path a drawer tap
        // takes.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
        // Type 5 opens PortfolioFragment; every other type is expected to open ItemsFragment.
        Class<?> screen = type == 5 ? PortfolioFragment.class : ItemsFragment.class;
        assertTrue(AppDriver.runUntil(() -> screen.isInstance(AppDriver.shown(activity)), 5000));
        return AppDriver.shown(activity);
    }

    private static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static String title(RecyclerView list, int position) {
        // Scrolling and running 200 ms binds the row, so its holder is not null when the title is
        // read.
        list.scrollToPosition(position);
        AppDriver.run(200);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title))
                .getText().toString();
    }

    private static TextView heart(RecyclerView list) {
        // Only row 0 is read; callers run the looper before this so the row is bound.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likeIconView);
    }

    /** The category buttons added to the floating menu (not its own menu button). */
    private static List<FloatingActionButton> categories(FloatingActionMenu menu) {
        List<FloatingActionButton> buttons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // The menu's own toggle button has no label text, so requiring a label keeps only
            // category buttons, in child order.
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getLabelText() != null) {
                buttons.add((FloatingActionButton) child);
            }
        }
        return buttons;
    }

    private void drainStarted() {
        // Each call removes one queued intent; the loop ends when the queue returns null.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
    }

    private void assertView(int itemId, String reqType) {
        // 200 ms lets the click's start reach the queue before the next started intent is read.
        AppDriver.run(200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ViewActivity.class.getName(), started.getComponent().getClassName());
        // The default of 0 makes a missing item_id fail against any real id.
        assertEquals(itemId, started.getIntExtra("item_id", 0));
        assertEquals(reqType, started.getStringExtra("req_type"));
    }
}
