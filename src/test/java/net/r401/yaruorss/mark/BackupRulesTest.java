/*
 * Builds cached items, exports them with BackupV3, empties the cache and imports the export back,
 * then compares every field. It also checks that damaged v3 and v2 inputs are rejected. It feeds
 * V2URLConverter old feed URLs and tag colour names and checks the item or mark list each one
 * gives. archive() derives its dates and rank from the id, so items can't be confused with each
 * other after the round trip.
 */
package net.r401.yaruorss.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.r401.yaruorss.AppTestBase;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/** Rules the backup jobs rest on: the v3 round trip and its required keys, the v2 file, old URL forms, tag colours. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest extends AppTestBase {

    /**
     * Dates and rank are offset by the id, parentId, position and score are fixed values that must
     * also survive, and mark goes into flags.
     */
    private static Item archive(int id, String name, int mark, boolean read) {
        Item item = new Item(ListType.ARCHIVE);
        item.sourceId = id;
        item.title = name;
        item.date = 1600000000000L + id;
        item.timestamp = 1650000000000L + id;
        item.rank = 40 + id;
        item.parentId = 3;
        item.position = 8;
        item.score = 55;
        item.flags = mark;
        item.read = read;
        return item;
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void v3RoundTripKeepsEveryFieldAndAMissingKeyOrUnreadableFileFails() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.saveItem(archive(1, "Marked and read", 4, true), true);
        db.saveItem(archive(2, "Read only", 0, true), true);
        // An item built from an old query form and given a title, so the import must also bring
        // back an entry that isn't an archive.
        Item site = V2URLConverter.parseUrl("?cmd=site&cid=5");
        site.title = "A site";
        db.saveItem(site, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The export is expected to list two entries under mark and two under history.
        assertTrue(new BackupV3(activity).exportBackup(out));
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        assertEquals(2, json.getJSONArray("mark").length());
        assertEquals(2, json.getJSONArray("history").length());

        // Emptying the cache table means any row found afterwards came from the import.
        db.writeDatabase.execSQL("DELETE FROM cache");
        // a picked file's stream may hand its bytes over in more than one read
        byte[] bytes = out.toByteArray();
        // The export is split at half its length. For 1001 bytes, that is 500 bytes followed by
        // 501, with the second part taking the remainder.
        assertTrue(new BackupV3(activity).importBackup(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2),
                new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2))));
        // The lookup key has a blank title, no mark and is unread, so the match is expected on
        // type and id alone. The stored values are then compared with a fresh archive(1), field by
        // field.
        Item back = db.findItem(archive(1, "", 0, false));
        Item want = archive(1, "Marked and read", 4, true);
        // Values are compared as strings so that Long and Integer fields can share one loop; the
        // last pair joins flags and read.
        for (String[] pair : new String[][] {{want.title, back.title}, {"" + want.date, "" + back.date},
                {"" + want.timestamp, "" + back.timestamp}, {"" + want.rank, "" + back.rank}, {"" + want.parentId, "" + back.parentId},
                {"" + want.position, "" + back.position}, {"" + want.score, "" + back.score}, {"4 true", back.flags + " " + back.read}}) {
            assertEquals(pair[0], pair[1]);
        }
        // The read-only archive must keep its read state, and the site its title.
        assertTrue(db.findItem(archive(2, "", 0, false)).read);
        assertEquals("A site", db.findItem(site).title);

        JSONObject missing = new JSONObject(out.toString("UTF-8"));
        // Removing "line" from a single history entry must fail the whole import, as must a file
        // without history and text that isn't JSON.
        missing.getJSONArray("history").getJSONObject(0).remove("line");
        assertFalse(new BackupV3(activity).importBackup(stream(missing.toString())));
        assertFalse(new BackupV3(activity).importBackup(stream("{\"mark\": []}")));
        assertFalse(new BackupV3(activity).importBackup(stream("not json")));
        // BackupV2 must reject a top-level object and an array entry that has no url.
        assertFalse(new BackupV2(activity).restore(stream("{\"url\": \"1\"}")));
        assertFalse(new BackupV2(activity).restore(stream("[{\"title\": \"no url\"}]")));
    }

    @Test
    public void oldUrlFormsAndTagColours() {
        // A bare number is taken as an archive id, with page count 1 and flags 1.
        Item archive = V2URLConverter.parseUrl("123");
        assertEquals(ListType.ARCHIVE, archive.type);
        assertEquals(123, archive.sourceId.intValue());
        assertEquals(1, archive.count.intValue());
        assertEquals(1, archive.flags.intValue());

        // cmd=site takes cid as both sourceId and parentId, pg as the page in count, and the
        // URL-decoded word as searchKey.
        Item site = V2URLConverter.parseUrl("http://old.example/rss.php?cmd=site&cid=5&pg=2&word=%E3%82%84%E3%82%8B%E5%A4%AB");
        assertEquals(ListType.SITE, site.type);
        assertEquals(5, site.sourceId.intValue());
        assertEquals(5, site.parentId.intValue());
        assertEquals(2, site.count.intValue());
        assertEquals("やる夫", site.searchKey);

        // cmd=cat puts cid into rank, and cmd=sites ignores cid, leaving sourceId 0. search and
        // unknown commands fall back to ARCHIVES.
        assertEquals(7, V2URLConverter.parseUrl("?cmd=cat&cid=7").rank.intValue());
        Item sites = V2URLConverter.parseUrl("?cmd=sites&cid=5");
        assertEquals(ListType.SITES, sites.type);
        assertEquals(0, sites.sourceId.intValue());
        assertEquals(ListType.ARCHIVES, V2URLConverter.parseUrl("?cmd=search&word=a").type);
        assertEquals(ListType.ARCHIVES, V2URLConverter.parseUrl("?cmd=unknown").type);
        // A ranking.xml path, or a URL with no query, gives NULL even when cmd=site is present.
        assertEquals(ListType.NULL, V2URLConverter.parseUrl("http://old.example/ranking.xml?cmd=site").type);
        assertEquals(ListType.NULL, V2URLConverter.parseUrl("http://old.example/page").type);

        // Blue and pink both map to MARK2; each other colour has its own mark list.
        assertEquals(ListType.MARK6, V2URLConverter.tagColorToMarkType("APP_TAG_RED"));
        assertEquals(ListType.MARK2, V2URLConverter.tagColorToMarkType("APP_TAG_BLUE"));
        assertEquals(ListType.MARK5, V2URLConverter.tagColorToMarkType("APP_TAG_ORANGE"));
        assertEquals(ListType.MARK3, V2URLConverter.tagColorToMarkType("APP_TAG_PURPLE"));
        assertEquals(ListType.MARK4, V2URLConverter.tagColorToMarkType("APP_TAG_GREEN"));
        assertEquals(ListType.MARK2, V2URLConverter.tagColorToMarkType("APP_TAG_PINK"));
    }
}
