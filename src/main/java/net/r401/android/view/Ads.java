package net.r401.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

/**
 * Holds an ad view with its parent container; adLayout starts null until set.
 */
public class Ads {
    /**
     * The inline spot IndexFragment registers and shows in adLayout.
     */
    public static final String SPOT_ID = "YOUR_SPOT_ID";
    public final View adView;
    public final ViewGroup parent;
    public LinearLayout adLayout = null;

    public Ads(ViewGroup view, View adView) {
        this.parent = view;
        this.adView = adView;
    }

    public void onResume() {
        // Resumes fetching for the spot once its container is in place.
        if (adLayout != null) {
            ImobileSdkAd.start(SPOT_ID);
        }
    }

    public void onPause() {
        // The ad SDK has no call for pausing a single spot, so there is nothing to do.
    }

    public void onDestroyView() {
        // Drops the ad views with the fragment's views, so no ad outlives them.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout = null;
        }
    }

    /**
     * Called once a list has loaded: starts fetching an ad for the spot shown in adLayout.
     */
    public void loadAds() {
        if (adLayout != null) {
            ImobileSdkAd.start(SPOT_ID);
        }
    }
}
