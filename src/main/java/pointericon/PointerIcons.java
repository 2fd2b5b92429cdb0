/*
 * Returns the system hand pointer icon for the given context.
 */
package pointericon;

import android.content.Context;
import android.view.PointerIcon;

public final class PointerIcons {

    public static PointerIcon getPointerIcon(Context context) {
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND);
    }
}
