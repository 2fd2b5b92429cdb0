/*
 * CoordinatorLayout behavior that moves its child in step with an AppBarLayout. When the bar's top
 * rises by some amount, the child is translated down by the same amount, measured from the top
 * first seen.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior
        extends CoordinatorLayout.Behavior {

    public int headerOffset = -1;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
        if (this.headerOffset == -1) {
            // The first callback's top becomes the baseline, so baseline 0 and a bar top of -56
            // give translationY 56.
            this.headerOffset = dependency.getTop();
        }
        child.setTranslationY((float) -dependency.getTop() + (float) this.headerOffset);
        return true;
    }
}
