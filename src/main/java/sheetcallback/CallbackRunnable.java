package sheetcallback;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class CallbackRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public CallbackRunnable(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        int value = this.value;
        Object target = this.target;
        // 0: font callback, otherwise: side sheet state change
        switch (action) {
            case 0:
                ((ResourcesCompat.FontCallback) target).c(value);
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                // The weak reference may be cleared by now, and in that case the state change is
                // dropped silently.
                View view = (View) sideSheetBehavior.o.get();
                if (view != null) {
                    sideSheetBehavior.t(view, value, false);
                    return;
                }
                return;
        }
    }
}
