/*
 * Button whose colours follow its enabled state: enabling it paints white text on the primary dark
 * colour, and disabling it paints gray01 text on gray04.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import net.r401.yaruorss.R;

public class TextButton extends AppCompatButton {
    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colours are applied on every call and overwrite any text or background colour set in the
     * layout or earlier in code.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            super.setEnabled(true);
            setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        } else {
            super.setEnabled(false);
            setTextColor(ContextCompat.getColor(getContext(), R.color.gray01));
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray04));
        }
    }
}
