/*
 * Drives the search overlay of both home screens, HomeDrawerActivity with R.id.toolbar and
 * HomeActivity with R.id.HomeToolbar, against StubServer under Robolectric. Three tests build a
 * fresh activity per screen and hand it, with its toolbar id, to a helper that holds the checks.
 * openSearch taps the toolbar icon through the shown fragment, and search types a keyword and
 * waits for the first row. The helper then checks toasts, paging, the warning view or the intent a
 * row starts. AppDriver.run and runUntil give the app time between a tap and the check of its
 * result.
 */
package com.calvoria;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.adapter.SearchAdapter;
import com.calvoria.models.SearchData;
import com.calvoria.server.StubServer;
import com.google.gson.Gson;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search from the search icon of both home screens (drawer and grid layout) against the backend
 * stand-in. "lessons" matches the 12 blog posts of stubs/server/data.json (ids 401-412): a page of
 * 10 and a page of 2.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * With pages of 10, this keyword fills the list in two steps, 10 rows and then 12, and both
     * pagingAndEmpty and failureAndRetry assert those exact counts.
     */
    private static final String KEYWORD = "lessons";

    /**
     * Runs before each test so that every screen starts with the server up and data synced; the
     * tests that stop StubServer also restart it themselves in a finally block.
     */
    @Before
    public void setUp() throws IOException {
        AppDriver.ensureServer();
        AppDriver.syncData();
    }

    /** Icon opens the overlay; empty keyword toasts; matches listed; a row opens its screen; back / close clear. */
    @Test
    public void searchFromBothHomeScreens() {
        // closeWithBack is true only for the drawer screen, so the back press and the close button
        // are each covered on one screen.
        searchJob(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(), R.id.toolbar, true);
        searchJob(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.HomeToolbar, false);
    }

    /** Scrolling to the end appends page 2; a keyword without match shows the empty view. */
    @Test
    public void pagingAndEmptyResult() {
        pagingAndEmpty(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(), R.id.toolbar);
        pagingAndEmpty(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.HomeToolbar);
    }

    /** A failed page shows the warning; its retry asks for the same keyword and page again. */
    @Test
    public void serverFailureShowsWarningAndRetryRepeatsPage() throws IOException {
        failureAndRetry(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(), R.id.toolbar);
        failureAndRetry(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.HomeToolbar);
    }

    /** A reused row of a result without a link opens nothing, not what the row showed before. */
    @Test
    public void reusedRowOfAResultWithoutLinkOpensNothing() {
        HomeDrawerActivity act = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        // Gson's fromJson accepts these unquoted keys and single quotes; the second result has no
        // intentData, so that field stays null after parsing.
        SearchData[] results = new Gson().fromJson(
                "[{title: 'Linked', intentData: {type: 10, itemId: 101}}, {title: 'Plain'}]", SearchData[].class);
        RecyclerView.Adapter adapter = new SearchAdapter(act, Arrays.asList(results));
        RecyclerView.ViewHolder row = adapter.createViewHolder(act.findViewById(R.id.searchRec), 0);
        // Binding one holder first to the linked result and then to the plain one copies what
        // recycling does: a click handler set for row 0 must be replaced or removed by the second
        // bind.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        // Empties the queue of started intents, so the check after the click sees only what the
        // click started.
        while (shadowOf(act).getNextStartedActivity() != null) {
            // drop what the start opened
        }
        row.itemView.performClick();
        AppDriver.run(200);
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    private void searchJob(AppCompatActivity act, int toolbarId, boolean closeWithBack) {
        openSearch(act, toolbarId);
        RecyclerView rec = act.findViewById(R.id.searchRec);
        // An empty keyword is refused with a toast that joins the input label and the keyword text
        // with one space.
        act.findViewById(R.id.searchBtn).performClick();
        assertEquals(act.getString(R.string.input_label) + " " + act.getString(R.string.input_keyword_text),
                ShadowToast.getTextOfLatestToast());
        // After the wait, no progress view is visible and the list is empty, so the empty keyword
        // starts no visible search.
        AppDriver.run(300);
        assertNotEquals(View.VISIBLE, act.findViewById(R.id.searchPrg).getVisibility());
        assertEquals(0, rec.getAdapter().getItemCount());

        search(act, KEYWORD);
        assertEquals(View.VISIBLE, act.findViewById(R.id.searchRes).getVisibility());
        // Row 0 is post 401, whose body text ends with trailing whitespace, hence the trim below.
        View row = rec.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Why Speed Matters", ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString());
        assertEquals("Why Speed Matters. Notes and lessons from our daily work.",
                ((TextView) row.findViewById(R.id.ItemBody)).getText().toString().trim());

        // The home screen may start activities of its own while it loads; draining them here makes
        // the next intent the one the row click starts.
        while (shadowOf(act).getNextStartedActivity() != null) {
            // drop what the home screen started before
        }
        row.performClick();
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), opened.getComponent().getClassName());
        // The row passes the result's id and its type name ("blog") as extras; 0 is only the
        // default when the extra is missing.
        assertEquals(401, opened.getIntExtra("item_id", 0));
        assertEquals("blog", opened.getStringExtra("req_type"));

        if (closeWithBack) {
            act.onBackPressed();
        } else {
            act.findViewById(R.id.closeBtn).performClick();
        }
        AppDriver.run(200);
        // Closing by either route resets the whole overlay: it is hidden, the keyword is cleared,
        // the adapter is emptied, the results label is gone and the action bar is showing.
        assertEquals(View.GONE, act.findViewById(R.id.search_overlay).getVisibility());
        assertEquals("", ((EditText) act.findViewById(R.id.searchEt)).getText().toString());
        assertEquals(0, rec.getAdapter().getItemCount());
        assertEquals(View.GONE, act.findViewById(R.id.searchRes).getVisibility());
        assertTrue(act.getSupportActionBar().isShowing());
    }

    private void pagingAndEmpty(AppCompatActivity act, int toolbarId) {
        openSearch(act, toolbarId);
        RecyclerView rec = act.findViewById(R.id.searchRec);
        search(act, KEYWORD);
        // Still 10 rows after the wait: page 2 is asked for only when the list is scrolled to its
        // end, not by itself.
        AppDriver.run(500);
        assertEquals(10, rec.getAdapter().getItemCount());
        // Scrolling to row 9, the last of page 1, loads page 2, which appends 2 rows for 10 + 2 =
        // 12.
        rec.scrollToPosition(9);
        assertTrue(AppDriver.runUntil(() -> rec.getAdapter().getItemCount() == 12, 10000));
        rec.scrollToPosition(11);
        AppDriver.runUntil(() -> rec.findViewHolderForAdapterPosition(11) != null, 3000);
        assertEquals("Year in Review", ((TextView) rec.findViewHolderForAdapterPosition(11).itemView
                .findViewById(R.id.ItemTitle)).getText().toString());
        // Another wait at row 11 keeps 12 rows, so reaching the end of the last page neither asks
        // again nor duplicates rows.
        AppDriver.run(500);
        assertEquals(12, rec.getAdapter().getItemCount());

        ((EditText) act.findViewById(R.id.searchEt)).setText("qzxvw");
        act.findViewById(R.id.searchBtn).performClick();
        View empty = act.findViewById(R.id.noContentLayout);
        assertTrue(AppDriver.runUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, rec.getAdapter().getItemCount());
        assertEquals(View.GONE, rec.getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.searchRes).getVisibility());
    }

    private void failureAndRetry(AppCompatActivity act, int toolbarId) throws IOException {
        openSearch(act, toolbarId);
        RecyclerView rec = act.findViewById(R.id.searchRec);
        search(act, KEYWORD);
        // Page 1 is already in, so stopping the server here makes only page 2 fail.
        StubServer.stop();
        try {
            rec.scrollToPosition(9);
            // warningLayout is checked for null first, since the view may not be found until a
            // failure has shown it.
            assertTrue(AppDriver.runUntil(() -> act.findViewById(R.id.warningLayout) != null
                    && act.findViewById(R.id.warningLayout).getVisibility() == View.VISIBLE, 10000));
            assertEquals(act.getString(R.string.error_internet_check),
                    ((TextView) act.findViewById(R.id.warningMsg)).getText().toString());
        } finally {
            // In a finally block so that the server is up again for the retry, for the second
            // screen and for later tests even when an assertion fails.
            AppDriver.ensureServer();
        }
        act.findViewById(R.id.warningRetry).performClick();
        // Page 2 is appended; page 1 again would have replaced the list with 10 rows.
        assertTrue(AppDriver.runUntil(() -> rec.getAdapter().getItemCount() == 12, 10000));
        AppDriver.run(300);
        assertEquals(12, rec.getAdapter().getItemCount());
        // A successful retry hides the warning again.
        assertEquals(View.GONE, act.findViewById(R.id.warningLayout).getVisibility());
    }

    /** Taps the home fragment's search icon in the toolbar. */
    private static void openSearch(AppCompatActivity act, int toolbarId) {
        // The icon may be added to the toolbar menu only after the fragment is set up; the result
        // of the wait is not used, because assertNotNull below fails first if the icon never
        // appears.
        AppDriver.runUntil(() -> ((Toolbar) act.findViewById(toolbarId)).getMenu().findItem(R.id.searchIcon) != null, 5000);
        MenuItem icon = ((Toolbar) act.findViewById(toolbarId)).getMenu().findItem(R.id.searchIcon);
        assertNotNull(icon);
        // The tap goes to the fragment that AppDriver.shown returns, and it must report the item
        // as handled by returning true.
        assertTrue(AppDriver.shown(act).onOptionsItemSelected(icon));
        assertEquals(View.VISIBLE, act.findViewById(R.id.search_overlay).getVisibility());
    }

    /** Types the keyword, taps the search button and waits for the first page to be laid out. */
    private static void search(AppCompatActivity act, String keyword) {
        ((EditText) act.findViewById(R.id.searchEt)).setText(keyword);
        act.findViewById(R.id.searchBtn).performClick();
        RecyclerView rec = act.findViewById(R.id.searchRec);
        assertTrue(AppDriver.runUntil(() -> rec.findViewHolderForAdapterPosition(0) != null, 10000));
        // At least 10 means a full first page, which the callers need in order to scroll to row 9
        // and trigger page 2.
        assertTrue(rec.getAdapter().getItemCount() >= 10);
    }
}
