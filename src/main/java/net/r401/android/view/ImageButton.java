/*
 * Image button that tints itself with a fixed color filter while disabled and clears the filter
 * when enabled again.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ImageButton
        extends AppCompatImageButton {
    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // clearColorFilter also drops any filter set elsewhere, not just the disabled tint.
        if (enabled) {
            super.setEnabled(true);
            this.clearColorFilter();
        } else {
            super.setEnabled(false);
            this.setColorFilter(-1144206132);
        }
    }
}
