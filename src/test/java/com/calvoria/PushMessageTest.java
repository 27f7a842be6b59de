/*
 * Robolectric tests that call FcmMessagingService as Firebase does and check the notifications it
 * posts, the stored token, and how both home activities react to a notification tap. setUp starts
 * the server if needed, creates the service through Robolectric and gets the NotificationManager.
 * post() clears notifications, hands the service a RemoteMessage built by remote() from data()'s
 * JSON, and requires exactly one notification. tap() takes the intent saved in that notification's
 * content PendingIntent and checks which home it targets, so tests can feed the intent to a fresh
 * or running activity. Token checks read what StubServer recorded through received().
 */
package com.calvoria;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.fragments.HomeDrawerFragment;
import com.calvoria.fragments.ItemsFragment;
import com.calvoria.helpers.fcm.FcmMessagingService;
import com.calvoria.helpers.session.Session;
import com.calvoria.server.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.piegypt.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages and the token: FcmMessagingService called as Firebase calls it, the notifications
 * it posts, and what the home screens do when one is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private FcmMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws IOException {
        AppDriver.ensureServer();
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service through Robolectric, so onNewToken and
        // onMessageReceived run on a created instance.
        service = Robolectric.setupService(FcmMessagingService.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A new token is stored, the previous one kept as old, the subscription set and both sent. */
    @Test
    public void newTokenIsStoredAndSentToServer() {
        // Tokens from earlier tests may already be recorded, so counts are measured from this
        // baseline with >=.
        int before = StubServer.tokens().size();
        service.onNewToken("t8-first");
        assertTrue(AppDriver.runUntil(() -> StubServer.tokens().size() >= before + 1, 10000));
        service.onNewToken("t8-second");
        assertTrue(AppDriver.runUntil(() -> StubServer.tokens().size() >= before + 2, 10000));

        Session session = new Session(app);
        assertEquals("t8-second", session.pref().getToken());
        assertEquals("t8-first", session.pref().getOldToken());
        // The default false means the flag must have been written as true.
        assertTrue(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("notification_subscription", false));
        StubServer.Token second = received("t8-second");
        assertEquals("t8-first", second.oldToken);
        assertEquals("en", second.lang);
        // The first token had no earlier one in this test, so it was sent with a null oldToken.
        assertNull(received("t8-first").oldToken);
    }

    /** Big picture with an image, small without; a tap opens the stored layout's home; a gap posts nothing. */
    @Test
    public void dataMessagePostsNotificationOpeningStoredHome() throws JSONException {
        // Syncing first stores the app layout that decides which home a tap opens.
        AppDriver.syncData();
        // The image is fetched from the local API port; a picture in the extras means it was
        // downloaded.
        String image = "http://127.0.0.1:" + AppDriver.apiPort() + "/img/blue.png";
        Notification big = post(data("Hello", "<b>Big news</b>", image, 27, 0, "x"));
        assertEquals("Hello", big.extras.getString(Notification.EXTRA_TITLE));
        // The title is taken as is; the message's HTML is stripped for display, while the intent's
        // nmessage below keeps the raw markup.
        assertEquals("Big news", big.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(big.contentIntent).getSavedIntent();
        assertEquals(HomeDrawerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("NotiClick", false));
        assertEquals(27, open.getIntExtra("ntype", 0));
        assertEquals("x", open.getStringExtra("naction"));
        assertEquals("Hello", open.getStringExtra("ntitle"));
        assertEquals("<b>Big news</b>", open.getStringExtra("nmessage"));

        // An empty image leaves no picture, and the related id 401 travels in the intent as
        // nrelated.
        Notification small = post(data("Post", "A new post", "", 15, 401, ""));
        assertNull(small.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(401, shadowOf(small.contentIntent).getSavedIntent().getIntExtra("nrelated", 0));

        notifications.cancelAll();
        JSONObject missing = data("Post", "A new post", "", 15, 401, "");
        missing.remove("naction");
        // The service is called directly instead of through post(), which would require exactly
        // one notification; with naction missing, none may be posted.
        service.onMessageReceived(remote(missing));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** Both homes, fresh and running: 27 shows the message (back closes it), 1 does nothing, others open their screen. */
    @Test
    public void homeScreensHandleNotificationTaps() throws JSONException {
        Session session = AppDriver.syncData();
        ActivityController<HomeDrawerActivity> drawer = Robolectric.buildActivity(HomeDrawerActivity.class,
                tap(data("Hello", "<b>Big news</b>", "", 27, 0, ""), HomeDrawerActivity.class)).setup();
        showsMessageBackCloses(drawer.get(), "Big news");
        // newIntent delivers a tap to the running activity; type 1 keeps the home fragment with an
        // empty back stack and starts nothing.
        drawer.newIntent(tap(data("Home", "Welcome", "", 1, 0, ""), HomeDrawerActivity.class));
        AppDriver.run(300);
        assertTrue(AppDriver.shown(drawer.get()) instanceof HomeDrawerFragment);
        assertEquals(0, drawer.get().getSupportFragmentManager().getBackStackEntryCount());
        assertNull(shadowOf(drawer.get()).getNextStartedActivity());
        drawer.newIntent(tap(data("Post", "A new post", "", 15, 401, ""), HomeDrawerActivity.class));
        opensBlogPost(drawer.get(), 401);

        // Setting app_layout to "2" makes later taps lead to HomeActivity, which tap() then
        // asserts.
        session.q().getWritableDatabase().execSQL("UPDATE config SET value = ? WHERE key = ?", new Object[]{"2", "app_layout"});
        ActivityController<HomeActivity> grid = Robolectric.buildActivity(HomeActivity.class,
                tap(data("Blog", "See the blog", "", 6, 0, ""), HomeActivity.class)).setup();
        AppDriver.run(500);
        // A fresh HomeActivity opened by a type 6 tap shows ItemsFragment.
        assertTrue(AppDriver.shown(grid.get()) instanceof ItemsFragment);
        // The latest dialog is kept so assertSame can show that the type 1 tap opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        grid.newIntent(tap(data("Home", "Welcome", "", 1, 0, ""), HomeActivity.class));
        AppDriver.run(300);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(AppDriver.shown(grid.get()) instanceof ItemsFragment);
        grid.newIntent(tap(data("Hi", "<i>Running</i>", "", 27, 0, ""), HomeActivity.class));
        showsMessageBackCloses(grid.get(), "Running");
        grid.newIntent(tap(data("Post", "Another post", "", 15, 402, ""), HomeActivity.class));
        opensBlogPost(grid.get(), 402);
    }

    private static void showsMessageBackCloses(AppCompatActivity home, String text) {
        AppDriver.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title is the new_notification_alert string, and the body is the message with
        // its HTML tags stripped.
        assertEquals(home.getString(R.string.new_notification_alert), ((TextView) dialog.findViewById(R.id.dg_title)).getText().toString());
        assertEquals(text, ((TextView) dialog.findViewById(R.id.dg_msg)).getText().toString());
        // Back must close only the dialog, leaving the home activity running.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    private static void opensBlogPost(AppCompatActivity home, int id) {
        AppDriver.run(300);
        // The started intent is read from the home activity's own shadow.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("item_id", 0));
        assertEquals("blog", opened.getStringExtra("req_type"));
    }

    /** The intent the posted notification opens, checked to lead to the expected home. */
    private Intent tap(JSONObject data, Class<?> home) {
        Intent intent = shadowOf(post(data).contentIntent).getSavedIntent();
        assertEquals(home.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the message to the service as Firebase does and returns the one notification posted. */
    private Notification post(JSONObject data) {
        // Clearing first makes the count below hold only this message's notification.
        notifications.cancelAll();
        service.onMessageReceived(remote(data));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static RemoteMessage remote(JSONObject data) {
        // The whole payload goes under one "data" key as a JSON string.
        return new RemoteMessage.Builder("app@fcm").addData("data", data.toString()).build();
    }

    private static JSONObject data(String title, String message, String image, int type, int related, String action)
            throws JSONException {
        // ntype, nrelated and naction are the same keys later read from the tap intent.
        return new JSONObject().put("title", title).put("message", message).put("image", image)
                .put("ntype", type).put("nrelated", related).put("naction", action);
    }

    private static StubServer.Token received(String token) {
        for (StubServer.Token t : StubServer.tokens()) {
            if (token.equals(t.token)) {
                return t;
            }
        }
        // A missing token fails the test by name instead of returning null.
        throw new AssertionError("server did not receive " + token);
    }
}
