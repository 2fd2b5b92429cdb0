package accessibility;

import app.compat.StringConcat;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

import sheetcallback.CallbackRunnable;

public final class SideSheetAccessibilityCommand implements AccessibilityViewCommand {
    public final SideSheetBehavior behavior;
    public final int state;

    public SideSheetAccessibilityCommand(SideSheetBehavior sideSheetBehavior, int i) {
        this.behavior = sideSheetBehavior;
        this.state = i;
    }

    @Override // androidx.core.view.accessibility.AccessibilityViewCommand
    public final boolean a(View view) {
        SideSheetBehavior sideSheetBehavior = this.behavior;
        sideSheetBehavior.getClass();
        int i = this.state;
        // The dragging and settling states are transient, so only user actions produce them.
        if (i == 1 || i == 2) {
            throw new IllegalArgumentException(StringConcat.appendPair(new StringBuilder("STATE_"), i == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
        int postLater = 0;
        Reference reference = sideSheetBehavior.o;
        // With no attached view, only the stored state is updated.
        if (reference == null || reference.get() == null) {
            sideSheetBehavior.s(i);
        } else {
            View sheetView = (View) sideSheetBehavior.o.get();
            CallbackRunnable callbackRunnable = new CallbackRunnable(i, 1, sideSheetBehavior);
            ViewParent parent = sheetView.getParent();
            // If the parent is mid-layout and the view is attached, the change is posted so it
            // applies after layout; otherwise it runs now.
            if (parent != null && parent.isLayoutRequested() && ViewCompat.I(sheetView)) {
                postLater = 1;
            }
            if (postLater != 0) {
                sheetView.post(callbackRunnable);
            } else {
                callbackRunnable.run();
            }
        }
        return true;
    }
}
