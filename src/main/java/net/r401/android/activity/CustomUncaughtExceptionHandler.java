/*
 * Stores the printed stack trace of an uncaught exception in private preferences and then hands
 * the exception to the default handler that was in place when this object was built. Traces whose
 * text mentions IllegalStateException or RuntimeException are not stored.
 */
package net.r401.android.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * プログラムが強制終了したときの挙動.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CustomUncaughtExceptionHandler(Context context) {
        this.context = context;
        // The previous default is captured here, so the earlier handler still runs for every
        // exception, whether or not it was stored.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread th, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String str = sw.toString();
        // The substring test covers the whole printed trace, including any nested cause lines, so
        // a match anywhere skips storing.
        if (!str.contains("IllegalStateException")
                && !str.contains("RuntimeException")) {
            SharedPreferences preferences = context
                    .getSharedPreferences("sp_trace", Context.MODE_PRIVATE);
            // Each later stored trace overwrites this one under the same key, so only the newest
            // is kept.
            preferences.edit().putString("sp_trace", str).apply();
        }

        defaultHandler.uncaughtException(th, t);
    }
}
