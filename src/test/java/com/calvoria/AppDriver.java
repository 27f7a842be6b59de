package com.calvoria;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.helpers.session.Session;
import com.calvoria.server.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.piegypt.app.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the start and the tests: the backend stand-in, the main looper and screen
 * shots. No app behaviour lives here.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The port of the api_url setting. */
    public static int apiPort() {
        Context ctx = RuntimeEnvironment.getApplication();
        return URI.create(ctx.getString(R.string.api_url)).getPort();
    }

    /** Starts the backend stand-in in-process on the api_url port unless something answers there. */
    public static void ensureServer() throws IOException {
        int port = apiPort();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/img/").openConnection();
            c.setConnectTimeout(500);
            c.getResponseCode();
        } catch (IOException notUp) {
            StubServer.start(port, "stubs/server/data.json");
        }
    }

    /** Serves a copy of the stand-in's data, changed by edit, until restoreServer. */
    public static void serveData(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        Path dir = Files.createTempDirectory("home-data");
        Path file = Files.write(dir.resolve("data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        Path img = Files.createSymbolicLink(dir.resolve("img"), Paths.get("stubs/server/img").toAbsolutePath());
        for (Path p : new Path[]{dir, file, img}) {
            p.toFile().deleteOnExit();
        }
        StubServer.stop();
        StubServer.start(apiPort(), file.toString());
    }

    public static void restoreServer() throws IOException {
        StubServer.stop();
        ensureServer();
    }

    /**
     * Runs the main looper one task at a time until the condition holds, so that a reply on its
     * way stays queued behind what the test does next.
     */
    public static boolean stepUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return done.getAsBoolean();
    }

    /** The item counts that the list's adapter reports at each change from now on. */
    public static List<Integer> counts(RecyclerView list) {
        List<Integer> counts = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                counts.add(list.getAdapter().getItemCount());
            }
        });
        return counts;
    }

    /**
     * Scrolls the list so that it asks for page 2 and, before that reply is handled, restarts it:
     * the list shows the restarted result of found rows first, and keeps it once page 2 answers.
     */
    public static void assertRestartDropsPageTwo(HomeDrawerActivity activity, RecyclerView list, Runnable restart,
                                                 int found) {
        list.scrollToPosition(9);
        assertTrue("page 2 asked for", stepUntil(() -> activity.getAcProgress().isVisible()));
        List<Integer> counts = counts(list);
        restart.run();
        assertTrue(runUntil(() -> list.getAdapter().getItemCount() == found, 10000));
        run(500);
        assertEquals(found, firstShown(counts));
        assertEquals(found, list.getAdapter().getItemCount());
    }

    /** The first count above zero: what the list showed first. */
    public static int firstShown(List<Integer> counts) {
        for (int count : counts) {
            if (count > 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Runs the main looper in steps of 100 ms of its clock, with a short real pause for network
     * threads, until the condition holds or the real time runs out.
     */
    public static boolean runUntil(BooleanSupplier done, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for the given real time. */
    public static void run(long realMillis) {
        runUntil(() -> false, realMillis);
    }

    /** Fetches and stores the server's config, menu and languages the way the app does. */
    public static Session syncData() {
        final Session session = new Session(RuntimeEnvironment.getApplication());
        session.updateData(false);
        runUntil(() -> !session.q().getItems(session.pref().getLang(), 1).isEmpty(), 10000);
        return session;
    }

    /** The fragment the app put in the home activity's container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Saves what the activity's window shows as a PNG (needs native graphics). */
    public static void saveScreen(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
