/*
 * Loads item lists either from the local cache table through SQLite or from a remote JSON query,
 * then prunes and styles them and keeps the result in currentList. loadList picks the source by
 * the ordinal of the base's list type. It then runs the site, author and category filters in that
 * order, adding each removed count to the list's size. Next it applies the display style chosen in
 * user settings and sends a local status broadcast. openArchive writes the same currentList field,
 * so whichever call ran last decides what it holds.
 */
package net.r401.yaruorss.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.HashSet;
import java.util.Iterator;

import net.r401.android.common.LocalBroadCast;
import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.adapter.SiteFilterHash;
import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.data.model.Style;
import net.r401.yaruorss.data.model.StyleType;
import net.r401.yaruorss.data.web.JsonQuery;

/**
 * DataManager
 * メモリ上にリストをキャッシュする
 */
public class DataManager {

    public final Context context;
    /**
     * Last list produced by loadList or openArchive; null until one of them has run.
     */
    public ItemList currentList;
    public final DatabaseHelper dbHelper;
    public final UserConfig userConfig;

    /**
     * currentList starts null and dbHelper comes from DatabaseHelper.getInstance rather than a new
     * helper per manager.
     */
    public DataManager(Context context) {
        this.context = context;
        this.currentList = null;
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.userConfig = new UserConfig(context);
    }

    /**
     * Converts the item to a Base retyped as ARCHIVE and queries it with the safe flag fixed to
     * true, ignoring the setting. It replaces currentList and returns the first entry, so the
     * result must hold at least one item or get(0) throws.
     */
    public final Item openArchive(final Item item) {
        final Base newBase = BIConverter.toBase(item);
        final JsonQuery jsonQuery = new JsonQuery(context, true);
        newBase.type = ListType.ARCHIVE;
        currentList = jsonQuery.get(newBase);
        return currentList.items.get(0);
    }

