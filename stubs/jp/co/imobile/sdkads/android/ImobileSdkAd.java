// Stand-in for the i-mobile ad SDK (an ad service, not served): registers and starts spots, but loads and shows
// no ad (showAd adds nothing to the container).
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

public final class ImobileSdkAd {
    private ImobileSdkAd() {
    }

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
    }

    public static void start(String spotId) {
    }

    public static void showAd(Activity activity, String spotId, ViewGroup adContainer) {
    }
}
