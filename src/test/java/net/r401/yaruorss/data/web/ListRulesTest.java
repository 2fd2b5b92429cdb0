/*
 * Checks how JIConverter turns the feed's JSON stems, leaves and date strings into Base and Item
 * values. It also checks how JsonQuery records each HTTP outcome in base.order, and how
 * DataManager filters and pages lists. Tests that need a server start a FeedServer on a free port
 * and point the feed.url property at it. tearDown stops the server, clears the property, and
 * closes and nulls the DatabaseHelper singleton, so the next test never reuses this test's helper.
 * The filtering and paging tests write the preferences and rows they depend on themselves.
 */
package net.r401.yaruorss.data.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import feedserver.FeedServer;

import net.r401.yaruorss.data.DataManager;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conversion, paging, filter and error rules the list jobs (issue #4) rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FeedServer feed;

    @After
    public void tearDown() {
        // feed is null in tests that never start a server, and in the one test that stops its
        // server and nulls the field, so the check avoids stopping twice or calling stop on null.
        if (feed != null) feed.stop();
        System.clearProperty("feed.url");
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
    }

    private static JsonEntry.Stem stem(String name, String type, Integer page, Integer pages) {
        // Uses id 7 with the given name, type, page and pages. Every other part is null, so the
        // tests see the converter's defaults for missing fields.
        return new JsonEntry.Stem(7, name, null, type, null, null, null, null, null, null, page, pages);
    }

    @Test
    public void stemAndLeafDefaultsPagingAndTypeRemapping() {
        // The asked Base supplies the page, query, layout and column. The stem has no type, is
        // page 3 of 5, and has a name that the converter swaps for a fixed title. The expected
        // results are: the title replaced, the missing type read as ARCHIVES, the missing date as
        // 0, count 3 from page, version 5 from pages, parentId 0 and link "". Layout, column and
        // query are copied from the asked Base.
        Base asked = new Base(ListType.CATEGORY);
        asked.count = 3;
        asked.query = "q";
        asked.layout = "a";
        asked.column = "col1";
        Base base = JIConverter.stemToBase(stem("作品一覧", null, 3, 5), asked);
        assertEquals("更新情報", base.title);
        assertEquals(ListType.ARCHIVES, base.type);
        assertEquals(Long.valueOf(0), base.date);
        assertEquals(Integer.valueOf(3), base.count);
        assertEquals(Integer.valueOf(5), base.version);
        assertEquals("a", base.layout);
        assertEquals("col1", base.column);
        assertEquals("q", base.query);
        assertEquals(Integer.valueOf(0), base.parentId);
        assertEquals("", base.link);

        // Without page or pages, both become 1 rather than keeping the asked count of 3, and any
        // other name is kept as the title.
        Base noPage = JIConverter.stemToBase(stem("x", "archives", null, null), asked);
        assertEquals(Integer.valueOf(1), noPage.count);
        assertEquals(Integer.valueOf(1), noPage.version);
        assertEquals("x", noPage.title);

        // Type strings of single-entry answers map back to the plain type: author_archive to
        // author, site_category to site, category_archive to category and tag_category to tag,
        // while sites passes through unchanged. These are the types FeedServer puts on its by-id
        // answers.
        String[][] remapped = {{"author_archive", "author"}, {"site_category", "site"}, {"category_archive", "category"},
                {"tag_category", "tag"}, {"sites", "sites"}};
        for (String[] r : remapped) {
            assertEquals(r[0], r[1], JIConverter.stemToBase(stem("x", r[0], null, null), asked).type.value);
        }

        // The positional Leaf arguments leave id, name and date null, which gives sourceId 0,
        // title "" and date 0, and the type falls back to ARCHIVES. The values 2, "site", 3,
        // "cat", 4, "◆trip" and "u" land in parentId, author, rank, summary, position, link and
        // content. A null list gives an empty list, not null.
        Item item = JIConverter.leavesToItems(new java.util.ArrayList<>(Collections.singletonList(
                new JsonEntry.Leaf(null, null, null, null, 2, "site", 3, "cat", 4, "◆trip", "div", "u", null, null)))).get(0);
        assertEquals(Integer.valueOf(0), item.sourceId);
        assertEquals("", item.title);
        assertEquals(ListType.ARCHIVES, item.type);
        assertEquals(Long.valueOf(0), item.date);
        assertEquals(Integer.valueOf(2), item.parentId);
        assertEquals("site", item.author);
        assertEquals(Integer.valueOf(3), item.rank);
        assertEquals("cat", item.summary);
        assertEquals(Integer.valueOf(4), item.position);
        assertEquals("◆trip", item.link);
        assertEquals("u", item.content);
        assertEquals("", item.searchKey);
        assertTrue(JIConverter.leavesToItems(null).isEmpty());
    }

    @Test
    public void datesAreReadAsTokyoTimeUnlessMarkedUtcAndUnreadableOnesGiveNow() {
        long expected = 1704106800000L; // 2024-01-01 20:00:00 +09:00
        assertEquals(Long.valueOf(expected), JIConverter.parseDateToMillis("2024-01-01 20:00:00"));
        // an ISO date marked Z is UTC: 20:00 UTC is nine hours after 20:00 in Tokyo
        assertEquals(Long.valueOf(expected + 9 * 3600_000L), JIConverter.parseDateToMillis("2024-01-01T20:00:00Z"));
        // Empty text and text that isn't a date both give the time of the call, so neither result
        // can be earlier than before.
        long before = System.currentTimeMillis();
        assertTrue(JIConverter.parseDateToMillis("") >= before);
        assertTrue(JIConverter.parseDateToMillis("yesterday") >= before);
    }

    @Test
    public void theAnswerCodeReachesTheListBase() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() carries that port into feed.url.
        // With the default data, the sites list is expected to come back with order 0 and three
        // rows.
        feed = FeedServer.start(0);
        System.setProperty("feed.url", feed.baseUrl());
        JsonQuery query = new JsonQuery(context, true);
        ItemList ok = query.get(new Base(ListType.SITES));
        assertEquals(Integer.valueOf(0), ok.base.order);
        assertEquals(3, ok.items.size());

        // FeedServer answers 404 for an author id it doesn't have, and JsonQuery is expected to
        // keep that code in order and return no items.
        Base unknown = new Base(ListType.AUTHOR);
        unknown.sourceId = 999;
        ItemList missing = query.get(unknown);
        assertEquals(Integer.valueOf(404), missing.base.order);
        assertTrue(missing.items.isEmpty());

        // In this data, archive 1 names category 9 while the category list is empty. Building its
        // row therefore looks up a missing category and throws a RuntimeException, which
        // FeedServer answers with 500.
        feed.stop();
        Path broken = Files.createTempFile("feed", ".json");
        Files.write(broken, ("{\"sites\":[],\"authors\":[],\"tags\":[],\"categories\":[],\"ranking\":[],\"ranking_anka\":[],"
                + "\"archives\":[{\"id\":1,\"name\":\"x\",\"date\":\"2024-01-01 00:00:00\",\"category\":9}]}").getBytes(StandardCharsets.UTF_8));
        feed = FeedServer.start(0, broken);
        System.setProperty("feed.url", feed.baseUrl());
        assertEquals(Integer.valueOf(500), query.get(new Base(ListType.ARCHIVES)).base.order);

        // With the server stopped, the request can't connect, so order becomes -1 and the Base
        // keeps its own title. feed is then nulled so tearDown doesn't stop the server again.
        feed.stop();
        Base down = new Base(ListType.TAGS, "tags");
        ItemList failed = query.get(down);
        assertEquals(Integer.valueOf(-1), failed.base.order);
        assertEquals("tags", failed.base.title);
        feed = null;
    }

    @Test
    public void blockedSitesAuthorsAndCategoriesAreLeftOutAndCounted() throws Exception {
        feed = FeedServer.start(0);
        System.setProperty("feed.url", feed.baseUrl());
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // The preferences block site 3, and the rows written straight into the author and category
        // tables block author 2 and category 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sp_safe_filter", "0")
                .putStringSet("site_filter", Collections.singleton("3")).commit();
        db.writeDatabase.execSQL("INSERT INTO author(id, name) VALUES(?, ?)", new Object[] {2, "a"});
        db.writeDatabase.execSQL("INSERT INTO category(id, name) VALUES(?, ?)", new Object[] {1, "c"});

        // categories (site, author): 1 (1, 1), 2 (1, 2), 3 (2, 3), 4 (3, 1), 6 (3, 2); 5 is r18
        ItemList categories = new DataManager(context).loadList(new Base(ListType.CATEGORIES));
        // Only category 3 gets through: 1 is blocked by its id, 2 and 6 by author 2, 4 and 6 by
        // site 3, and 5 is r18. size counts the four rows the blocks left out (1, 2, 4, 6).
        assertEquals(1, categories.items.size());
        assertEquals(Integer.valueOf(3), categories.items.get(0).sourceId);
        assertEquals(4, categories.size);
        // The expected rank of 3 for every remaining archive ties each one to category 3, the only
        // category left.
        for (Item archive : new DataManager(context).loadList(new Base(ListType.ARCHIVES)).items) {
            assertEquals(Integer.valueOf(3), archive.rank);
        }
        // other lists' own ids are not category ids
        assertEquals(2, new DataManager(context).loadList(new Base(ListType.SITES)).items.size());
        assertEquals(2, new DataManager(context).loadList(new Base(ListType.AUTHORS)).items.size());
        assertEquals(4, new DataManager(context).loadList(new Base(ListType.TAGS)).items.size());
    }

    @Test
    public void localListsPageSixtyRowsWithoutRepeating() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // 61 rows is one more than a page of 60. The zero-padded titles make text order match
        // number order (t09 before t10), so an ascending title sort, which col1 with layout a is
        // expected to give, leaves t61 alone on page 2. flags 1 is what places the rows in the
        // MARK1 list queried below.
        for (int i = 1; i <= 61; i++) {
            Item item = new Item(ListType.ARCHIVE);
            item.sourceId = i;
            item.title = String.format("t%02d", i);
            item.searchKey = "key";
            item.flags = 1;
            db.saveItem(item, true);
        }
        Base base = new Base(ListType.MARK1);
        base.column = "col1";
        base.layout = "a";
        ItemList first = new DataManager(context).loadList(base);
        assertEquals(60, first.items.size());
        // version holds the page count: 61 rows at 60 a page need 2 pages.
        assertEquals(Integer.valueOf(2), first.base.version);
        Base next = base.copy();
        // count is the page number, so the copy with count 2 asks for page 2.
        next.count = 2;
        ItemList second = new DataManager(context).loadList(next);
        assertEquals(1, second.items.size());
        assertEquals("t61", second.items.get(0).title);
        // a search matching the search column alone counts those rows in the page total too
        Base search = base.copy();
        search.query = "key";
        assertEquals(Integer.valueOf(2), new DataManager(context).loadList(search).base.version);
    }
}
