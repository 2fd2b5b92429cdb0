/*
 * Names every list and entry kind, each tied to the string used when a Base or Item is parcelled.
 * fromValue maps a string back by scanning all constants in order; isMark groups the six MARK
 * kinds.
 */
package net.r401.yaruorss.data.model;

/*

ListType define

 */

public enum ListType {
    C_TOP("c_top"),
    ARCHIVE("archive"),
    ARCHIVES("archives"),
    AUTHOR("author"),
    AUTHORS("authors"),
    AUTHOR_ARCHIVES("author_archive"),
    SITE("site"),
    SITES("sites"),
    SITE_CATEGORY("site_category"),
    CATEGORY("category"),
    CATEGORIES("categories"),
    CATEGORY_ARCHIVES("category_archive"),
    TAG("tag"),
    TAGS("tags"),
    TAG_CATEGORY("tag_category"),
    RANKING("ranking"),
    RANKING_ANKA("ranking_anka"),
    RECOMMEND("recommend"),
    TMP_ARCHIVES("tmp_archives"),
    TMP_CATEGORIES("tmp_categories"),
    MARK1("mark1"),
    MARK2("mark2"),
    MARK3("mark3"),
    MARK4("mark4"),
    MARK5("mark5"),
    MARK6("mark6"),
    RECENT("recent"),

    NULL("");

    public final String value;

    ListType (String value) {
        this.value = value;
    }

    /**
     * Any string no constant carries, null included, falls through to NULL.
     */
    public static ListType fromValue(String value) {
        for (ListType e : values()) {
            if (e.value.equals(value)) {
                return e;

            }
        }
        return NULL;
    }

    public final boolean isMark() {
        return (this == MARK1 || this == MARK2 || this == MARK3 || this == MARK4 || this == MARK5 || this == MARK6);
    }
}
