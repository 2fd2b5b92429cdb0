package compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

/**
 * WebView settings that need API 21 (Lollipop); callers check the API level first.
 */
public final class WebSettingsHelper {

    private WebSettingsHelper() {
    }

    /**
     * Lets https pages load http content, so articles keep their http images.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyLollipopSettings(WebSettings webSettings) {
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
