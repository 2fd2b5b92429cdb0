package net.r401.yaruorss.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.R;
import net.r401.yaruorss.adapter.model.ToolbarItem;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.ListType;

/**
 * Builds the toolbar's list of choices and maps spinner positions to Base entries. The constructor
 * adds archives, then each mark from one to six whose show preference is set, then recent,
 * categories, tags, authors, sites, ranking and ranking anka. defaultCount records how many
 * built-in entries there are. createAdapter must run before trimExtraItems or updateLatestItem,
 * since both call the adapter. updateLatestItem can append one extra entry for a type with no
 * built-in entry, and trimExtraItems removes the last entry while the list is longer than the
 * built-ins.
 */
public class ToolbarSpinner {
    
    public final ArrayList<ToolbarItem> items;
    public final boolean dark;
    /**
     * Null until createAdapter is called.
     */
    public ToolbarAdapter adapter;
    /**
     * The constructor always adds eight fixed entries plus one per shown mark, so two shown marks
     * give ten.
     */
    public final int defaultCount;

    public ToolbarSpinner(Context context, boolean isDark) {
        boolean sp_mark_show;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.items = new ArrayList<>();
        this.dark = isDark;

        // アーカイブ
        Base data = new Base(ListType.ARCHIVES, context.getString(R.string.archives));
        int icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));
        String configMark = context.getString(R.string.config_mark);

        // マーク1-6
        String[] markModes = { "mark1", "mark2", "mark3", "mark4", "mark5", "mark6" };
        int[] markIndices = { 1, 2, 3, 4, 5, 6 };

        for (int index : markIndices) {
            // The keys run from sp_mark_show1 to sp_mark_show6 and default to false, so no mark
            // entries appear unless they are enabled.
            sp_mark_show = preferences.getBoolean("sp_mark_show" + index, false);
            if (sp_mark_show) {
                // A mark without a saved name uses the config_mark string as its label.
                String markName = preferences.getString("sp_mark_name" + index, configMark);
                // markModes[index - 1] pairs index 1 with "mark1", up to 6 with "mark6".
                ListType type = ListType.fromValue(markModes[index - 1]);
                data = new Base(type, markName);
                data.column = "col1";
                data.layout = "a";
                icon = MaskMark.getStarIcon24(type);
                this.items.add(new ToolbarItem(icon, markName, data));
            }
        }

        // 最近読んだ
        data = new Base(ListType.RECENT, context.getString(R.string.recent));
        data.column = "col2";
        data.layout = "d";
        // Recent is the only entry whose icon changes with the dark setting.
        icon = this.dark ? R.drawable.ic_history_white_24dp : R.drawable.ic_history_gray_24dp;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // カテゴリ
        data = new Base(ListType.CATEGORIES, context.getString(R.string.categories));
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // タグ
        data = new Base(ListType.TAGS, context.getString(R.string.tags));
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // 著者
        data = new Base(ListType.AUTHORS, context.getString(R.string.authors));
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // サイト
        data = new Base(ListType.SITES, context.getString(R.string.sites));
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // ランキング
        data = new Base(ListType.RANKING, context.getString(R.string.ranking));
        data.column = "col1";
        data.layout = "a";
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // ランキング(アンカ)
        data = new Base(ListType.RANKING_ANKA, context.getString(R.string.ranking_anka));
        data.column = "col1";
        data.layout = "a";
        icon = R.drawable.tag_abs_gray_off;
        this.items.add(new ToolbarItem(icon, data.title, data));

        // Counted after all built-in entries are added, before any extra entry.
        this.defaultCount = this.items.size();
    }

    public final ArrayAdapter<ToolbarItem> createAdapter(Context context) {
        this.adapter = new ToolbarAdapter(context, this.items, this.dark);
        return this.adapter;
    }

    public final Base getBase(int idx) {
        if (idx < this.items.size()) {
            // The caller gets the result of copy() on the entry's base, not the stored Base
            // itself.
            return this.items.get(idx).data.copy();
        }
        else {
            // An index at or past the end gives an archives base with an empty title; a negative
            // index still reaches get and throws IndexOutOfBoundsException.
            return new Base(ListType.ARCHIVES, "");
        }
    }

    public final int indexOfType(ListType type) {
        int index = 0;
        for (ToolbarItem item : this.items) {
            // Returns the first matching position; a type with no entry returns 0, the archives
            // position.
            if (type == item.data.type) {
                return index;
            }
            ++index;
        }
        return 0;
    }

    public final ListType getListType(int index) {

        // An index past the end falls back to the first entry, archives.
        if (index >= this.items.size()) {
            index = 0;
        }

        return this.items.get(index).data.type;
    }

    public final void trimExtraItems() {

        // At most one entry is removed, and only when the list is longer than defaultCount;
        // notifyDataSetChanged runs either way.
        if (this.items.size() > this.defaultCount) {
            this.items.remove(this.items.size() - 1);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * A base whose type has no built-in entry gets one extra entry after them, so the spinner can
     * select it; trimExtraItems takes it off again.
     */
    public final void updateLatestItem(Context context, Base base) {
        // Only the built-in entries are checked, so a second call with the same non-built-in type
        // appends another entry.
        for (int index = 0; index < this.defaultCount; index++) {
            if (this.items.get(index).data.type == base.type) {
                return;
            }
        }
        this.items.add(new ToolbarItem(R.drawable.tag_abs_gray_off, base.title, base.copy()));
        this.adapter.notifyDataSetChanged();
    }
}
