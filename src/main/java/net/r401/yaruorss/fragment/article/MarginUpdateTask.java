/*
 * Sets the start margin of the settings panel's inner scroll view, either a narrow 8 dp or a wide
 * 280 dp margin chosen when the task is built.
 */
package net.r401.yaruorss.fragment.article;

import android.widget.RelativeLayout;

import net.r401.android.common.ViewUnitConverter;

class MarginUpdateTask implements Runnable {
    public final ModeSettingFragment fragment;
    public final boolean narrow;

    public MarginUpdateTask(ModeSettingFragment fragment, boolean narrow) {
        this.fragment = fragment;
        this.narrow = narrow;
    }

    @Override
    public void run() {
        // The task may run on any thread, so it hands the layout change to the UI thread, where
        // views must be touched.
        this.fragment.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MarginUpdateTask.this.fragment.innerScrollView.getLayoutParams();
                if (MarginUpdateTask.this.narrow) {
                    params.setMarginStart(ViewUnitConverter.dpToPx(8.0f, MarginUpdateTask.this.fragment.context));
                } else {
                    params.setMarginStart(ViewUnitConverter.dpToPx(280.0f, MarginUpdateTask.this.fragment.context));
                }
                // Giving the changed params back and asking for layout makes the new margin take
                // effect.
                MarginUpdateTask.this.fragment.innerScrollView.setLayoutParams(params);
                MarginUpdateTask.this.fragment.innerScrollView.requestLayout();
            }
        });
    }
}
