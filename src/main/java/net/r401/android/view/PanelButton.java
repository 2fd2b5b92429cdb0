/*
 * Layout holding an icon and a label, found by the tags "button" and "text". setEnabled tints the
 * icon and gives the label one fixed color when disabled, and clears the tint and uses another
 * label color when enabled.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PanelButton
        extends LinearLayout {
    public PanelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both tagged children must be present, or the color calls below throw
        // NullPointerException.
        ImageView button = this.findViewWithTag("button");
        TextView text = this.findViewWithTag("text");
        int color;
        if (enabled) {
            super.setEnabled(true);
            button.clearColorFilter();
            color = -1154272461;
        } else {
            super.setEnabled(false);
            button.setColorFilter(-1144206132);
            color = -1146443094;
        }

        text.setTextColor(color);
    }
}
