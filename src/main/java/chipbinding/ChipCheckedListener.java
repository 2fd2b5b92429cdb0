package chipbinding;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.MaterialCheckable;

public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckedListener(Chip chip) {
        this.chip = chip;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Notifies the chip's internal listener first, then any listener the user set; either one
        // may be null.
        Chip chip = this.chip;
        MaterialCheckable.OnCheckedChangeListener<Chip> onCheckedChangeListener = chip.t;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.a(chip, z);
        }
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener2 = chip.s;
        if (onCheckedChangeListener2 != null) {
            onCheckedChangeListener2.onCheckedChanged(compoundButton, z);
        }
    }
}
