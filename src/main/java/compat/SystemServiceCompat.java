/*
 * Static wrappers around API level 23 calls: system service lookup by class, icon tinting, and
 * per-layer gravity and size on a layer drawable. The two managers come back typed as Object, so
 * callers must cast them.
 */
package compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.os.UserManager;
import android.view.Gravity;

public final class SystemServiceCompat {

    public static Object getUserManager(Context context) {
        return context.getSystemService(UserManager.class);
    }

    public static Object getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static void setIconTintList(Icon icon, ColorStateList tintList) {
        icon.setTintList(tintList);
    }

    public static void setIconTintMode(Icon icon, PorterDuff.Mode tintMode) {
        icon.setTintMode(tintMode);
    }

    /**
     * Both layer methods act on index 1, the second layer, so the drawable needs at least two
     * layers.
     */
    public static void centerLayer(LayerDrawable layerDrawable) {
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
    }

    public static void setLayerSize(LayerDrawable layerDrawable, int w, int h) {
        layerDrawable.setLayerSize(1, w, h);
    }
}
