/*
 * Lists the preference keys read and written through UserConfig, each constant holding the string
 * stored in the preferences file.
 */
package net.r401.yaruorss;

public enum UserConfigParam {
    // Preference keys

    SP1_INIT_VERSION("sp_init_version2"),
    SP1_DB_VERSION("db_version"),
    SP_MARK1_SHOW("sp_mark_show1"),
    SP_MARK1_NAME("sp_mark_name1"),
    SP_MARK2_SHOW("sp_mark_show2"),
    SP_MARK2_NAME("sp_mark_name2"),
    SP_MARK3_SHOW("sp_mark_show3"),
    SP_MARK3_NAME("sp_mark_name3"),
    SP_MARK4_SHOW("sp_mark_show4"),
    SP_MARK4_NAME("sp_mark_name4"),
    SP_MARK5_SHOW("sp_mark_show5"),
    SP_MARK5_NAME("sp_mark_name5"),
    SP_MARK6_SHOW("sp_mark_show6"),
    SP_MARK6_NAME("sp_mark_name6"),
    SP_INDEX_START_BASE("sp_index_start_base"),
    SP_INDEX_FONT_SIZE("sp_index_font_size"),
    SP_INDEX_ITEM_HEIGHT("sp_index_item_height"),
    /**
     * Holds a number as a string; applySettings parses it into volumeButtonMode (0 off, 1 natural,
     * other swapped).
     */
    SP_USE_VOLUME_BUTTON("sp_volume_button_scroll"),
    SP_VOLUME_BUTTON_SCROLL_LEVEL("sp_volume_button_scroll_level"),
    SP_ROTATE_DISPLAY("sp_rotate_display"),
    SP_ROTATE_INDEX("sp_rotate_index"),
    SP_SPLIT_PAGE("sp_split_page"),
    SP_USE_PAGE_BUTTON("sp_page_button"),
    SP_USE_SAFE_FILTER("sp_safe_filter"),
    /**
     * Read as a string: "1" is night, "10" follows the system, anything else is day.
     */
    SP_THEME_INDEX("sp_theme_index"),
    SP_DELETE_HISTORY("sp_delete_history"),
    SP_DELETE_CACHE("sp_delete_cache"),
    SP_HISTORY_ITEM("sp_history_item"),
    SP_USE_BOTTOM_TOOLBAR("sp_bottom_toolbar"),
    SP1_FONT_SCALE("sp_font_scale"),
    SP1_FONT_NAME("sp_font_name"),
    SP1_FONT_SIZE("sp_font_size"),
    SP1_FONT_BOLD("sp_font_bold"),
    SP1_TEXT_SELECTABLE("sp_text_selectable"),
    SP1_LINE_HEIGHT("sp_line_height"),
    SP1_MINI_SCALE("sp_mini_scale"),
    SP1_COLOR_THEME("sp_color_theme"),
    SP1_COLOR_THEME_INFO_VIEWED("sp_color_theme_info_viewed");

    /**
     * The string used in SharedPreferences. Constant names and keys differ (SP_USE_VOLUME_BUTTON
     * is sp_volume_button_scroll), so renaming a constant keeps stored data, but editing a key
     * string leaves earlier values unread.
     */
    public final String key;

    UserConfigParam(String key) {
        this.key = key;
    }
}
