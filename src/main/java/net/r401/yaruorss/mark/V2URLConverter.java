/*
 * Turns a bookmark string, either a bare number or a URL with query parameters, into an Item.
 * parseUrl pulls out, in turn, a numeric id, a list type, a page number and a search word, then
 * moves or clears the id according to the type. tagColorToMarkType maps a tag colour name to a
 * mark list type.
 */
package net.r401.yaruorss.mark;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;

class V2URLConverter {
	public static Item parseUrl(String urlString) {		
		Item item = new Item();
		
		int id = 0;
		// An all-digit string is the id itself; otherwise the first cid= value is used, and with
		// neither the id stays 0. E.g. "123" gives 123 and "?cmd=site&cid=45" gives 45. A digit
		// run too large for an int makes parseInt throw NumberFormatException, which this method
		// does not catch.
		Matcher matcher = Pattern.compile("^(\\d+)$").matcher(urlString);
		
		if (! matcher.matches()) {
			matcher = Pattern.compile("cid=(\\d+)").matcher(urlString);
			if (matcher.find()) {
				String buf = matcher.group(1);
				if (buf != null) {
					id = Integer.parseInt(buf);
				}
			}
		} else {
			String buf = matcher.group(1);
			id = Integer.parseInt(buf);
		}
		item.sourceId = id;

		ListType type = ListType.NULL;
		ListType sites = ListType.SITES;
		ListType tags = ListType.TAGS;
		ListType categories = ListType.CATEGORIES;
		ListType archive = ListType.ARCHIVE;
		ListType authors = ListType.AUTHORS;
		ListType archives = ListType.ARCHIVES;

		// Strings containing ranking.xml keep type NULL.
		if (urlString != null && ! urlString.contains("ranking.xml")) {
			matcher = Pattern.compile("^(\\d+)$").matcher(urlString); // article ID
			if (matcher.matches()) {
				type = archive;
			} else {
				// cmd takes the text up to the next '&'. Without a cmd parameter type stays NULL;
				// "search", "newly_article" and any unknown value all give ARCHIVES.
				matcher = Pattern.compile("[\\?&]cmd=([^&]*+)").matcher(urlString);
				if (matcher.find()) {
					String cmd = matcher.group(1);

					if (cmd != null) {
						switch (cmd) {
							case "site":
								type = ListType.SITE;
								break;
							case "sites":
								type = sites;
								break;
							case "tag":
								type = ListType.TAG;
								break;
							case "tags":
								type = tags;
								break;
							case "cat": // category
								type = ListType.CATEGORY;
								break;
							case "newly_category":
								type = categories;
								break;
							case "author":
								type = ListType.AUTHOR;
								break;
							case "newly_article":
								type = archives;
								break;
							case "authors":
								type = authors;
								break;
							case "search":
								type = archives;
								break;
							default:
								type = archives;
								break;
						}
					}
				}
			}
		}
		item.type = type;
		
		int count = 1;
		// The page comes from pg= and defaults to 1, e.g. "&pg=3" gives count 3.
		matcher = Pattern.compile("pg=(\\d+)").matcher(urlString);
		if (matcher.find()) {
			String buf = matcher.group(1);
			if (buf != null) {
				count = Integer.parseInt(buf);
			}
		}
		item.count = count;

		String searchKey = "";
		// The word value is percent-decoded as UTF-8, so "word=a%20b" gives "a b"; with no word
		// parameter the key stays "".
		matcher = Pattern.compile("[\\?&]word=([^&]*+)").matcher(urlString);
		if (matcher.find()) {
			try {
				searchKey = URLDecoder.decode(matcher.group(1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		item.searchKey = searchKey;
		
		item.flags = 1;
		// The list types name no single source, so any id taken from cid is cleared to 0.
		if (item.type == sites || item.type == tags ||
				item.type == categories || item.type == archives || item.type == authors) {
			item.sourceId = 0;
		}

		// Single-entity types copy the id into the field their type uses: SITE into parentId,
		// AUTHOR into position, CATEGORY into rank; other types leave those fields alone.
		switch (item.type) {
			case SITE:
				item.parentId = item.sourceId;
				break;
			case AUTHOR:
				item.position = item.sourceId;
				break;
			case CATEGORY:
				item.rank = item.sourceId;
				break;
		}
		
		return item;
	}
	
	/**
	 * Any name not among the five cases falls back to MARK2, the same result as APP_TAG_BLUE.
	 */
	public static ListType tagColorToMarkType(String name) {
		switch (name) {
			case "APP_TAG_RED":    return ListType.MARK6;
			case "APP_TAG_BLUE":   return ListType.MARK2;
			case "APP_TAG_ORANGE": return ListType.MARK5;
			case "APP_TAG_PURPLE": return ListType.MARK3;
			case "APP_TAG_GREEN":  return ListType.MARK4;
		}

		return ListType.MARK2;
	}
}
