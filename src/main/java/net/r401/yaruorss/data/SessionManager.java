package net.r401.yaruorss.data;

import android.content.SharedPreferences;
import android.database.Cursor;

import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;

/**
 * Reads the previously-saved session item from SQLite.
 */
public class SessionManager {

    /**
     * Restores the last saved session Item from SQLite if one is pending.
     *
     * @param prefs  SharedPreferences for the app
     * @param db     DatabaseHelper for the app
     * @return the restored Item if it is an ARCHIVE reader session, otherwise null
     */
    public static Item restoreSessionItem(SharedPreferences prefs, DatabaseHelper db) {
        // -1 means no session is pending.
        final int sessionId = prefs.getInt("LAST_SESSION_ARTICLE", -1);
        // The key is cleared before the lookup, so a stored session is restored at most once even
        // if the read below fails.
        prefs.edit().putInt("LAST_SESSION_ARTICLE", -1).apply();
        if (sessionId == -1) return null;

        Cursor sessionCursor = db.readDatabase.query(
                "cache",
                DatabaseHelper.CACHE_COLUMNS,
                "jid = ?",
                new String[]{String.valueOf(sessionId)},
                null, null, null);
        boolean isFirst = sessionCursor.moveToFirst();
        Item item = new Item();
        if (isFirst) {
            item.id        = sessionCursor.getInt(0);
            item.sourceId  = sessionCursor.getInt(1);
            item.title     = sessionCursor.getString(2);
            item.type      = ListType.fromValue(sessionCursor.getString(3));
            item.date      = sessionCursor.getLong(4);
            item.rank      = sessionCursor.getInt(5);
            item.summary   = sessionCursor.getString(6);
            item.parentId  = sessionCursor.getInt(7);
            item.author    = sessionCursor.getString(8);
            item.position  = sessionCursor.getInt(9);
            item.link      = sessionCursor.getString(10);
            item.timestamp = sessionCursor.getLong(11);
            item.column    = sessionCursor.getString(12);
            item.layout    = sessionCursor.getString(13);
            item.count     = sessionCursor.getInt(14);
            item.flags     = sessionCursor.getInt(15);
            item.read      = sessionCursor.getInt(16) == 1;
            item.score     = sessionCursor.getInt(17);
            item.searchKey = sessionCursor.getString(18);
        }
        sessionCursor.close();
        // Rows of any other type, or a jid with no row, give null; a missing row leaves type
        // unset, so it is never ARCHIVE.
        return (item.type == ListType.ARCHIVE) ? item : null;
    }
}
