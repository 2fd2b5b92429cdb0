/*
 * Converts between the Parcelable Base options record and the display Item, and fills each Item's
 * Style with the title, subtitle and layout kind the list shows. toItem and toBase copy the shared
 * fields by hand, mapping Base.query to Item.searchKey. applyStyles walks an ItemList, picks a
 * branch by list or item type, and hands off to formatTitle, formatDate, applySingleStyle and
 * applyMultiStyle, which write into the Style object each Item already holds.
 */
package net.r401.yaruorss.data.model;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Date;

import net.r401.yaruorss.R;

/*

Item ⇔ Base コンバーター

 */

public class BIConverter {

    /**
     * Base fields version, order and state have no Item counterpart and are dropped; description,
     * content, score, timestamp, label and read keep the values Item() gives them.
     */
    public static Item toItem(Base b) {
        Item i = new Item();
        i.id = b.id;
        i.sourceId = b.sourceId;
        i.title = b.title;
        i.date = b.date;
        i.type = b.type;
        i.parentId = b.parentId;
        i.author = b.author;
        i.rank = b.rank;
        i.summary = b.summary;
        i.position = b.position;
        i.link = b.link;
        i.column = b.column;
        i.layout = b.layout;
        i.count = b.count;
        i.searchKey = b.query;
        i.flags = b.flags;
        return i;
    }

    /**
     * version is forced to 1, and order and state stay at the zeros Base() sets, since Item
     * carries none of them.
     */
    public static Base toBase(Item i) {
        Base b = new Base();
        b.id = i.id;
        b.sourceId = i.sourceId;
        b.title = i.title;
        b.date = i.date;
        b.type = i.type;
        b.parentId = i.parentId;
        b.author = i.author;
        b.rank = i.rank;
        b.summary = i.summary;
        b.position = i.position;
        b.link = i.link;
        b.column = i.column;
        b.layout = i.layout;
        b.count = i.count;
        b.version = 1;
        b.query = i.searchKey;
        b.flags = i.flags;
        return b;
    }

    /*
     * Sets the display style of every item in the list according to its type.
     */
    public static void applyStyles(ItemList list, Context context, StyleType defaultStyle) {
        //
        // recommend lists become tag lists and are shown in full style
        if (list.base.type == ListType.RECOMMEND) {
            // The list type is switched to TAG inside the loop, so it changes only when the list
            // has at least one item; each item gets its label as subtitle and the FULL style, and
            // the early return skips the per-type pass below.
            for (Item item : list.items) {
                list.base.type = ListType.TAG;
                Style style = item.style;
                style.title = item.title;
                style.subtitle = item.label;
                style.type = StyleType.FULL;
            }
            return;
        }

        //
        for (Item item : list.items) {
            Style style = item.style;
            switch(item.type) {
                // Temporary types are rewritten to their final type and shown as a single title
                // line; the subtitle is left as it was.
                case TMP_CATEGORIES:
                    item.type = ListType.CATEGORIES;
                    applySingleStyle(item);
                    break;

                case TMP_ARCHIVES:
                    item.type = ListType.ARCHIVES;
                    applySingleStyle(item);
                    break;

                case ARCHIVE:
                    style.title = item.title;
                    style.subtitle =
                        String.format(
                            "%s\n%s",
                            item.author,
                            formatDate(item.date, context)
                        );
                    style.type = defaultStyle;
                    break;

                // Example: searchKey "abc", title "Foo" and count 3 give "[S:abc] Foo [3]", where
                // S is the menu_search string; the subtitle puts the author on one line and the
                // date on the next.
                case CATEGORY:
                    String title;
                    if (item.searchKey.isEmpty()) {
                        title = formatTitle(item.title, item.count);
                    } else {
                        title = String.format(
                            "[%s:%s] %s",
                            context.getString(R.string.menu_search),
                            item.searchKey,
                            formatTitle(item.title, item.count)
                        );
                    }

                    style.title = title;
                    style.subtitle =
                        String.format(
                            "%s\n%s",
                            item.author,
                            formatDate(item.date, context)
                        );
                    style.type = defaultStyle;
                    break;

                default:
                    applyMultiStyle(item, context, defaultStyle);
            }
        }
    }

    // title [count]
    public static String formatTitle(String title, int count) {
        // Counts of zero, one or less leave the title bare; for example ("Foo", 3) yields "Foo
        // [3]".
        if (count <= 1) {
            return title;
        } else {
            return String.format("%s [%s]", title, count);
        }
    }

    public static void applySingleStyle(Item item) {
        Style style = item.style;
        style.title = item.title;
        style.type = StyleType.SINGLE;
    }

    /**
     * Builds the same search-prefixed title as the CATEGORY branch, but the subtitle holds only
     * the date, with no author line.
     */
    public static void applyMultiStyle(Item item, Context context, StyleType style) {
        String title;
        if (item.searchKey.isEmpty()) {
            title = formatTitle(item.title, item.count);
        } else {
            title = String.format(
                "[%s:%s] %s",
                context.getString(R.string.menu_search),
                item.searchKey,
                formatTitle(item.title, item.count)
            );
        }

        Style s = item.style;
        s.title = title;
        s.subtitle =
            formatDate(item.date, context);
        s.type = style;

    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Long timestamp, Context context) {
        java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        // timestamp is unboxed to milliseconds since the epoch, then shown with the device's long
        // date format and its time format, joined by one space.
        Date date = new Date(timestamp);
        return df.format(date) + " " + tf.format(date);
    }

}
