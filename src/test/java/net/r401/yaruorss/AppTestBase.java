package net.r401.yaruorss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the system does; gives the package an ordinary signature (not the one the app checks for). */
public abstract class AppTestBase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected FeedServer feed;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("30820122")};
        System.setProperty("appupdater.url", "http://127.0.0.1:1/update.json");
    }

    @After
    public void tearDownApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (feed != null) {
            feed.stop();
        }
        System.clearProperty("feed.url");
        System.clearProperty("appupdater.url");
    }

    /** Starts the stand-in feed server and points the app (feed.url) and AppUpdater (appupdater.url) at it. */
    protected FeedServer startFeed() throws java.io.IOException {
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
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
