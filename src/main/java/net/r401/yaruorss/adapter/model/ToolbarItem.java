package net.r401.yaruorss.adapter.model;

import net.r401.yaruorss.data.model.Base;

public class ToolbarItem {
    public final int type;
    public final String label;
    public final Base data;

    public ToolbarItem(int type, String label, Base data){
        this.type = type;
        this.label = label;
        this.data = data;
    }

}
