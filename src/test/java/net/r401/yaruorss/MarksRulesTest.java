/*
 * Tests MaskMark's mark bits and icons, DatabaseHelper's toggling, pruning and access recording,
 * and SessionManager's restore directly, without driving the screens. Each test works on the
 * DatabaseHelper singleton. stored() writes a row with a chosen access time, read state and mark
 * mask, while flagged() builds an unsaved item that carries only a mask.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.SessionManager;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules marks and read history rest on: mark bits and icons, DatabaseHelper's rows, SessionManager. */
@RunWith(RobolectricTestRunner.class)
public class MarksRulesTest extends AppTestBase {
    /**
     * Ordered by bit: MARKS[i] uses bit 1 << i and the star icon numbered i + 1.
     */
    private static final ListType[] MARKS = {ListType.MARK1, ListType.MARK2, ListType.MARK3, ListType.MARK4, ListType.MARK5, ListType.MARK6};
    /**
     * Forty days before class load, well past the one-day cutoff used in the pruning test.
     */
    private static final long OLD = System.currentTimeMillis() - 40 * 86_400_000L;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = DatabaseHelper.getInstance(context);
    }

    private Item stored(ListType type, int sourceId, long accessed, boolean read, int flags) {
        Item item = new Item(type);
        item.sourceId = sourceId;
        item.title = "row" + sourceId;
        item.timestamp = accessed;
        item.read = read;
        item.flags = flags;
        db.saveItem(item, true);
        return item;
    }

    private static Item flagged(int flags) {
        Item item = new Item();
        item.flags = flags;
        return item;
    }

    @Test
    public void markBitsIconsAndTheMarkAStarToggles() {
        int[] stars = {R.drawable.ic_star1_36dp, R.drawable.ic_star2_36dp, R.drawable.ic_star3_36dp,
                R.drawable.ic_star4_36dp, R.drawable.ic_star5_36dp, R.drawable.ic_star6_36dp};
        for (int i = 0; i < MARKS.length; i++) {
            assertTrue(MaskMark.isMarkType(MARKS[i]));
            assertEquals(1 << i, MaskMark.getMarkBit(MARKS[i]));
            assertEquals(stars[i], MaskMark.getMarkIconForMask(ListType.ARCHIVES, 1 << i));
            // Even with all six bits set (63), a mark list shows its own star.
            assertEquals(stars[i], MaskMark.getMarkIcon(MARKS[i], 63));
        }
        assertFalse(MaskMark.isMarkType(ListType.RECENT));
        // A type that is not a mark list still maps to bit 1, the same bit as MARK1.
        assertEquals(1, MaskMark.getMarkBit(ListType.SITE));
        assertEquals(R.drawable.ic_star0_36dp, MaskMark.getMarkIconForMask(ListType.MARK2, 0));
        // Mask 6 holds two marks (MARK2 and MARK3), which gives the combined star7 icon.
        assertEquals(R.drawable.ic_star7_36dp, MaskMark.getMarkIconForMask(ListType.MARK2, 6));
        // In the MARK3 list, a row whose mask lacks bit value 4 gets the rstar3 icon instead of
        // star3.
        assertEquals(R.drawable.ic_rstar3_36dp, MaskMark.getMarkIcon(ListType.MARK3, 1));
        assertEquals(R.drawable.ic_star4_24dp, MaskMark.getStarIcon24(ListType.MARK4));
        assertEquals("mark & 4 != 0", MaskMark.describeMask(ListType.MARK3));

        // a mark list toggles its own mark; elsewhere the one mark a row holds, else the first
        assertEquals(ListType.MARK5, MaskMark.resolveMarkType(new Base(ListType.MARK5), flagged(1)));
        assertEquals(ListType.MARK4, MaskMark.resolveMarkType(new Base(ListType.SITES), flagged(8)));
        // Mask 12 is 8 | 4, which is two marks, so the first mark is chosen.
        assertEquals(ListType.MARK1, MaskMark.resolveMarkType(new Base(ListType.SITES), flagged(12)));
    }

    @Test
    public void toggleMarkFlipsOneBitOfTheStoredRowAndSavesNewRows() {
        Item item = new Item(ListType.SITE);
        item.sourceId = 5;
        // Each call returns the new mask: 0 to 1, then | 4 gives 5, then clearing MARK1 gives 4.
        assertEquals(1, db.toggleMark(item, ListType.MARK1));
        assertEquals(5, db.toggleMark(item, ListType.MARK3));
        assertEquals(4, db.toggleMark(item, ListType.MARK1));
        // ARCHIVES is not a mark list and toggles bit 1 as MARK1 does, so 4 becomes 5.
        assertEquals(5, db.toggleMark(item, ListType.ARCHIVES));
        item.title = "renamed";
        // MARK6 adds 32 (5 + 32 = 37), and the toggle also stores the item's new title.
        assertEquals(37, db.toggleMark(item, ListType.MARK6));
        assertEquals("renamed", db.findItem(item).title);

        assertEquals(1, db.listItems(ListType.MARK3).items.size());
        assertEquals(0, db.listItems(ListType.MARK2).items.size());
        // The one stored row has mark 3 set and mark 2 clear, and ListType.NULL lists it as well.
        assertEquals(1, db.listItems(ListType.NULL).items.size());
    }

    @Test
    public void historyPruningDropsOldUnmarkedRowsAndClearsOldReadStates() {
        long cutoff = System.currentTimeMillis() - 86_400_000L;
        Item oldRead = stored(ListType.ARCHIVE, 1, OLD, true, 0);
        Item oldMarked = stored(ListType.CATEGORY, 2, OLD, true, 2);
        Item recent = stored(ListType.ARCHIVE, 3, System.currentTimeMillis(), true, 0);

        // Removes rows accessed before the cutoff unless they carry a mark.
        db.deleteAccessedRead(cutoff);
        assertEquals(0, (int) db.findItem(oldRead).id);
        assertTrue(db.findItem(oldMarked).id > 0);
        assertTrue(db.findItem(recent).id > 0);

        // Clears read only on rows accessed before the cutoff, so the recent row stays read.
        db.deleteReadState(cutoff);
        assertFalse(db.findItem(oldMarked).read);
        assertTrue(db.findItem(recent).read);
    }

    @Test
    public void recordAccessStampsReadAndTimeAndKeepsTheStoredRow() {
        Item article = stored(ListType.ARCHIVE, 7, OLD, false, 0);
        int jid = db.findItemId(article);
        article.title = "changed";
        article.read = true;
        // recordAccess returns the existing row id and keeps the stored title, updating only the
        // read state and the access time.
        assertEquals(jid, db.recordAccess(article));
        Item row = db.findItem(article);
        assertEquals("row7", row.title);
        assertTrue(row.read);
        assertTrue(row.timestamp > OLD);
        // An item that was never saved is not found: findItem gives back id 0.
        assertEquals(0, (int) db.findItem(new Item(ListType.AUTHOR)).id);

        // a series' history covers every archive of it
        Item part = stored(ListType.ARCHIVE, 8, OLD, true, 0);
        part.rank = 40;
        db.saveItem(part, true);
        Item series = new Item(ListType.CATEGORY);
        series.sourceId = 40;
        // Recording access to series 40 clears the read state of its archive (rank 40), while an
        // archive outside it keeps its own.
        db.recordAccessWithCategory(series);
        assertFalse(db.findItem(part).read);
        assertTrue(db.findItem(article).read);
    }

    @Test
    public void sessionRestoreGivesTheOpenArticleOnlyOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertNull(SessionManager.restoreSessionItem(prefs, db));

        Item article = stored(ListType.ARCHIVE, 11, OLD, true, 0);
        prefs.edit().putInt("LAST_SESSION_ARTICLE", db.findItemId(article)).commit();
        assertEquals(11, (int) SessionManager.restoreSessionItem(prefs, db).sourceId);
        // The stored id is used once, so a second restore returns null.
        assertNull(SessionManager.restoreSessionItem(prefs, db));

        Item list = stored(ListType.SITE, 12, OLD, true, 0);
        prefs.edit().putInt("LAST_SESSION_ARTICLE", db.findItemId(list)).commit();
        // Only an article is restored; a list row or an unknown id gives null.
        assertNull(SessionManager.restoreSessionItem(prefs, db));
        prefs.edit().putInt("LAST_SESSION_ARTICLE", 9999).commit();
        assertNull(SessionManager.restoreSessionItem(prefs, db));
    }

    @Test
    public void exitPruningKeepsHistoryAndCacheWhenSettingsSayMinusOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sp_delete_history", "-1").putString("sp_delete_cache", "-1").commit();
        MainActivity activity = startMain();
        Item old = stored(ListType.ARCHIVE, 21, OLD, true, 0);
        File page = new File(new File(activity.getFilesDir(), "ua_cache"), "old");
        page.getParentFile().mkdirs();
        assertTrue(page.createNewFile() && page.setLastModified(OLD));

        // With -1 for both settings, the read row and the backdated cache file are left in place.
        activity.deleteOldHistory();
        assertTrue(db.findItem(old).read);
        assertTrue(page.exists());
    }
}
