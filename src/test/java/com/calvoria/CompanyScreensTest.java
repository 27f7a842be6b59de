/*
 * Tests the team, testimonial, client, social and about screens of the drawer home against the
 * stub server. setUp makes sure the server runs, syncs the config and menu into a Session and
 * builds HomeDrawerActivity, so each test can pick a drawer entry by its numeric type through
 * openType. The helpers run the main looper through AppDriver until a fragment, a list count or a
 * started intent appears. Outgoing links are checked as ACTION_VIEW intents recorded by the
 * application.
 */
package com.calvoria;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.fragments.ClientsFragment;
import com.calvoria.fragments.OverViewFragment;
import com.calvoria.fragments.ServicesFragment;
import com.calvoria.fragments.SocialFragment;
import com.calvoria.fragments.TeamFragment;
import com.calvoria.fragments.TestimonialFragment;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.IntentData;
import com.calvoria.server.StubServer;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team, testimonials, clients, social links and about, opened from the drawer home. */
@RunWith(RobolectricTestRunner.class)
public class CompanyScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Session session;
    private HomeDrawerActivity home;

    @Before
    public void setUp() throws Exception {
        AppDriver.ensureServer();
        // syncData must come before the activity is built, because openType reads the stored menu
        // items through this session and finds no type without them.
        session = AppDriver.syncData();
        home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
    }

    @Test
    public void teamShowsMembersThreeToARowPageByPage() {
        // The drawer entry of type 9 must show TeamFragment, whose grid is expected to reach 12
        // members.
        RecyclerView grid = list(open(9, TeamFragment.class), R.id.rvTeam, 12);
        View first = row(grid, 0);
        assertEquals("Sara Adel", text(first, R.id.memberNameView));
        assertEquals("Chief Executive", text(first, R.id.memberDesignationView));
        // Rows 0 and 2 share a top while row 3 sits lower, which shows three cells per row.
        assertEquals(first.getTop(), row(grid, 2).getTop());
        assertTrue(row(grid, 3).getTop() > first.getTop());
    }

    /** The page asked for before the menu restarts the list from page 1 is dropped when it answers. */
    @Test
    public void teamDropsThePageAskedForBeforeTheListRestarts() {
        openType(9);
        // Steps one task at a time so that the page-2 reply is still queued when the restart below
        // happens. Ten items with the progress bar shown means page 1 has arrived and page 2 has
        // been asked for.
        assertTrue("page 2 asked for", AppDriver.stepUntil(() -> AppDriver.shown(home) instanceof TeamFragment
                && teamGrid().getAdapter().getItemCount() == 10 && home.getAcProgress().isVisible()));
        List<Integer> counts = AppDriver.counts(teamGrid());
        // Running the fragment's onCreateOptionsMenu again is the restart under test; counts has
        // already recorded every adapter change since it was attached.
        AppDriver.shown(home).onCreateOptionsMenu(home.toolbar.getMenu(), home.getMenuInflater());
        assertTrue(AppDriver.runUntil(() -> !counts.isEmpty(), 10000));
        AppDriver.run(500);
        // The first non-empty count must be 10, the restarted page 1; any other count would mean
        // the earlier page-2 reply was applied.
        assertEquals(10, AppDriver.firstShown(counts));
    }

    @Test
    public void testimonialQuotesFollowTheLanguageAndLinksOpenTheBrowser() {
        // Type 12 must open TestimonialFragment with a first page of 10 rows.
        RecyclerView rows = list(open(12, TestimonialFragment.class), R.id.rvTestimonial, 10);
        TextView quote = row(rows, 0).findViewById(R.id.quoteTextView);
        // The quote is framed by the start and end quote images, matched here in their text form,
        // and (?s) lets .* cross line breaks.
        assertTrue(quote.getText().toString().matches(
                "(?s)\\[img src=ic_testimonial_quote_start/] Working with the team on our Nile Travel .*\\[img src=ic_testimonial_quote_end/]"));
        // Exactly two ImageSpans, one for each quote mark.
        assertEquals(2, ((Spanned) quote.getText()).getSpans(0, quote.length(), ImageSpan.class).length);
        // The second row has no web link in the data, so its link view must be hidden.
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.webLinkView).getVisibility());

        // Scrolling down loads the second page; back at the top the first row keeps its link.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolling one row at a time, with looper time between steps, lets the list reach its
            // end and ask for page 2, which brings the count to 11.
            rows.scrollToPosition(i);
            AppDriver.run(100);
        }
        assertTrue(AppDriver.runUntil(() -> rows.getAdapter().getItemCount() == 11, 10000));
        // Scrolling back from row 10 to row 0 rebinds the first row, and it must still show its
        // link afterwards.
        for (int i = 10; i >= 0; i--) {
            rows.scrollToPosition(i);
            AppDriver.run(100);
        }
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.webLinkView).getVisibility());
        // Clears intents started earlier so that assertBrowsed sees only the link click.
        drainStarted();
        row(rows, 0).findViewById(R.id.webLinkView).performClick();
        assertBrowsed("https://www.example.com/case/701");

        // Arabic, chosen in the drawer's language list, puts the end quote first.
        Spinner languages = home.navigationView.getHeaderView(0).findViewById(R.id.spinnerLang);
        // Index 1 of the drawer header's language spinner is Arabic here; choosing it must store
        // ar and start HomeDrawerActivity again.
        languages.setSelection(1);
        assertTrue(AppDriver.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeDrawerActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("ar", session.pref().getLang());
        // The restart intent is not followed automatically, so the test builds the new activity
        // from it and reopens the testimonials.
        home = Robolectric.buildActivity(HomeDrawerActivity.class, restart).setup().get();
        RecyclerView arRows = list(open(12, TestimonialFragment.class), R.id.rvTestimonial, 10);
        String arQuote = ((TextView) row(arRows, 0).findViewById(R.id.quoteTextView)).getText().toString();
        // In Arabic the marks swap ends: the end image comes first and the start image last.
        assertTrue(arQuote, arQuote.matches(
                "(?s)\\[img src=ic_testimonial_quote_end/] كان العمل مع الفريق .*\\[img src=ic_testimonial_quote_start/]"));
    }

    @Test
    public void clientWithWebsiteOpensItAfterTheReveal() {
        // Type 14 must open ClientsFragment; row 0 has a website and row 1 has none.
        RecyclerView rows = list(open(14, ClientsFragment.class), R.id.rvClients, 10);
        View withSite = row(rows, 0);
        View without = row(rows, 1);
        assertEquals("Nile Travel", text(withSite, R.id.companyNameTv));
        assertEquals(View.VISIBLE, withSite.findViewById(R.id.webLinkView).getVisibility());
        assertEquals(View.GONE, without.findViewById(R.id.webLinkView).getVisibility());
        drainStarted();

        // The client without a site is tapped first, so any intent it started would be caught
        // ahead of the real one.
        without.findViewById(R.id.clientsItemView).performClick();
        withSite.findViewById(R.id.clientsItemView).performClick();
        // Nothing is started at the moment of the tap; the browser opens only later, and
        // assertBrowsed waits for it by running the looper.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertBrowsed("http://www.example.com/client/801");
        AppDriver.run(500);
        // Half a second later nothing else has started, so the tap on the client without a site
        // opened nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void socialShowsOnlyTheGivenNetworksEachOpeningItsLink() {
        View page = open(18, SocialFragment.class).getView();
        // Waits until the Facebook button shows, meaning the social links have loaded; Google and
        // YouTube, left out of the data, must stay hidden.
        assertTrue(AppDriver.runUntil(() -> page.findViewById(R.id.btnFB).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, page.findViewById(R.id.btnGoogle).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnYoutube).getVisibility());
        drainStarted();
        int[] buttons = {R.id.btnFB, R.id.btnTwitter, R.id.btnInstagram, R.id.btnLinkedIn};
        String[] links = {"https://www.facebook.com/example", "https://twitter.com/example",
                "https://www.instagram.com/example", "https://www.linkedin.com/company/example"};
        // Buttons and links are paired by index, and each button must be visible and open its own
        // link as an ACTION_VIEW intent.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, page.findViewById(buttons[i]).getVisibility());
            page.findViewById(buttons[i]).performClick();
            assertBrowsed(links[i]);
        }
    }

    @Test
    public void aboutShowsTheCompanyItsRowsOpenTheirTargetsAndTheIconOpensTheDrawer() {
        // Type 2 must open OverViewFragment, whose info list is expected to hold 6 rows.
        View page = open(2, OverViewFragment.class).getView();
        RecyclerView rows = list(AppDriver.shown(home), R.id.overviewRv, 6);
        assertEquals("Calvoria", text(page, R.id.companyNameTv));
        assertEquals("Digital solutions since 2014", text(page, R.id.companyTagTv));
        assertEquals(View.VISIBLE, page.findViewById(R.id.parallaxView).getVisibility());
        // The logo arrives after the text, so the test waits until the ImageView holds a drawable.
        assertTrue(AppDriver.runUntil(() -> ((ImageView) page.findViewById(R.id.companyLogoImgView)).getDrawable() != null, 10000));
        assertEquals("Who we are", text(row(rows, 0), R.id.overviewTitle));
        assertTrue(text(row(rows, 0), R.id.overviewBody).startsWith("A team of designers"));

        Toolbar toolbar = page.findViewById(R.id.toolbarOverview);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The toolbar's navigation icon is its ImageButton child, and clicking it must get the
        // home activity to open the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides in as frames are drawn.
        Canvas frame = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // Polls for up to 3 seconds of real time, drawing the decor view into the 720 by 1280
        // bitmap on each pass.
        assertTrue(AppDriver.runUntil(() -> {
            home.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 3000));
        drawer.closeDrawer(GravityCompat.START);

        // The first row has no target; the second opens the services.
        drainStarted();
        // After this tap and 300 ms, the about fragment must still be shown and no activity
        // started.
        row(rows, 0).performClick();
        AppDriver.run(300);
        assertTrue(AppDriver.shown(home) instanceof OverViewFragment);
        assertNull(shadowOf(app).peekNextStartedActivity());
        row(rows, 1).performClick();
        // The second row's target must replace the container's fragment with ServicesFragment
        // within 5 seconds.
        assertTrue(AppDriver.runUntil(() -> AppDriver.shown(home) instanceof ServicesFragment, 5000));
    }

    @Test
    public void withoutTheServerEachScreenWarnsAndRetryLoads() throws Exception {
        // With the server stopped, every screen must show the connection warning with a visible
        // retry button.
        StubServer.stop();
        try {
            // Team, testimonials, clients, social and about are opened in that order; about comes
            // last, so the retry below must reload it.
            int[] types = {9, 12, 14, 18, 2};
            for (int type : types) {
                openType(type);
                assertTrue("type " + type, AppDriver.runUntil(() -> warning() != null
                        && warning().getVisibility() == View.VISIBLE
                        && app.getString(R.string.error_internet_check).equals(text(warning(), R.id.warningMsg)), 10000));
                // The message is then blanked, so the next screen's check passes only if that
                // screen sets the warning again.
                assertEquals(View.VISIBLE, warning().findViewById(R.id.warningRetry).getVisibility());
                ((TextView) warning().findViewById(R.id.warningMsg)).setText("");
            }
            // With the server back, retry must load the about page's company name and hide the
            // warning layout.
            AppDriver.ensureServer();
            warning().findViewById(R.id.warningRetry).performClick();
            assertTrue(AppDriver.runUntil(() -> "Calvoria".equals(text(home.getWindow().getDecorView(), R.id.companyNameTv)), 10000));
            assertEquals(View.GONE, warning().getVisibility());
        } finally {
            // Restarts the server even when an assertion fails, so that later tests find it
            // running.
            AppDriver.ensureServer();
        }
    }

    // ---------------------------------------------------------------------------------------- //

    /** Selects the drawer item of that type, as a tap in the drawer does. */
    private void openType(int type) {
        // Looks up the type in the stored menu items for the current language and passes the
        // drawer menu item with the same id to the activity's selection handler. Only the first
        // item of that type is used.
        for (IntentData item : session.q().getItems(session.pref().getLang(), 1)) {
            if (item.getType() == type) {
                home.onNavigationItemSelected(home.navigationView.getMenu().findItem(item.getId()));
                return;
            }
        }
        // Fails the test when the synced menu has no entry of that type.
        throw new AssertionError("no menu item of type " + type);
    }

    private RecyclerView teamGrid() {
        return AppDriver.shown(home).getView().findViewById(R.id.rvTeam);
    }

    /**
     * Waits up to 5 seconds for the container to hold a fragment of the given class, then returns
     * that fragment.
     */
    private Fragment open(int type, Class<? extends Fragment> cls) {
        openType(type);
        assertTrue(AppDriver.runUntil(() -> cls.isInstance(AppDriver.shown(home)), 5000));
        return AppDriver.shown(home);
    }

    /** The fragment's list once it holds the count and its first row is laid out. */
    private static RecyclerView list(Fragment fragment, int id, int count) {
        // Also waits for position 0 to get a view holder, because the count alone can arrive
        // before layout and row() would then fail.
        RecyclerView list = fragment.getView().findViewById(id);
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(0) != null, 10000));
        return list;
    }

    /**
     * Works only for rows that are laid out; a position off screen fails the assertion.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Returns null when the id is not under root, so runUntil conditions can poll before the view
     * exists.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Looked up again on each call, so it returns null until the home activity's layout holds the
     * view.
     */
    private View warning() {
        return home.findViewById(R.id.warningLayout);
    }

    /**
     * getNextStartedActivity removes each recorded intent, so looping until it returns null
     * empties the queue.
     */
    private void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
    }

    /**
     * Waits for any started activity, then requires it to be an ACTION_VIEW intent for exactly
     * this URL.
     */
    private void assertBrowsed(String url) {
        assertTrue(AppDriver.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
