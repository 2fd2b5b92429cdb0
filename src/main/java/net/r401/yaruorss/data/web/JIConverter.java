/*
 * Converts Gson-parsed JsonEntry objects into the app's Base, Item and ItemList models, putting a
 * default in every missing field. archivesToItemList and categoriesToItemList each build one list:
 * the header goes through stemToBase and the rows through leavesToItems. Both of those send date
 * strings through parseDateToMillis. No state is kept between calls.
 */
package net.r401.yaruorss.data.web;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;

final class JIConverter {

    /**
     * Builds a new Base rather than editing the given one. Stem fields are copied under the
     * model's names: site to parentId and author, category to rank and summary, author id and trip
     * to position and link, and pages to version. Layout, column, query and, for a paged stem,
     * count come from base. A null stem returns an empty Base without reading base; otherwise base
     * must be non-null.
     */
    public static Base stemToBase(JsonEntry.Stem stem, Base base) {

        Base rBase = new Base();

        if (stem == null) return rBase;

        rBase.sourceId = stem.id != null ? stem.id : 0;
        String title = stem.name != null ? stem.name : "";
        // Three listing names are swapped for shorter display titles; any other name, including
        // the empty default, passes through unchanged.
        switch (title) {
            case "サイト一覧":
                title = "まとめサイト";
                break;
            case "タグ一覧":
                title = "タグ";
                break;
            case "作品一覧":
                title = "更新情報";
                break;
        }
        rBase.title = title;
        rBase.type = stem.type != null ? ListType.fromValue(stem.type) : ListType.ARCHIVES;
        // Some parsed types are replaced by another type, chosen by ordinal
        if (stem.type != null) {
            // These ordinals depend on the declaration order of ListType, so reordering that enum
            // changes which parsed types get remapped here.
            switch (rBase.type.ordinal()) {
                case 5:
                    rBase.type = ListType.AUTHOR;
                    break;
                case 8:
                    rBase.type = ListType.SITE;
                    break;
                case 11:
                    rBase.type = ListType.CATEGORY;
                    break;
                case 14:
                    rBase.type = ListType.TAG;
                    break;
            }
        }
        rBase.date = stem.date != null ? parseDateToMillis(stem.date) : 0;
        // A stem with a page keeps the caller's count; a stem without one resets count to 1.
        rBase.count = stem.page != null ? base.count : 1;

        rBase.version = stem.pages != null ? stem.pages : 1;
        rBase.parentId = stem.site_id != null ? stem.site_id : 0;
        rBase.author = stem.site_name != null ? stem.site_name : "";
        rBase.rank = stem.category_id != null ? stem.category_id : 0;
        rBase.summary = stem.category_name != null ? stem.category_name : "";
        rBase.position = stem.author_id != null ? stem.author_id : 0;
        rBase.link = stem.author_trip != null ? stem.author_trip : "";

        // Display settings come only from base, with "d" and "col2" used when base has none.
        rBase.layout = base.layout != null ? base.layout : "d";
        rBase.column = base.column != null ? base.column : "col2";
        rBase.query = base.query != null ? base.query : "";

        return rBase;
    }

    /**
     * Maps each leaf to one Item in list order, using the stemToBase field mapping plus url,
     * search and desc into content, searchKey and label. The type is taken as parsed, without the
     * ordinal remapping that stemToBase applies. A null list gives an empty list.
     */
    public static ArrayList<Item> leavesToItems(ArrayList<JsonEntry.Leaf> leaves) {
        ArrayList<Item> items = new ArrayList<>();
        if (leaves == null) return items;
        for (JsonEntry.Leaf leaf : leaves) {
            Item item = new Item();
            item.sourceId = leaf.id != null ? leaf.id : 0;
            item.title = leaf.name != null ? leaf.name : "";
            item.type = leaf.type != null ? ListType.fromValue(leaf.type) : ListType.ARCHIVES;
            item.date = leaf.date != null ? parseDateToMillis(leaf.date) : 0;
            item.parentId = leaf.site_id != null ? leaf.site_id : 0;
            item.author = leaf.site_name != null ? leaf.site_name : "";
            item.rank = leaf.category_id != null ? leaf.category_id : 0;
            item.summary = leaf.category_name != null ? leaf.category_name : "";
            item.position = leaf.author_id != null ? leaf.author_id : 0;
            item.link = leaf.author_trip != null ? leaf.author_trip : "";
            item.content = leaf.url != null ? leaf.url : "";
            item.searchKey = leaf.search != null ? leaf.search : "";
            item.label = leaf.desc != null ? leaf.desc : "";
            items.add(item);
        }
        return items;
    }

    public static ItemList archivesToItemList(JsonEntry.Archives archives, Base base, int order) {
        ItemList itemList = new ItemList();
        // With null archives the result is a default ItemList that carries only this order.
        itemList.base.order = order;
        if (archives == null) return itemList;
        itemList.base = stemToBase(archives.stem, base);
        itemList.items = leavesToItems(archives.leaves);
        return itemList;
    }

    /**
     * Same steps as archivesToItemList, applied to a Categories entry.
     */
    public static ItemList categoriesToItemList(JsonEntry.Categories categories, Base base, int order) {
        ItemList itemList = new ItemList();
        itemList.base.order = order;
        if (categories == null) return itemList;
        itemList.base = stemToBase(categories.stem, base);
        itemList.items = leavesToItems(categories.leaves);
        return itemList;
    }

    // 日時フォーマット
    @SuppressLint("SimpleDateFormat")
    public static Long parseDateToMillis(String dateString) {

        // Null, empty and unparseable strings all fall back to the current time, so callers never
        // receive null.
        if (dateString == null || dateString.equals("")) return System.currentTimeMillis();

        // Strips the ISO separators, e.g. "2020-01-02T03:04:05Z" becomes "2020-01-02 03:04:05",
        // which is read as UTC when the Z marked it so, else as Tokyo time.
        String formatted = dateString.replaceAll("T", " ").replaceAll("Z", "");
        // A new formatter is made on each call, since SimpleDateFormat keeps parse state and is
        // not thread-safe.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone(dateString.endsWith("Z") ? "UTC" : "Asia/Tokyo"));
        Date date = null;
        try {
            date = sdf.parse(formatted);
            if (date != null) return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return System.currentTimeMillis();
    }
}
