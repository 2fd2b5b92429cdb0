/*
 * Writes marked rows and read archive rows of the cache table into one JSON document, and restores
 * them from such a document. exportBackup runs two queries on the helper's read database, rows
 * with a nonzero mark and archive rows with a nonzero read, turns each cursor row into an Item,
 * then writes each Item as an object under "mark" or "history" and sends the UTF-8 text to the
 * given stream. importBackup reads the whole stream, parses the same keys back into Items and
 * stores each through DatabaseHelper.saveItem. The JSON keys differ from the Item field names, so
 * both methods must keep the same key-to-field pairing. Both print the stack trace and return
 * false on failure.
 */
package net.r401.yaruorss.mark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupV3 {
	/**
	 * Only used to get the DatabaseHelper instance.
	 */
	public final Context context;

	public BackupV3(MainActivity activity) {
		context = activity;
	}

	/**
	 * Returns true only when building the JSON and the single write both succeed; the stream is
	 * not closed here, so the caller keeps it.
	 */
	public boolean exportBackup(OutputStream os) {
		DatabaseHelper dh = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dh.readDatabase;

		// No placeholders appear in the clause, so the argument array is empty.
		String where = " mark != 0 ";
		String[] whereArgs = {};
		String orderBy = null;
		String groupBy = null;
		String limit = null;

		String table = "cache";
		String columns[] = DatabaseHelper.CACHE_COLUMNS;

		Cursor cursor = db.query(table, columns, where, whereArgs, groupBy, null, orderBy, limit);

		ItemList itemList = new ItemList();
		itemList.base = new Base();
		
		if (cursor.moveToFirst()) {
			do {
				// Indexes 0 to 18 follow the order of DatabaseHelper.CACHE_COLUMNS; reordering
				// that array shifts every field read in both loops.
				Item item = new Item();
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
				// Only a stored 1 counts as read, so a 0 or a 2 both become false.
				item.read = (cursor.getInt(16) == 1);
				item.score = cursor.getInt(17);
				item.searchKey = cursor.getString(18);

				itemList.items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close(); 
		
		itemList.base.version = 1;

		// A row that is marked and also a read archive matches both queries, so it appears in both
		// arrays.
		String where2 = " read != 0 AND type = 'archive' ";
		String[] whereArgs2 = {};
		String orderBy2 = null;
		String groupBy2 = null;
		String limit2 = null;

		String table2 = "cache";
		String columns2[] = DatabaseHelper.CACHE_COLUMNS;

		Cursor cursor2 = db.query(table2, columns2, where2, whereArgs2, groupBy2, null, orderBy2, limit2);

		ItemList itemList2 = new ItemList();
		itemList2.base = new Base();
		
		if (cursor2.moveToFirst()) {
			do {
				Item item = new Item();
				item.id = cursor2.getInt(0);
				item.sourceId = cursor2.getInt(1);
				item.title = cursor2.getString(2);
				item.type = ListType.fromValue(cursor2.getString(3));
				item.date = cursor2.getLong(4);
				item.rank = cursor2.getInt(5);
				item.summary = cursor2.getString(6);
				item.parentId = cursor2.getInt(7);
				item.author = cursor2.getString(8);
				item.position = cursor2.getInt(9);
				item.link = cursor2.getString(10);
				item.timestamp = cursor2.getLong(11);
				item.column = cursor2.getString(12);
				item.layout = cursor2.getString(13);
				item.count = cursor2.getInt(14);
				item.flags = cursor2.getInt(15);
				item.read = (cursor2.getInt(16) == 1);
				item.score = cursor2.getInt(17);
				item.searchKey = cursor2.getString(18);

				itemList2.items.add(item);
			} while (cursor2.moveToNext());
		}
		cursor2.close(); 

		itemList2.base.version = 1;
		
		// The result has the shape {"mark": [...], "history": [...]}, and every object in either
		// array carries the same 19 keys.
		JSONObject obj = new JSONObject();
		JSONArray markArray = new JSONArray();
		JSONArray histArray = new JSONArray();
											
		try {
			for (Item item : itemList.items) {
				JSONObject markObj = new JSONObject();
				markObj.put("jid", item.id);
				markObj.put("id", item.sourceId);
				markObj.put("name", item.title);
				markObj.put("date", item.date);
				// type is written as its string value, which importBackup turns back through
				// ListType.fromValue.
				markObj.put("type", item.type.value);
				markObj.put("cid", item.rank);
				markObj.put("cname", item.summary);
				markObj.put("sid", item.parentId);
				markObj.put("sname", item.author);
				markObj.put("aid", item.position);
				markObj.put("aname", item.link);
				markObj.put("access_date", item.timestamp);
				markObj.put("asort", item.column);
				markObj.put("aorder", item.layout);
				markObj.put("page", item.count);
				markObj.put("mark", item.flags);
				// read goes out as a JSON boolean, matching the getBoolean call on import.
				markObj.put("read", item.read);
				markObj.put("line", item.score);
				markObj.put("search", item.searchKey);
				markArray.put(markObj);
			}
			obj.put("mark", markArray);
												 							
			for (Item item : itemList2.items) {
				JSONObject histObj = new JSONObject();
				histObj.put("jid", item.id);
				histObj.put("id", item.sourceId);
				histObj.put("name", item.title);
				histObj.put("date", item.date);
				histObj.put("type", item.type.value);
				histObj.put("cid", item.rank);
				histObj.put("cname", item.summary);
				histObj.put("sid", item.parentId);
				histObj.put("sname", item.author);
				histObj.put("aid", item.position);
				histObj.put("aname", item.link);
				histObj.put("access_date", item.timestamp);
				histObj.put("asort", item.column);
				histObj.put("aorder", item.layout);
				histObj.put("page", item.count);
				histObj.put("mark", item.flags);
				histObj.put("read", item.read);
				histObj.put("line", item.score);
				histObj.put("search", item.searchKey);
				histArray.put(histObj);
			}
			obj.put("history", histArray);
									
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// The whole document is written in one call as UTF-8 bytes.
			os.write(obj.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each item is stored as soon as it is parsed, so a failure part way through returns false
	 * while the items already stored stay stored.
	 */
	public boolean importBackup(InputStream is) {
		DatabaseHelper dh = DatabaseHelper.getInstance(context);

		try {					
			// Reads until the end of the stream, which may deliver the file in several chunks.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int len = is.read(buf); len != -1; len = is.read(buf)) bytes.write(buf, 0, len);
			is.close();

			String json = new String(bytes.toByteArray());
			JSONObject jsonObj = new JSONObject(json);

			// getJSONArray throws when a key is missing: without "mark" nothing is stored, and
			// without "history" the marks are stored but the result is still false.
			JSONArray markArray = jsonObj.getJSONArray("mark");
			for (int i = 0; i < markArray.length(); i++) {
				JSONObject markObj = markArray.getJSONObject(i);
				Item item = new Item();
				// Each getter throws JSONException on a missing key or a value of the wrong type,
				// which ends the whole import.
				item.id = markObj.getInt("jid");
				item.sourceId = markObj.getInt("id");
				item.title = markObj.getString("name");
				item.date = markObj.getLong("date");
				item.type = ListType.fromValue(markObj.getString("type"));
				item.rank = markObj.getInt("cid");
				item.summary = markObj.getString("cname");
				item.parentId = markObj.getInt("sid");
				item.author = markObj.getString("sname");
				item.position = markObj.getInt("aid");
				item.link = markObj.getString("aname");
				item.timestamp = markObj.getLong("access_date");
				item.column = markObj.getString("asort");
				item.layout = markObj.getString("aorder");
				item.count = markObj.getInt("page");
				item.flags = markObj.getInt("mark");
				item.read = markObj.getBoolean("read");
				item.score = markObj.getInt("line");
				item.searchKey = markObj.getString("search");
				
				// The item goes to saveItem immediately, not at the end, which is why a later
				// failure does not undo it.
				dh.saveItem(item, Boolean.TRUE);
			}

			JSONArray histArray = jsonObj.getJSONArray("history");
			for (int i = 0; i < histArray.length(); i++) {
				JSONObject histObj = histArray.getJSONObject(i);
				Item item = new Item();
				item.id = histObj.getInt("jid");
				item.sourceId = histObj.getInt("id");
				item.title = histObj.getString("name");
				item.date = histObj.getLong("date");
				item.type = ListType.fromValue(histObj.getString("type"));
				item.rank = histObj.getInt("cid");
				item.summary = histObj.getString("cname");
				item.parentId = histObj.getInt("sid");
				item.author = histObj.getString("sname");
				item.position = histObj.getInt("aid");
				item.link = histObj.getString("aname");
				item.timestamp = histObj.getLong("access_date");
				item.column = histObj.getString("asort");
				item.layout = histObj.getString("aorder");
				item.count = histObj.getInt("page");
				item.flags = histObj.getInt("mark");
				item.read = histObj.getBoolean("read");
				item.score = histObj.getInt("line");
				item.searchKey = histObj.getString("search");
				
				// History items take the same saveItem call as marks; which array they came from
				// is not passed on, only their own fields.
				dh.saveItem(item, Boolean.TRUE);
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

}
