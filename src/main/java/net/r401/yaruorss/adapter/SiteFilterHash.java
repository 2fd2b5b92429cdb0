package net.r401.yaruorss.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of site ids stored as strings under the "site_filter" preference key, loading it
 * once when constructed. updateFilter adds or removes a single id in that set, then writes a new
 * HashSet copy of the whole set back under the same key.
 */
public class SiteFilterHash {
    public final Set<String> filterSet;
    public final SharedPreferences preferences;

    public SiteFilterHash(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives a new empty HashSet.
        this.filterSet = this.preferences.getStringSet("site_filter", new HashSet<>());
    }

    public final void updateFilter(int siteId, boolean enable) {
        if (enable) {
            // The id is stored in decimal text, so 42 becomes "42", which matches the
            // String.valueOf lookups in SiteFilterAdapter.
            this.filterSet.add(String.valueOf(siteId));
        } else {
            this.filterSet.remove(String.valueOf(siteId));
        }
        Set<String> filters = new HashSet<>(this.filterSet);
        // The key is removed in one edit and the copy written in a second edit, each committed
        // with apply.
        this.preferences.edit().remove("site_filter").apply();
        this.preferences.edit().putStringSet("site_filter", filters).apply();
    }
}
