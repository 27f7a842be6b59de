/*
 * Robolectric tests for ViewActivity, the item detail screen: opened from list rows and links, its
 * share action, video cards and the gallery slide show. setUp stores synced data and builds a
 * drawer home that every test navigates from. openRow selects a menu item of a given type and taps
 * the first row, while openLink asks Session.newIntent to open an item by type and id. startNext
 * waits for the next started intent, checks its target, builds that activity and runs the looper
 * briefly. drainStarted empties the started-intent queue before each action, so startNext reads
 * only what that action started.
 */
package com.calvoria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.SlideShowActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.activity.YoutubePlayerActivity;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.IntentData;
import com.calvoria.server.StubServer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ViewActivity opened from list rows, its share action, video cards and gallery slide show. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    /**
     * The shadow of this application records the intents that startNext and drainStarted read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the data stored by setUp; openRow finds the menu item for a type through it.
     */
    private Session session;
    /**
     * The drawer home that openRow and openLink start screens from.
     */
    private HomeDrawerActivity home;

    @Before
    public void setUp() throws Exception {
        AppDriver.ensureServer();
        // Data is stored before the home is built, so the home shows its menu without a first
        // download.
        session = AppDriver.syncData();
        home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
    }

    @Test
    public void blogPostShowsItsDetailAndSharesTitleAndLink() throws Exception {
        // An installed app that takes shared text.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers one activity labelled Mail with a SEND text/plain filter, so the package
        // manager resolves exactly one share target.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(mail).nonLocalizedLabel = "Mail";
        IntentFilter takesText = new IntentFilter(Intent.ACTION_SEND);
        takesText.addCategory(Intent.CATEGORY_DEFAULT);
        takesText.addDataType("text/plain");
        packages.addIntentFilterForActivity(mail, takesText);
        // Type 6 is a list screen whose rows open ViewActivity when the row itself is clicked.
        ViewActivity view = openRow(6, R.id.RecyclerView, 0);
        // The detail loads asynchronously, so the test polls until the expected title appears.
        assertTrue(AppDriver.runUntil(() -> "Why Speed Matters".equals(text(view, R.id.tv_title)), 10000));
        // The description is trimmed because surrounding whitespace is not part of what is
        // checked.
        assertEquals("Why Speed Matters. Notes and lessons from our daily work.", text(view, R.id.tv_desc).trim());
        assertEquals("2024-01-15", text(view, R.id.tv_date));
        assertEquals("Technology", text(view, R.id.tv_category));
        // The backdrop image also arrives asynchronously.
        assertTrue(AppDriver.runUntil(() -> ((ImageView) view.findViewById(R.id.backdrop)).getDrawable() != null, 10000));

        // Sharing picks the one app that takes text: it gets the title and the link.
        Menu menu = ((Toolbar) view.findViewById(R.id.toolbar)).getMenu();
        MenuItem share = menu.findItem(R.id.action_share);
        assertTrue(share.isVisible());
        // Clears earlier intents so the next one read is the one the share starts.
        drainStarted();
        // Performing the share action fills its submenu with the apps that resolve; choosing the
        // first starts SEND to that component with the title as subject and the link as text.
        menu.performIdentifierAction(R.id.action_share, 0);
        assertEquals("Mail", share.getSubMenu().getItem(0).getTitle().toString());
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        assertEquals("Why Speed Matters", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.example.com/blog/401", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videosShowACardEachWithDotsAndACardPlaysItsVideo() {
        // Type 5 rows open ViewActivity only through the cardLayout view inside the row.
        ViewActivity view = openRow(5, R.id.portfolioRecyclerView, R.id.cardLayout);
        assertTrue(AppDriver.runUntil(() -> "Harbor Hotel Website".equals(text(view, R.id.tv_title)), 10000));
        ViewPager pager = view.findViewById(R.id.viewPager);
        LinearLayout dots = view.findViewById(R.id.layoutDotsPager);
        assertEquals(View.VISIBLE, view.findViewById(R.id.videosCard).getVisibility());
        // The item has two videos, so there are two pages and one dot for each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        int primary = session.color().getPrimaryColor();
        // The dot of the current page is drawn in the primary colour.
        assertEquals(primary, ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // After moving to page 1 and letting the looper run, the highlight moves to dot 1 and dot
        // 0 loses the primary colour.
        pager.setCurrentItem(1);
        AppDriver.run(300);
        assertEquals(primary, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertNotEquals(primary, ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // Each card shows its title whole, under its image.
        ViewGroup card = card(pager, "Behind the scenes");
        // The title rect is mapped into the card's coordinates, then must have height and end
        // above the card's bottom padding, so it is not clipped; the rect string is the failure
        // message.
        View titleView = card.findViewById(R.id.cardTitle);
        Rect title = new Rect(0, 0, titleView.getWidth(), titleView.getHeight());
        card.offsetDescendantRectToMyCoords(titleView, title);
        assertTrue(title.toString(), title.height() > 0 && title.bottom <= card.getHeight() - card.getPaddingBottom());

        drainStarted();
        // Clicking a card starts the player for that card's video.
        card.performClick();
        Activity player = startNext(YoutubePlayerActivity.class);
        // The first child of the YouTubePlayerView is a TextView that shows the video id the
        // player was given.
        YouTubePlayerView playerView = find(player.getWindow().getDecorView(), YouTubePlayerView.class);
        assertEquals("aqz-KE-bpKQ", ((TextView) playerView.getChildAt(0)).getText().toString());
    }

    @Test
    public void galleryImageOpensTheSlideShowAtThatImage() {
        // Type 7 rows open an item with a gallery of three images.
        ViewActivity view = openRow(7, R.id.RecyclerView, 0);
        assertTrue(AppDriver.runUntil(() -> "Conference Talk".equals(text(view, R.id.tv_title)), 10000));
        assertEquals(View.VISIBLE, view.findViewById(R.id.galleryCard).getVisibility());
        RecyclerView gallery = view.findViewById(R.id.gallery_recycler);
        // Waits until the third image is bound, so the first two are laid out as well.
        assertTrue(AppDriver.runUntil(() -> gallery.findViewHolderForAdapterPosition(2) != null, 5000));
        View second = gallery.findViewHolderForAdapterPosition(1).itemView;
        // The second and third images share a top edge, so they sit on one row.
        assertEquals(second.getTop(), gallery.findViewHolderForAdapterPosition(2).itemView.getTop());

        drainStarted();
        // Delivered as touch events through the list rather than by performClick on the child,
        // which would bypass dispatchTouchEvent.
        tap(gallery, second);
        Activity slides = startNext(SlideShowActivity.class);
        // The slide show opens at the tapped image, index 1, which shows as the second of three.
        assertEquals("2 of 3", text(slides, R.id.lbl_count));
        assertEquals("Photo 2", text(slides, R.id.title));
        assertEquals("2024-02-11", text(slides, R.id.date));
        ((ViewPager) slides.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Lets the page change reach the counter, title and date before they are read.
        AppDriver.run(300);
        assertEquals("3 of 3", text(slides, R.id.lbl_count));
        assertEquals("Photo 3", text(slides, R.id.title));
        assertEquals("2024-03-12", text(slides, R.id.date));

        // Opened without images, it shows an empty slide show.
        Activity empty = Robolectric.buildActivity(SlideShowActivity.class).setup().get();
        // Built with no intent extras, so no image is shown and the title stays empty.
        assertEquals("", text(empty, R.id.title));
    }

    @Test
    public void unknownItemShowsTheServersMessageAndNoServerTheWarningWithRetry() throws Exception {
        // The server answers an unknown id with its own message, which the warning shows.
        ViewActivity missing = openLink(10, 999);
        assertTrue(AppDriver.runUntil(() -> warningShows(missing, "No services item with id 999"), 10000));

        // Stops the server so the next link fails and shows the internet warning.
        StubServer.stop();
        try {
            ViewActivity view = openLink(10, 101);
            assertTrue(AppDriver.runUntil(() -> warningShows(view, app.getString(R.string.error_internet_check)), 10000));
            // Retry only succeeds once the server is back.
            AppDriver.ensureServer();
            view.findViewById(R.id.warningRetry).performClick();
            assertTrue(AppDriver.runUntil(() -> "Web Design".equals(text(view, R.id.tv_title)), 10000));
            assertEquals(View.GONE, view.findViewById(R.id.warningLayout).getVisibility());
        } finally {
            // Restarts the server even when an assertion above fails, so later tests have it.
            AppDriver.ensureServer();
        }
    }

    // ---------------------------------------------------------------------------------------- //

    /** Opens the drawer item of that type and taps the first row (or the view clickId in it). */
    private ViewActivity openRow(int type, int listId, int clickId) {
        // Selects every item of the type in menu order, so when several share a type the last one
        // selected is the screen shown.
        for (IntentData item : session.q().getItems("en", 1)) {
            if (item.getType() == type) {
                home.onNavigationItemSelected(home.navigationView.getMenu().findItem(item.getId()));
            }
        }
        // The list only exists once the fragment transaction has run and the view is inflated.
        assertTrue(AppDriver.runUntil(() -> home.findViewById(listId) != null, 5000));
        RecyclerView list = home.findViewById(listId);
        // Rows bind asynchronously, so the test waits for the first one.
        assertTrue(AppDriver.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 10000));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Clears earlier intents so startNext reads the one this tap starts.
        drainStarted();
        (clickId == 0 ? row : row.findViewById(clickId)).performClick();
        return (ViewActivity) startNext(ViewActivity.class);
    }

    /** What a link to an item (a slider button, a notification) opens. */
    private ViewActivity openLink(int type, int itemId) {
        // Only type and item id are set, as a link to an item carries nothing more.
        IntentData link = new IntentData();
        link.setType(type);
        link.setItemId(itemId);
        drainStarted();
        // A Session built on the home activity starts the screen for the link.
        new Session(home).newIntent(link);
        return (ViewActivity) startNext(ViewActivity.class);
    }

    private Activity startNext(Class<? extends Activity> cls) {
        // Polls with peek so the intent stays queued until it is taken on the next line.
        assertTrue(AppDriver.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Gives the new activity 300 ms of looper time to start its work before it is checked.
        AppDriver.run(300);
        return activity;
    }

    /** A tap (down and up) on a child of the list, as the finger gives it. */
    private static void tap(RecyclerView list, View child) {
        // The child's edges are relative to the list, so this is the child's centre in the
        // coordinates dispatchTouchEvent expects.
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        // Both events share one down time, and the up comes 50 ms later, well below the long-press
        // timeout, so the pair reads as a tap.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ViewGroup card(ViewPager pager, String title) {
        // Searches only the pages the ViewPager has attached as children, returning the cardView
        // of the first page whose title matches and failing otherwise.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView cardTitle = pager.getChildAt(i).findViewById(R.id.cardTitle);
            if (cardTitle != null && title.equals(cardTitle.getText().toString())) {
                return (ViewGroup) pager.getChildAt(i).findViewById(R.id.cardView);
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first from the root, returning the first match or null when none is found.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean warningShows(Activity activity, String message) {
        View warning = activity.findViewById(R.id.warningLayout);
        // The warning may not be inflated yet, so a null layout simply counts as not shown.
        return warning != null && warning.getVisibility() == View.VISIBLE
                && message.equals(text(activity, R.id.warningMsg))
                && activity.findViewById(R.id.warningRetry).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Fails with an assertion error rather than a NullPointerException when the view is
        // missing.
        assertNotNull(view);
        return view.getText().toString();
    }

    private void drainStarted() {
        // Each call removes one intent, so the loop stops once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
    }
}
