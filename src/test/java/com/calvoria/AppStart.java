/*
 * Drives the app from its launch activity through each activity it starts, against the stub
 * server, and saves a PNG of every screen under target/screens. It runs the main looper, takes the
 * next intent the application started, builds that activity and saves a shot of it. Once eight
 * seconds pass with no new activity, it saves the last screen and, if that screen holds a
 * DrawerLayout, one more shot with the drawer open.
 */
package com.calvoria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches WelcomeActivity as the system would, against the backend stand-in,
 * starts each activity the app asks for and saves every screen under target/screens/. Not a
 * test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.ensureServer();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        // setup() takes the activity through create, start and resume so it is laid out and drawn
        // like a launched one.
        Activity current = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int shot = 0;
        AppDriver.run(300);
        // Files are numbered in start order, for example 0-WelcomeActivity.png, then 1- followed
        // by the next activity's class name.
        AppDriver.saveScreen(current, new File(dir, shot++ + "-" + current.getClass().getSimpleName() + ".png"));
        // The eight-second quiet window restarts after each started activity, so the loop ends
        // only once the app stops starting activities.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 8000) {
            AppDriver.run(200);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component cannot be built into an activity here, so they are
            // skipped and the wait goes on.
            if (next == null || next.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("started " + cls.getSimpleName());
            AppDriver.run(3000);
            AppDriver.saveScreen(current, new File(dir, shot++ + "-" + cls.getSimpleName() + ".png"));
            quietSince = System.currentTimeMillis();
        }
        AppDriver.saveScreen(current, new File(dir, shot++ + "-" + current.getClass().getSimpleName() + "-last.png"));
        DrawerLayout drawer = findDrawer(current.getWindow().getDecorView());
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START, false);
            AppDriver.run(500);
            AppDriver.saveScreen(current, new File(dir, shot + "-" + current.getClass().getSimpleName() + "-drawer.png"));
        }
        System.out.println("screens saved in " + dir.getAbsolutePath());
    }

    /**
     * Searches the view tree depth first and returns the first DrawerLayout found, or null when
     * the tree has none.
     */
    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = findDrawer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
