/*
 * Click listener that swallows clicks: the action code is kept, but every code returns without
 * doing anything.
 */
package ui.click;

import android.view.View;

public final class ModeSettingNoOpClickListener implements View.OnClickListener {
    final public int action;
    public ModeSettingNoOpClickListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Consumes the click without any action
        switch (action) {
            case 0:
                return;
            default:
        }
    }
}
