/*
 * Keeps the app's SQLite history: a cache table of visited lists and marked items, plus author,
 * category and download-queue tables. One shared helper, obtained through getInstance, opens a
 * writable and a readable handle in its constructor, and every method runs its statements on those
 * two handles. Cache rows are matched by a six-part key (source id, type, asort, aorder, page,
 * search) through findItemId, and saveItem, toggleMark and recordAccess build on that lookup,
 * inserting a row first when none exists. Queue entries are keyed by their autoincrement id, with
 * saveQueue choosing between insert and update through findQueue. Model fields are stored under
 * column names that differ from them, so readers depend on the positions in CACHE_COLUMNS.
 */
package net.r401.yaruorss.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.HashSet;

import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.data.model.Author;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Category;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.servise.model.Queue;
import net.r401.yaruorss.servise.model.QueueStatus;
import net.r401.yaruorss.servise.model.QueueType;

@SuppressLint("DefaultLocale")
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily filled shared instance; getInstance is the synchronized path that creates it.
     */
    public static DatabaseHelper instance;
    /**
     * Readers here and in other classes read cursors by position in this array: index 0 is jid and
     * 1 to 18 follow the model mapping, so reordering or inserting a name shifts every getX(n)
     * call. updated_at, at 19, is written by saveItem but no reader here reads it.
     */
    public static final String[] CACHE_COLUMNS = { "jid",         "id",         "name",       "type",
                                                    "date",        "category_id", "category_name", "site_id",
                                                    "site_name",   "author_id",   "author_name",
                                                    "access_date", "asort",       "aorder",     "page",
                                                    "mark",        "read",        "line",       "search",
                                                    "updated_at" };
    public static final String[] AUTHOR_COLUMNS = { "jid", "id", "name" };
    public static final String[] CATEGORY_COLUMNS = { "jid", "id", "name" };
    /**
     * findQueue reads by position in this list, which differs from the column order in the CREATE
     * TABLE, so this list, not the table, fixes the indexes.
     */
    public static final String[] QUEUE_COLUMNS = { "id", "ts", "name", "type", "status", "author_name", "site_name", "target_url", "download_path", "list_type" };

    /**
     * Both handles are opened once in the constructor and held for the helper's lifetime; writes
     * go through writeDatabase, queries through readDatabase.
     */
    public final SQLiteDatabase writeDatabase;
    public final SQLiteDatabase readDatabase;

    /**
     * Raising this makes existing installs run onUpgrade, which only acts when the new version
     * equals this value.
     */
    private static final Integer DB_Version = 30;

    /**
     * Opening both handles here creates or upgrades history2.db at once, so onCreate or onUpgrade
     * runs during construction rather than on the first query.
     */
    public DatabaseHelper(Context context) {
        super(context, "history2.db", null, DB_Version);
        writeDatabase = getWritableDatabase();
        readDatabase = getReadableDatabase();
    }

    /**
     * synchronized keeps two threads from building separate helpers; the Context is used only on
     * the first call and ignored after that.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) { instance = new DatabaseHelper(context); }
        return instance;
    }

    /**
     * Looks up the cache row by the same six-part key as findItemId and copies it into a fresh
     * Item; on a miss the Item is returned as the constructor left it.
     */
    public Item findItem(Item request) {

        Cursor cursor = readDatabase.query(
                "cache",
                CACHE_COLUMNS,
                "id = ? AND type = ? AND asort = ? AND aorder = ? AND page = ? AND search = ?",
                new String[] {
                        String.valueOf(request.sourceId),
                        request.type.value,
                        request.column,
                        request.layout,
                        String.valueOf(request.count),
                        request.searchKey
                },
                null,
                null,
                null
        );
        final boolean isHit = cursor.moveToFirst();
        // jid|id|name|type|date|category_id|category_name|site_id|site_name|author_id|author_name|access_date|asort|aorder|page|mark|read
        final Item item = new Item();
        // Columns land in model fields with other names: category_id to rank, category_name to
        // summary, site_id to parentId, site_name to author, author_id to position, author_name to
        // link, access_date to timestamp, asort to column, aorder to layout, page to count, mark
        // to flags, line to score. saveItem binds the same mapping in reverse.
        if (isHit) {
            // id takes jid, the row key, while sourceId holds the stored id column.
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
            // read is stored as 1 or 0; any other stored value reads as false.
            item.read = cursor.getInt(16) == 1;
            item.score = cursor.getInt(17);
            item.searchKey = cursor.getString(18);
        }
        cursor.close();

        return item;
    }

    /**
     * Returns the jid of the first cache row whose id, type, asort, aorder, page and search all
     * equal the request's, or 0 when none does; AUTOINCREMENT keys start at 1, so 0 never names a
     * real row.
     */
    public int findItemId(Item request) {

        Cursor cursor = readDatabase.query(
                "cache",
                CACHE_COLUMNS,
                "id = ? AND type = ? AND asort = ? AND aorder = ? AND page = ? AND search = ?",
                new String[] {
                        String.valueOf(request.sourceId),
                        request.type.value,
                        request.column,
                        request.layout,
                        String.valueOf(request.count),
                        request.searchKey
                },
                null,
                null,
                null
        );
        final boolean isHit = cursor.moveToFirst();
        if (isHit) {
            // Column 0 is jid, so callers get the row key rather than the source id.
            final int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        }
        cursor.close();
        return 0;
    }

    /**
     * Builds the list of marked cache rows: ListType.NULL selects any row with a nonzero mark, and
     * other types use the filter text MaskMark builds for them.
     */
    public ItemList listItems(ListType listType ) throws RuntimeException {

        final String where = (listType == ListType.NULL) ?
                " mark != 0 " :
                MaskMark.describeMask(listType) ;
        // Appended to either filter so archive and recent rows, and any type the two LIKE patterns
        // match, stay out of the list.
        String whereOption = " AND type != 'archive' AND type != 'recent' AND type not like 'tmp_%' AND type not like 'mark_%' ";
        // No ORDER BY is given, so rows come back in whatever order SQLite scans them.
        Cursor cursor = readDatabase.query(
                "cache",
                CACHE_COLUMNS,
                where + whereOption,
                new String[] {},
                null,
                null,
                null,
                null
        );
        Item item;

        final ItemList itemList = new ItemList();
        itemList.base = new Base();
        itemList.base.type = listType;
        // The loop runs once per row and stops when moveToNext passes the end; an empty result
        // still returns a list with base set and no items.
        boolean isFirst = cursor.moveToFirst();
        while(isFirst) {
            item = new Item();
            item.id = cursor.getInt(0);
            item.sourceId = cursor.getInt(1);
            item.title = cursor.getString(2);
            item.type = ListType.fromValue(cursor.getString(3));
            item.date = cursor.getLong(11);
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
            item.read = cursor.getInt(16) == 1;
            item.score = cursor.getInt(17);
            item.searchKey = cursor.getString(18);
            itemList.items.add(item);

            isFirst = cursor.moveToNext();
        }
        cursor.close();
        itemList.base.version = 1;
        return itemList;
    }

    /**
     * Matches on the primary key, so at most one row returns; the loop leaves the last row's
     * values. On a miss id stays 0, which saveQueue treats as new.
     */
    public Queue findQueue(int _id) throws RuntimeException {

        Cursor cursor = readDatabase.query(
                "queue",
                QUEUE_COLUMNS,
                "id = ?",
                new String[] { String.valueOf(_id) },
                null,
                null,
                "name, id",
                null
        );
        boolean isFirst = cursor.moveToFirst();
        Queue queue = new Queue();
        while (isFirst) {
            queue.id = cursor.getInt(0);
            queue.date = cursor.getLong(1);
            queue.name = cursor.getString(2);// name
            // Stored codes are mapped back through each enum's code field; a code that no entry
            // carries falls back to NULL, for type and for status alike.
            int typeInt = cursor.getInt(3);
            QueueType type = QueueType.NULL;
            for (QueueType item : QueueType.values()) {
                if (item.code == typeInt) {
                    type = item;
                    break;
                }
            }
            queue.type = type;// type
            int statusInt = cursor.getInt(4);
            QueueStatus status = QueueStatus.NULL;
            for (QueueStatus item : QueueStatus.values()) {
                if (item.code == statusInt) {
                    status = item;
                    break;
                }
            }
            queue.status = status;// status
            queue.extra = cursor.getString(5);// author_name
            queue.note = cursor.getString(6);// site_name
            queue.message = cursor.getString(7);// target_url
            queue.detail = cursor.getString(8);// download_path
            queue.listKey = cursor.getString(9);// list_type
            isFirst = cursor.moveToNext();
        }
        cursor.close();
        return queue;
    }

    /**
     * Collects the id column (index 1), not jid, of every author row; the empty selection returns
     * all rows, and repeated ids collapse in the set.
     */
    public HashSet<Integer> getAuthorIds() throws RuntimeException {

        Cursor cursor = readDatabase.query(
                "author",
                AUTHOR_COLUMNS,
                "",
                new String[] {},
                null,
                null,
                "",
                null
        );
        final HashSet<Integer> authorIds = new HashSet<>();
        final boolean isFirst = cursor.moveToFirst();
        boolean isNext = isFirst;
        while (isNext) {
            authorIds.add(cursor.getInt(1));
            isNext = cursor.moveToNext();
        }
        cursor.close();
        return authorIds;
    }

    /**
     * Same scan as getAuthorIds over the category table, collecting the stored id column.
     */
    public HashSet<Integer> getCategoryIds() throws RuntimeException {

        Cursor cursor = readDatabase.query(
                "category",
                CATEGORY_COLUMNS,
                "",
                new String[] {},
                null,
                null,
                "",
                null
        );
        final HashSet<Integer> categoryIds = new HashSet<>();
        final boolean isFirst = cursor.moveToFirst();
        boolean isNext = isFirst;
        while (isNext) {
            categoryIds.add(cursor.getInt(1));
            isNext = cursor.moveToNext();
        }
        cursor.close();
        return categoryIds;
    }

    /**
     * The request's id is bound against the id column; a miss returns 0.
     */
    public int findAuthorId(Author request) {
        // Both id and name must match; ordering by name, id makes the first of any duplicate rows
        // the one returned.
        Cursor cursor = readDatabase.query(
                "author",
                AUTHOR_COLUMNS,
                "id = ? AND name = ?",
                new String[] {
                        String.valueOf(request.id),
                        request.name
                },
                null,
                null,
                "name, id",
                null
        );
        final boolean isHit = cursor.moveToFirst();
        // jid|id|name
        if (isHit) {
            // Returns jid, the table's own key, which differs from the request's id.
            final int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        }
        cursor.close();
        return 0;
    }

    /**
     * Returns the category table's jid for a row whose id and name both equal the request's, or 0
     * on a miss, in the same way as findAuthorId.
     */
    public int findCategoryId(Category request) {
        Cursor cursor = readDatabase.query(
                "category",
                CATEGORY_COLUMNS,
                "id = ? AND name = ?",
                new String[] {
                        String.valueOf(request.id),
                        request.name
                },
                null,
                null,
                "name, id",
                null
        );
        final boolean isHit = cursor.moveToFirst();
        // jid|id|name
        if (isHit) {
            final int ret = cursor.getInt(0);
            cursor.close();
            return ret;
        }
        cursor.close();
        return 0;
    }

    public int saveQueue(Queue request) throws RuntimeException {

        // Looking up first decides between insert and update: an id with no stored row is
        // inserted and gets a fresh id, ignoring the requested one.
        final Queue queue = findQueue(request.id);
        // queue.id holds the stored id, so a nonzero value means request.id names an existing row.
        final int jid = queue.id;
        SQLiteStatement stmt;
        if (jid == 0) {
            // bindString rejects null, so every string field of the request must be set before
            // saving, on this path and the update below.
            stmt = writeDatabase.compileStatement("INSERT INTO queue(ts, name, type, status, author_name, site_name, target_url, download_path, list_type)  VALUES(?, ?, ?, ?,  ?, ?, ?, ?, ?)");
            stmt.bindLong(1, request.date);
            stmt.bindString(2, request.name);
            stmt.bindLong(3, request.type.code);
            stmt.bindLong(4, request.status.code);
            stmt.bindString(5, request.extra);
            stmt.bindString(6, request.note);
            stmt.bindString(7, request.message);
            stmt.bindString(8, request.detail);
            stmt.bindString(9, request.listKey);
            // The queue id is INTEGER PRIMARY KEY, so the rowid executeInsert returns is the new
            // id; it is -1 if the insert fails.
            long id = stmt.executeInsert();
            return (int) id;
        }
        stmt = writeDatabase.compileStatement("UPDATE queue SET " +
                "ts = ?, " +
                "name = ?, " +
                "type = ?, " +
                "status = ? ," +
                " author_name = ?, " +
                " site_name = ?, " +
                "target_url = ?, " +
                "download_path = ?, " +
                "list_type = ? " +
                "WHERE id = ? ");
        stmt.bindLong(1, request.date);
        stmt.bindString(2, request.name);
        stmt.bindLong(3, request.type.code);
        stmt.bindLong(4, request.status.code);
        stmt.bindString(5, request.extra);
        stmt.bindString(6, request.note);
        stmt.bindString(7, request.message);
        stmt.bindString(8, request.detail);
        stmt.bindString(9, request.listKey);
        // The WHERE uses request.id, which equals jid here because findQueue matched on it.
        stmt.bindLong(10, request.id);
        stmt.execute();
        return jid;
    }

    /**
     * Inserts the item when its six-part key has no row, overwrites every column of the existing
     * row when replace is true, and otherwise leaves the row untouched and returns its jid.
     */
    public int saveItem(Item request, Boolean replace) {

        final int jid = findItemId(request);
        SQLiteStatement stmt;
        // replace is read only when a row exists, and as a Boolean it is unboxed there, so it must
        // then be non-null.
        if ( jid == 0 ) {
            stmt = writeDatabase.compileStatement("INSERT INTO cache(id, name, type, date, category_id, category_name, site_id, site_name, author_id, author_name, "+
                    " access_date, asort, aorder, page, mark, read, line, search, updated_at) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)");
        } else if ( replace ) {
            stmt = writeDatabase.compileStatement("UPDATE cache SET " +
                    "id = ?, name = ?, type = ?, date = ?, category_id = ?, category_name = ?, "+
                    " site_id = ?, site_name = ?, author_id = ?, author_name = ?, "+
                    " access_date = ?, asort = ?, aorder = ?, "+
                    " page = ?, "+
                    " mark = ?, read = ?, line = ? , "+
                    " search = ?, updated_at = ? " +
                    "WHERE jid = ? ");
            // Only the UPDATE has a 20th placeholder; binding jid here lets both statements share
            // the 19 bindings that follow.
            stmt.bindLong(20, jid);
        } else {
            return jid;
        }
        // updated_at gets the write time on insert and on update alike.
        final long nowDate = System.currentTimeMillis();
        // Position n here is the nth column in both the INSERT list and the SET list, so the three
        // must stay in the same order.
        stmt.bindLong(  1, request.sourceId);
        stmt.bindString(2, request.title);
        stmt.bindString(3, request.type.value);
        stmt.bindLong(  4, request.date);
        stmt.bindLong(  5, request.rank);
        stmt.bindString(6, request.summary);
        stmt.bindLong(  7, request.parentId);
        stmt.bindString(8, request.author);
        stmt.bindLong(  9, request.position);
        stmt.bindString(10,request.link);
        stmt.bindLong(  11,request.timestamp);
        stmt.bindString(12,request.column);
        stmt.bindString(13,request.layout);
        stmt.bindLong(  14,request.count);
        stmt.bindLong(  15,request.flags);
        stmt.bindLong(16, request.read ? 1 : 0);
        stmt.bindLong(17, request.score);
        stmt.bindString(18, request.searchKey);
        stmt.bindLong(19, nowDate);
        stmt.execute();
        // Re-reading by key gives the new jid after an insert; after an update the key columns
        // were rewritten from the request, so the same row matches again.
        return findItemId(request);
    }


    /**
     * Toggles one mark bit on the item's row, creating the row first if needed, and returns the
     * new mark value.
     */
    public int toggleMark(Item request, ListType newMark) {
        int jid = findItemId(request);
        if ( jid == 0 ) {
            // jid is 0 here, so saveItem takes its insert branch and the replace flag is not
            // consulted.
            jid = saveItem(request, true);
        }
        Item item = findItem(request);
        int flag = item.flags;
        // A newMark that is not a mark type falls back to MARK1, so an unsupported value toggles
        // the first mark instead of doing nothing.
        final ListType markType = (MaskMark.isMarkType(newMark))? newMark: ListType.MARK1;
        final int markBit = MaskMark.getMarkBit(markType);
        final boolean wasMarked = (markBit & flag) != 0;
        // Only the chosen bit flips: flags 5 (binary 101) with bit 4 gives 1, and flags 1 with bit
        // 4 gives 5.
        item.flags = (wasMarked)? flag & ~markBit: flag | markBit;
        // Besides mark, the four text columns are refreshed from the request, using the same field
        // mapping as findItem.
        SQLiteStatement stmt = writeDatabase.compileStatement("UPDATE cache SET mark = ?,"+
                " name = ?, category_name = ?, site_name = ?, author_name = ?"+
                " WHERE jid = ?");
        stmt.bindLong(1, item.flags);
        stmt.bindString(2, request.title);
        stmt.bindString(3, request.summary);
        stmt.bindString(4, request.author);
        stmt.bindString(5, request.link);
        stmt.bindLong(  6, jid);
        stmt.execute();
        return item.flags;
    }


    /**
     * Ensures a row exists without overwriting it, then stamps read and access_date, and returns
     * the row's jid as read back by findItem.
     */
    public int recordAccess(Item request) {

        // replace false keeps the stored fields of an existing row, including its mark bits.
        int jid = saveItem(request, false);
        SQLiteStatement stmt = writeDatabase.compileStatement("UPDATE cache SET read = ?, access_date = ? "+
                "WHERE jid = ?");
        final long date = System.currentTimeMillis();
        stmt.bindLong(1, request.read ? 1 : 0);
        stmt.bindLong(2, date);
        stmt.bindLong(3, jid);
        stmt.execute();
        final Item ret = findItem(request);
        return ret.id;
    }

    /**
     * For a CATEGORY item, first marks every cache row whose category_id equals the request's
     * sourceId as unread and accessed now, then records the item itself as recordAccess does.
     */
    public void recordAccessWithCategory(Item request) {

        // category
        if ( request.type == ListType.CATEGORY ) {
            final long now = System.currentTimeMillis();
            final SQLiteStatement stmtCategory = writeDatabase.compileStatement("UPDATE cache SET read = ?, access_date = ? "+
                    "WHERE category_id = ?");
            // Binding 0 clears read on those rows; the item's own read flag is written afterwards
            // from the request.
            stmtCategory.bindLong(1, 0);
            stmtCategory.bindLong(2, now);
            stmtCategory.bindLong(3, request.sourceId);
            stmtCategory.execute();
        }

        // item
        final int jid = saveItem(request, false);
        SQLiteStatement stmtItem = writeDatabase.compileStatement("UPDATE cache SET read = ?, access_date = ? "+
                "WHERE jid = ?");
        final long date = System.currentTimeMillis();
        stmtItem.bindLong(1, request.read ? 1 : 0);
        stmtItem.bindLong(2, date);
        stmtItem.bindLong(3, jid);
        stmtItem.execute();
        // The lookup result is discarded; the method returns nothing.
        findItem(request);
    }


    /**
     * An id with no row deletes nothing.
     */
    public void deleteQueue(int id) {
        SQLiteStatement stmt = writeDatabase.compileStatement("DELETE FROM queue WHERE id = ?");
        stmt.bindLong(1, id);
        stmt.execute();
    }

    /**
     * Stores the list date the update check found; a date newer than access_date shows the row as
     * new.
     */
    public void updateCache(Integer jid, Long date) {
        SQLiteStatement stmt = writeDatabase.compileStatement("UPDATE cache SET date = ? WHERE jid = ?");
        stmt.bindLong(1, date);
        stmt.bindLong(2, jid);
        stmt.execute();
    }

    /**
     * Deletes history rows without any mark that were last accessed before the cutoff.
     */
    public void deleteAccessedRead(long cutoff) {
        // mark = 0 keeps any row with at least one mark bit set, however old it is.
        SQLiteStatement stmt = writeDatabase.compileStatement("DELETE FROM cache WHERE mark = 0 AND access_date < ?");
        stmt.bindLong(1, cutoff);
        stmt.execute();
    }

    /**
     * Clears the read state of rows last accessed before the cutoff.
     */
    public void deleteReadState(long cutoff) {
        // Unlike deleteAccessedRead this reaches marked rows too and only resets read; access_date
        // is left alone, so those rows match again on every later call with a newer cutoff.
        SQLiteStatement stmt = writeDatabase.compileStatement("UPDATE cache SET read = 0 WHERE access_date < ?");
        stmt.bindLong(1, cutoff);
        stmt.execute();
    }

    /**
     * Runs only when history2.db does not exist yet, creating all four tables at the current
     * layout, so a fresh database never needs onUpgrade to add category.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE cache(jid INTEGER primary key autoincrement, " +
                " id INTEGER, name TEXT, type TEXT, date INTEGER, " +
                " category_id INTEGER, category_name TEXT, site_id INTEGER, " +
                " site_name TEXT, author_id INTEGER, author_name TEXT, " +
                " access_date INTEGER, " +
                " asort TEXT, aorder TEXT, page INTEGER, " +
                " mark INTEGER, " +
                " read INTEGER, line INTEGER, search TEXT, updated_at INTEGER)";
        db.execSQL(sql);
        sql = "CREATE TABLE author(jid INTEGER primary key autoincrement, id INTEGER, name TEXT)";
        db.execSQL(sql);
        // Columns are declared in a different order than QUEUE_COLUMNS and the INSERT list; every
        // access names its columns, so this order does not matter.
        sql = "CREATE TABLE queue(id INTEGER PRIMARY KEY AUTOINCREMENT, ts LONG, name TEXT, type INTEGER, status INTEGER, target_url TEXT, download_path TEXT, site_name TEXT, author_name TEXT, list_type TEXT) ";
        db.execSQL(sql);
        // Added since V30
        sql = "CREATE TABLE category(jid INTEGER primary key autoincrement, id INTEGER, name TEXT)";
        db.execSQL(sql);
    }

    /**
     * Any upgrade from a version below 30 to 30 adds only the category table; cache, author and
     * queue keep their rows and layout.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( oldVersion < DB_Version && newVersion == DB_Version ) {
            // Add the category table
            db.execSQL("CREATE TABLE category(jid INTEGER primary key autoincrement, id INTEGER, name TEXT)");
        }
    }


}
