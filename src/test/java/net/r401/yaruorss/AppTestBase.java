package net.r401.yaruorss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AppCompatDelegate;

import feedserver.FeedServer;

import net.r401.yaruorss.data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the system does; gives the package an ordinary signature (not the one the app checks for). */
public abstract class AppTestBase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected FeedServer feed;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // Editing this mutable PackageInfo changes what the app reads back from the package
        // manager.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("30820122")};
        // No feed until a test starts the stand-in: both point at a closed port on this machine.
        System.setProperty("feed.url", "http://127.0.0.1:1/");
        System.setProperty("appupdater.url", "http://127.0.0.1:1/update.json");
        // Robolectric's spinner shadow fires onItemSelected at once on setSelection besides the real (layout)
        // call; a device makes only the real one.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDownApp() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity is torn down before the next test.
            controller.pause().stop().destroy();
            controller = null;
        }
        if (feed != null) {
            feed.stop();
        }
        // DatabaseHelper keeps a static instance and night mode is global: each test starts afresh.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // Material's SnackbarManager is a static singleton too: a snackbar the last test left current would hold
        // back the next test's snackbars.
        ReflectionHelpers.setStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        // System properties outlive the test, so they are removed along with the rest of the
        // shared state.
        System.clearProperty("feed.url");
        System.clearProperty("appupdater.url");
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts the stand-in feed server and points the app (feed.url) and AppUpdater (appupdater.url) at it. */
    protected FeedServer startFeed() throws java.io.IOException {
        // Port 0 lets the system pick a free port; baseUrl reflects the one chosen.
        feed = FeedServer.start(0);
        System.setProperty("feed.url", feed.baseUrl());
        System.setProperty("appupdater.url", feed.baseUrl() + "update.json");
        return feed;
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs posted work and lets background (Rx io) work finish and deliver to the main thread. */
    protected void idle() {
        // 50 rounds of 20 ms give background threads about a second to post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Delivers whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds (background loads on a busy machine), for up to about 20 s. */
    protected void idleUntil(java.util.function.BooleanSupplier condition) {
        // Checks before each idle, so a condition that already holds costs nothing; 20 idles of
        // about 1 s each give the 20 s.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            idle();
        }
        // Fails the test if the condition still does not hold.
        assertTrue(condition.getAsBoolean());
    }
}
