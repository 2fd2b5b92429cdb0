/*
 * Wraps the app's default shared preferences with typed getters and setters keyed by
 * UserConfigParam. The constructor first loads the defaults from R.xml.config, then opens the
 * package-name-plus-_preferences file through the application context, so every instance reads the
 * same data.
 */
package net.r401.yaruorss;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class UserConfig {
    public final SharedPreferences prefs;

    public UserConfig(final Context context) {
        // With readAgain false, defaults are written only the first time; later constructions
        // leave stored values alone.
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.config, false);
        final Context target = context.getApplicationContext();
        this.prefs = target.getSharedPreferences(target.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public final String getString(final UserConfigParam item, final String defaultValue) {
        final String value = prefs.getString(item.key, defaultValue);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public final Integer getInt(final UserConfigParam item, final int defaultValue) {
        return prefs.getInt(item.key, defaultValue);
    }

    public final Integer getIntFromString(final UserConfigParam item, final int defaultValue) {
        // For numbers stored as strings: a missing key gives the default, while a non-numeric
        // string makes Integer.valueOf throw NumberFormatException.
        final String data = prefs.getString(item.key, null);
        if (data == null) {
            return defaultValue;
        } else {
            return Integer.valueOf(data);
        }
    }

    public final Boolean getBoolean(final UserConfigParam item, final Boolean defaultValue) {
        return prefs.getBoolean(item.key, defaultValue);
    }

    public final void putInt(final UserConfigParam item, final int value) {
        // apply() writes to disk asynchronously, but later reads through these preferences see the
        // new value at once.
        prefs.edit().putInt(item.key, value).apply();
    }

    public final void putBoolean(final UserConfigParam item, final Boolean value) {
        prefs.edit().putBoolean(item.key, value).apply();
    }
}
