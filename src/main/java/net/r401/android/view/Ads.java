package net.r401.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Holds an ad view with its parent container; adLayout starts null until set.
 */
public class Ads {
    public final View adView;
    public final ViewGroup parent;
    public LinearLayout adLayout = null;

    public Ads(ViewGroup view, View adView) {
        this.parent = view;
        this.adView = adView;
    }
}
