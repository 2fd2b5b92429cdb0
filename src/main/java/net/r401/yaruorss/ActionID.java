/*
 * Lists the action identifiers used across the app and maps list types to them by ordinal. The
 * constructor accepts each constant's int and then drops it, so constants differ only by identity
 * and the repeated codes 1005, 1200 and 1201 cause no clash. fromListType turns a ListType into
 * the index or view action for that list, with NULL as the fallback.
 */
package net.r401.yaruorss;

import net.r401.yaruorss.data.model.ListType;

public enum ActionID {

    CONTEXT_MENU_OPEN(1001),
    CONTEXT_MENU_MARK_OPEN(1005),

    OVERWRAP_FRAGMENT_CLOSE(1002),
    PAGE_MENU_OPEN(1003),
    SORT_MENU_OPEN(1004),
    MODE_MENU_OPEN(1005),

    ITEM_MARK_SAVE(1050),
    ITEM_DELETE_HISTORY(1051),

    VIEW_ARTICLE(1100),

    INDEX_ARCHIVES(1200),
    INDEX_C_100(1201),
    INDEX_C_TOP(1202),
    INDEX_AUTHORS(1203),
    INDEX_AUTHOR_ARCHIVES(1204),
    INDEX_SITES(1205),
    INDEX_SITE_ARCHIVES(1206),
    INDEX_TAGS(1207),
    INDEX_TAG_ARCHIVES(1208),
    INDEX_AUTHOR(1209),
    INDEX_SITE(1210),
    INDEX_TAG(1211),
    INDEX_MARK1(1221),
    INDEX_MARK2(1222),
    INDEX_MARK3(1223),
    INDEX_MARK4(1224),
    INDEX_MARK5(1225),
    INDEX_MARK6(1226),

    INDEX_MARK(1200),
    INDEX_RECENT(1201),

    NULL(1999);

    /**
     * The code is not stored, so it cannot be read back from a constant.
     */
    ActionID(int code) {}

    /**
     * Returns the NULL constant rather than null for unmapped types; a null listType throws when
     * ordinal() is called.
     */
    public static ActionID fromListType(ListType listType) {
        // Cases follow the declaration order of ListType.
        switch (listType.ordinal()) {
            case 0:
                return ActionID.INDEX_C_TOP;
            case 1:
                return ActionID.VIEW_ARTICLE;
            case 2:
                return ActionID.INDEX_ARCHIVES;
            case 3:
                return ActionID.INDEX_AUTHOR;
            case 4:
                return ActionID.INDEX_AUTHORS;
            case 5:
                return ActionID.INDEX_AUTHOR_ARCHIVES;
            case 6:
                return ActionID.INDEX_SITE;
            case 7:
                return ActionID.INDEX_SITES;
            case 8:
                return ActionID.INDEX_SITE_ARCHIVES;
            case 12:
                return ActionID.INDEX_TAG;
            case 13:
                return ActionID.INDEX_TAGS;
            case 14:
            case 17:
                return ActionID.INDEX_TAG_ARCHIVES;
            case 20:
                return ActionID.INDEX_MARK1;
            case 21:
                return ActionID.INDEX_MARK2;
            case 22:
                return ActionID.INDEX_MARK3;
            case 23:
                return ActionID.INDEX_MARK4;
            case 24:
                return ActionID.INDEX_MARK5;
            case 25:
                return ActionID.INDEX_MARK6;
        }
        // Reached for ordinals with no case: 9 to 11, 15, 16, 18, 19 and any above 25. Adding or
        // reordering ListType constants changes which action each case returns.
        return ActionID.NULL;
    }
}
