/*
 * Immutable holder that pairs a toolbar icon resource id and a label with the Base data object the
 * item stands for.
 */
package net.r401.yaruorss.adapter.model;

import net.r401.yaruorss.data.model.Base;

public class ToolbarItem {
    public final int iconRes;
    public final String label;
    public final Base data;

    public ToolbarItem(int iconRes, String label, Base data){
        this.iconRes = iconRes;
        this.label = label;
        this.data = data;
    }

}
