/*
 * Builds the HTTP User-Agent string from the app version, Android release, default locale, device
 * model and build ID.
 */
package net.r401.android.UserAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

import net.r401.android.common.Util;

public class UserAgentFormat {
    @SuppressLint("DefaultLocale")
    public static String getUserAgent(Context c) {
        final Locale locale = Locale.getDefault();
        // With a ja_JP locale the locale segment reads ja-jp because the country is lowercased; a
        // locale with no country gives a bare hyphen, as in en-.
        return String.format("%s_%s (Linux; U; Android %s; %s-%s; %s Build/%s)",
                "YaruoRSS",
                Util.getVersionName(c),
                Build.VERSION.RELEASE,
                locale.getLanguage(),
                locale.getCountry().toLowerCase(),
                Build.MODEL,
                Build.ID);
    }
}
