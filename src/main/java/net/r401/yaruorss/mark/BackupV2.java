package net.r401.yaruorss.mark;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the old version's favourites file, a UTF-8 JSON array with one object per favourite:
 * [{"url": "123" or "...?cmd=site&cid=5&pg=2&word=...", "title": "...", "tag": "APP_TAG_RED"}, ...].
 * "url" is required; "title" and "tag" may be left out. An entry with a tag goes to that tag's
 * mark, one without to mark 1. Entries are added to the existing marks.
 */
public class BackupV2 {
	public final Context context;

	public BackupV2(MainActivity activity) {
		context = activity;
	}

	public boolean restore(InputStream is) {
		DatabaseHelper dh = DatabaseHelper.getInstance(context);

		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends, so one is added back to keep the text intact.
				sb.append(line).append("\n");
			}
			// Empty or non-array input throws JSONException here, and restore returns false.
			JSONArray favArray = new JSONArray(sb.toString());
			for (int i = 0; i < favArray.length(); i++) {
				// An element that is not an object, or has no "url", throws JSONException and ends
				// the whole import.
				JSONObject favObj = favArray.getJSONObject(i);
				// parseUrl sets type, id, page, search and mark 1.
				Item item = V2URLConverter.parseUrl(favObj.getString("url"));
				item.title = favObj.optString("title", "");
				String tag = favObj.optString("tag", "");
				if (!tag.isEmpty()) {
					// Replaces the flags, so a tagged entry loses mark 1 and keeps only its tag's
					// mark.
					item.flags = MaskMark.getMarkBit(V2URLConverter.tagColorToMarkType(tag));
				}
				dh.saveItem(item, Boolean.TRUE);
			}
		} catch (JSONException | IOException | NumberFormatException e) {
			// Entries saved before the failing one stay saved; false only says the import stopped.
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
