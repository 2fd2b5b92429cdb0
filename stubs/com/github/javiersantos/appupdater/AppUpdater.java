// Stand-in for AppUpdater (com.github.javiersantos:AppUpdater), which is not served: a small
// working replacement. start() fetches the update JSON on a background thread, in the library's
// format {"latestVersion":"1.2","latestVersionCode":12,"url":"...","releaseNotes":["..."]},
// and when latestVersionCode is above the installed versionCode posts a notification (tapping it
// opens "url"). A failed fetch or bad JSON does nothing. The JVM system property appupdater.url,
// when set, replaces the JSON URL.
package com.github.javiersantos.appupdater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {
    private static final String CHANNEL_ID = "appupdater";
    private static final int NOTIFICATION_ID = 0x41505055;

    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.JSON;
    private Display display = Display.NOTIFICATION;
    private String updateJson;
    private int icon = android.R.drawable.stat_sys_download_done;

    public AppUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    /**
     * The library uses these two choices to pick its source and to show a dialog, snackbar or
     * notification. This stub stores them but never reads them, and always fetches JSON and
     * notifies.
     */
    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        this.updateJson = url;
        return this;
    }

    public AppUpdater setIcon(int iconRes) {
        this.icon = iconRes;
        return this;
    }

    public void start() {
        // The appupdater.url system property is read only by this stub, not by the library, and it
        // overrides the URL given to setUpdateJSON.
        final String url = System.getProperty("appupdater.url", updateJson);
        if (url == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                check(url);
            } catch (Exception e) {
                // no update information: nothing to show
            }
        }, "AppUpdater");
        thread.setDaemon(true);
        thread.start();
    }

    private void check(String url) throws Exception {
        JSONObject json = new JSONObject(fetch(url));
        long latestCode = json.getLong("latestVersionCode");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long installedCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        if (latestCode > installedCode) {
            notifyUpdate(json.optString("latestVersion", String.valueOf(latestCode)), json.optString("url", ""));
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void notifyUpdate(String version, String link) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle("Update available")
                .setContentText("Version " + version + " is available to download.")
                .setAutoCancel(true);
        if (!link.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