    public final ItemList loadList(final Base base) {
        // Safe filtering is on when the setting is missing or equals "1"; only the remote query in
        // the default branch uses it.
        final boolean sslevel = userConfig.getString(UserConfigParam.SP_USE_SAFE_FILTER, "1").equals("1");
        // ListType の序数で分岐
        switch (base.type.ordinal()) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {
                // ローカルのキャッシュから読み込む
                String selection = base.type != ListType.RECENT
                        ? MaskMark.describeMask(base.type)
                        : " read = 1 AND type = 'archive' ";
                String[] selectionArgs = new String[0];
                // The search text goes in as bound arguments wrapped in % so it matches anywhere
                // in name or search; an empty query adds no condition.
                if (!base.query.isEmpty()) {
                    selection = selection + " AND (name like ? OR search like ?)";
                    selectionArgs = new String[]{"%" + base.query + "%", "%" + base.query + "%"};
                }
                // col2 orders by type then access_date, anything else by type then name; with
                // layout "d" DESC is appended, which in SQL reverses only the last column, so type
                // stays ascending.
                final String orderColumns = base.column.equals("col2") ? " type, access_date " : " type, name ";
                final String orderBy = base.layout.equals("d") ? orderColumns.concat(" DESC") : orderColumns;
                // Pages are 1-based and hold 60 rows. For count 3 this gives "120, 60", i.e. rows
                // 121 to 180.
                final String limit = String.format("%s, %s", (base.count - 1) * 60, 60);
                // The column indexes read below follow the order of DatabaseHelper.CACHE_COLUMNS,
                // so reordering that array means updating every getter.
                final Cursor cursor = dbHelper.readDatabase.query("cache", DatabaseHelper.CACHE_COLUMNS,
                        selection, selectionArgs, null, null, orderBy, limit);
                final ItemList list = new ItemList();
                list.base = base;
                // Walks the rows from the first; an empty cursor leaves the list empty but the
                // page count is still computed.
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    final Item item = new Item();
                    item.id = cursor.getInt(0);
                    item.sourceId = cursor.getInt(1);
                    item.title = cursor.getString(2);
                    item.type = ListType.fromValue(cursor.getString(3));
                    item.date = cursor.getLong(4);
                    item.rank = cursor.getInt(5);
                    item.summary = cursor.getString(6);
                    item.parentId = cursor.getInt(7);
                    item.author = cursor.getString(8);
                    item.position = cursor.getInt(9);
                    item.link = cursor.getString(10);
                    item.timestamp = cursor.getLong(11);
                    item.column = cursor.getString(12);
                    item.layout = cursor.getString(13);
                    item.count = cursor.getInt(14);
                    item.flags = cursor.getInt(15);
                    // The flag is stored as an integer and only the value 1 counts as read.
                    item.read = cursor.getInt(16) == 1;
                    item.score = cursor.getInt(17);
                    item.searchKey = cursor.getString(18);
                    list.items.add(item);
                }
                cursor.close();
                // 総ページ数を数える
                String countSelection = " read = 1 AND type = 'archive' ";
                // The count rebuilds the same filter as the page query but without ORDER BY or
                // LIMIT, so it counts every matching row; the two selections must be kept in step.
                if (base.type != ListType.RECENT) {
                    countSelection = MaskMark.describeMask(base.type);
                }
                String[] countArgs = new String[0];
                if (!base.query.isEmpty()) {
                    countSelection = countSelection + " AND (name like ? OR search like ?) ";
                    countArgs = new String[]{"%" + base.query + "%", "%" + base.query + "%"};
                }
                // The long from queryNumEntries is held as a double so the division below is
                // fractional: 0 rows give 0 pages and exactly 60 rows give 1.
                final double total = DatabaseUtils.queryNumEntries(dbHelper.readDatabase, "cache", countSelection, countArgs);
                // Page total rounds up, so 121 matching rows give 3 pages.
                list.base.version = (int) Math.ceil(total / 60.0);
                currentList = list;
                break;
            }
            default:
                // Every other type goes to the remote JSON query, honouring the safe-filter
                // setting.
                currentList = new JsonQuery(context, sslevel).get(base);
                // 検索が1ページだった場合の検索リンクを上に表示
                if (!base.query.isEmpty() && base.count == 1) {
                    // Each link is inserted at index 0, so when both apply the category link ends
                    // up above the archive link; a list already of that type gets no link to
                    // itself.
                    if (base.type != ListType.ARCHIVES) {
                        final Item item = BIConverter.toItem(base);
                        item.type = ListType.TMP_ARCHIVES;
                        item.title = "[新着作品]で再検索";
                        currentList.items.add(0, item);
                    }
                    if (base.type != ListType.CATEGORIES) {
                        final Item item = BIConverter.toItem(base);
                        item.type = ListType.TMP_CATEGORIES;
                        item.title = "[シリーズ一覧]で再検索";
                        currentList.items.add(0, item);
                    }
                }
                break;
        }
        // ユーザーフィルタでリストの内容を更新
        final SiteFilterHash siteFilter = new SiteFilterHash(context);
        // Items whose parentId, as a string, appears in the user's site filter set are removed.
        int removedSites = 0;
        final Iterator<Item> siteIterator = currentList.items.iterator();
        while (siteIterator.hasNext()) {
            if (siteFilter.filterSet.contains(String.valueOf(siteIterator.next().parentId))) {
                siteIterator.remove();
                removedSites++;
            }
        }
        // Each filter adds its removed count to currentList.size, so it grows by the total pruned
        // across all three filters.
        currentList.size += removedSites;

        HashSet<?> authorSet;
        // A RuntimeException from the lookup turns author filtering off instead of failing the
        // whole load.
        try {
            authorSet = dbHelper.getAuthorIds();
        } catch (RuntimeException e) {
            authorSet = null;
        }
        int removedAuthors = 0;
        if (authorSet != null) {
            final Iterator<Item> authorIterator = currentList.items.iterator();
            while (authorIterator.hasNext()) {
                // position is autoboxed to Integer, so it matches only set elements that are
                // Integers of the same value.
                if (authorSet.contains(authorIterator.next().position)) {
                    authorIterator.remove();
                    removedAuthors++;
                }
            }
        }
        currentList.size += removedAuthors;

        HashSet<?> categorySet;
        // As with authors, a failed lookup skips category filtering.
        try {
            categorySet = dbHelper.getCategoryIds();
        } catch (RuntimeException e) {
            categorySet = null;
        }
        int removedCategories = 0;
        if (categorySet != null) {
            final Iterator<Item> categoryIterator = currentList.items.iterator();
            while (categoryIterator.hasNext()) {
                final Item item = categoryIterator.next();
                // An ARCHIVE row is matched by its category, a CATEGORY row by its own id; other
                // rows (sites, authors, tags) are no category.
                if (categorySet.contains(item.type == ListType.ARCHIVE ? item.rank : item.type == ListType.CATEGORY ? item.sourceId : null)) {
                    categoryIterator.remove();
                    removedCategories++;
                }
            }
        }
        currentList.size += removedCategories;
        // 表示スタイルを設定
        switch (userConfig.getString(UserConfigParam.SP_INDEX_ITEM_HEIGHT, "1")) {
            case "0":
                BIConverter.applyStyles(currentList, context, StyleType.MULTI_MINI);
                break;
            case "1":
                BIConverter.applyStyles(currentList, context, StyleType.MULTI);
                break;
            case "2":
                final StyleType myType = StyleType.MULTI_MINI2;
                // A RECOMMEND list is retyped to TAG and every item gets a FULL style showing its
                // title and label.
                if (currentList.base.type == ListType.RECOMMEND) {
                    currentList.base.type = ListType.TAG;
                    for (Item item : currentList.items) {
                        final Style mStyle = item.style;
                        mStyle.title = item.title;
                        mStyle.subtitle = item.label;
                        mStyle.type = StyleType.FULL;
                    }
                } else {
                    for (Item item : currentList.items) {
                        final Style mStyle = item.style;
                        // ListType の序数で分岐
                        switch (item.type.ordinal()) {
                            case 1:
                                mStyle.title = item.title;
                                mStyle.subtitle = String.format("%s  %s", BIConverter.formatDate(item.date, context), item.author);
                                mStyle.type = myType;
                                break;
                            case 9:
                                // A non-empty searchKey prefixes the formatted title with the
                                // search menu label and the key, so key "abc" gives "[<label>:abc]
                                // <title>".
                                final String mTitle = item.searchKey.isEmpty()
                                        ? BIConverter.formatTitle(item.title, item.count)
                                        : String.format("[%s:%s] %s",
                                        context.getString(R.string.menu_search),
                                        item.searchKey,
                                        BIConverter.formatTitle(item.title, item.count)
                                );
                                mStyle.title = mTitle;
                                mStyle.subtitle = String.format("%s  %s", BIConverter.formatDate(item.date, context), item.author);
                                mStyle.type = myType;
                                break;
                            case 17:
                                // Retyped to TAGS, then given a FULL style with title and label.
                                item.type = ListType.TAGS;
                                mStyle.title = item.title;
                                mStyle.subtitle = item.label;
                                mStyle.type = StyleType.FULL;
                                break;
                            case 18:
                                // Retyped to ARCHIVES before applySingleStyle runs on it.
                                item.type = ListType.ARCHIVES;
                                BIConverter.applySingleStyle(item);
                                break;
                            case 19:
                                // Retyped to CATEGORIES before applySingleStyle runs on it.
                                item.type = ListType.CATEGORIES;
                                BIConverter.applySingleStyle(item);
                                break;
                            default:
                                // Any other type gets the multi style built with MULTI_MINI2.
                                BIConverter.applyMultiStyle(item, context, myType);
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Sent only after filtering and styling are done, just before the list is returned.
        new LocalBroadCast(context).sendStatus(90);
        return currentList;
    }

}
