/*
 * Drives MainActivity the way a user would, against the feed started before each test, then reads
 * results back from the database and from freshly built row views. start() launches the activity
 * and idles until IndexFragment has rows. row() asks the adapter for a new view of a position, and
 * open(), menu(), pick(), back() and click() each settle the main looper afterwards, so fragment
 * transactions and database writes are done before any assert. Marks are checked as bits of the
 * stored row's flags, and icons by the drawable resource they were created from.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.time.Duration;

import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.index.ContextMarkMenuFragment;
import net.r401.yaruorss.fragment.index.IndexFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Marks, read history, the row menus, Back and restart, run through MainActivity on the stand-in feed. */
@RunWith(RobolectricTestRunner.class)
public class MarksJobsTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts, so the first list request in start() has data to
        // return.
        startFeed();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private MainActivity start() {
        MainActivity a = startMain();
        // Idles at most 20 times and stops early once IndexFragment exists and holds rows; if rows
        // never arrive, start() still returns and item() later fails with an
        // IndexOutOfBoundsException.
        for (int i = 0; i < 20 && (index(a) == null || index(a).itemList.items.isEmpty()); i++) idle();
        return a;
    }

    private IndexFragment index(MainActivity a) {
        return (IndexFragment) a.getSupportFragmentManager().findFragmentByTag("IndexFragment");
    }

    private Item item(MainActivity a, int pos) {
        return index(a).itemList.items.get(pos);
    }

    private View row(MainActivity a, int pos) {
        // Passing null as convertView builds a new view detached from listView. Clicks on it run
        // the adapter's listeners, but icon changes on it are not the ones on screen, which is why
        // one assertion reads listView.getChildAt(0) instead.
        return index(a).indexAdapter.getView(pos, null, index(a).listView);
    }

    private void open(MainActivity a, int pos) {
        // The position is passed as the row id too, so listeners keyed on either get the same
        // value.
        index(a).listView.performItemClick(row(a, pos), pos, pos);
        idle();
    }

    private View menu(MainActivity a, int pos) {
        row(a, pos).findViewById(R.id.item_more).performClick();
        idle();
        // findFragments refreshes the activity's fragment fields after idle() has run the menu
        // transaction; without it contextMenuFragment may be stale.
        a.findFragments();
        return a.contextMenuFragment.getView();
    }

    private void click(View v) {
        v.performClick();
        idle();
    }

    private void pick(MainActivity a, ListType type) {
        // Selects the spinner entry by the list type's index in toolbarSpinner, so tests do not
        // depend on where that type sits in the spinner.
        a.spinner.setSelection(a.toolbarSpinner.indexOfType(type));
        idle();
    }

    private void back(MainActivity a) {
        // Only an ACTION_DOWN is dispatched; each call counts as one Back press for the activity's
        // history and exit handling.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private int flags(MainActivity a, Item item) {
        // Reads the flags of the stored row, not of the in-memory item, since marking writes to
        // the database.
        return a.databaseHelper.findItem(item).flags;
    }

    private static int icon(ImageView v) {
        // Compares by the resource id the drawable was created from, as recorded by Robolectric's
        // shadow, so assertions can use R.drawable ids directly.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static int tint(View row) {
        // Assumes the row background is a ColorDrawable; any other drawable makes the cast throw.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private String snackbar(MainActivity a) {
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rowStarTogglesTheListsMarkAndTheMarkMenuTogglesNamedMarks() {
        // Mark 3 gets a name and is shown, so the mark menu's third entry carries the text Later.
        prefs().edit().putString("sp_mark_name3", "Later").putBoolean("sp_mark_show3", true).commit();
        MainActivity a = start();
        Item first = item(a, 0);
        ImageView star = row(a, 0).findViewById(R.id.item_mark);
        star.performClick();
        // In the archive list the row star toggles mark 1, bit value 1, so flags go from 0 to 1.
        assertEquals(1, flags(a, first));
        assertEquals(R.drawable.ic_star1_36dp, icon(star));

        // A long press opens ContextMarkMenuFragment for the same row instead of toggling.
        star.performLongClick();
        idle();
        ContextMarkMenuFragment menu = (ContextMarkMenuFragment) a.getSupportFragmentManager().findFragmentByTag("ContextMarkMenuFragment");
        assertEquals("Later", menu.mark3Text.getText().toString());
        click(menu.mark3Image);
        // Mark 3 has value 4, so flags become 1 | 4 = 5 while mark 1 stays set.
        assertEquals(5, flags(a, first));
        assertEquals(R.drawable.ic_star3_36dp, icon(menu.mark3Image));
        // The row on screen, not a new adapter view, switches to the star7 icon shown when a row
        // holds more than one mark.
        assertEquals(R.drawable.ic_star7_36dp, icon(index(a).listView.getChildAt(0).findViewById(R.id.item_mark)));

        // Back first closes the mark menu before the list type is changed.
        back(a);
        pick(a, ListType.MARK3);
        assertEquals(first.sourceId, item(a, 0).sourceId);
        ((ImageView) row(a, 0).findViewById(R.id.item_mark)).performClick();
        assertEquals(1, flags(a, first));
    }

    @Test
    public void toolbarMarkIconMarksTheListShownAndShowsItsState() {
        prefs().edit().putBoolean("sp_mark_show2", true).commit();
        MainActivity a = start();
        pick(a, ListType.SITES);
        // Opening the first site makes the index show that site's list, whose base is converted to
        // an Item to find its stored row.
        open(a, 0);
        Item site = BIConverter.toItem(index(a).itemList.base);
        assertEquals(ListType.SITE, site.type);

        a.markIndexIcon.performClick();
        // The toolbar icon marks the list being shown, not a row, with mark 1, and its 24dp icon
        // follows.
        assertEquals(1, flags(a, site));
        assertEquals(R.drawable.ic_star1_24dp, icon(a.markIndexIcon));

        a.markIndexIcon.performLongClick();
        idle();
        // The long press added ContextMarkMenuFragment; findFragments picks it up before its mark2
        // image is clicked.
        a.findFragments();
        click(a.contextMarkMenuFragment.mark2Image);
        back(a);
        // Mark 2 has value 2, so 1 | 2 = 3, and once the menu is closed the toolbar icon shows the
        // 24dp star7.
        assertEquals(3, flags(a, site));
        assertEquals(R.drawable.ic_star7_24dp, icon(a.markIndexIcon));
    }

    @Test
    public void markListsAndRecentComeFromTheDatabase() {
        MainActivity a = start();
        pick(a, ListType.MARK1);
        // No row carries mark 1 yet, so the message view shows the empty-mark title instead of
        // rows.
        assertEquals(View.VISIBLE, index(a).getView().findViewById(R.id.message_view).getVisibility());
        assertEquals(a.getString(R.string.mess_title_no_item_mark),
                ((TextView) index(a).getView().findViewById(R.id.message_title)).getText().toString());

        pick(a, ListType.ARCHIVES);
        Item older = item(a, 0);
        Item newer = item(a, 1);
        open(a, 0);
        back(a);
        // Opening each archive and going back records an access, so the second one opened has the
        // newer access.
        open(a, 1);
        back(a);
        pick(a, ListType.RECENT);
        // RECENT holds only the two rows opened, newest access first, which reverses their order
        // in the archive list.
        assertEquals(2, index(a).itemList.items.size());
        assertEquals(newer.sourceId, item(a, 0).sourceId);
        assertEquals(older.sourceId, item(a, 1).sourceId);

        // a marked series whose update check found a newer list date shows as new
        pick(a, ListType.CATEGORIES);
        Item series = item(a, 0);
        ((ImageView) row(a, 0).findViewById(R.id.item_mark)).performClick();
        // One hour after now, in milliseconds (3,600,000).
        long found = System.currentTimeMillis() + 3600_000L;
        // updateCache is given the stored row id, which exists because the star click above saved
        // the series with mark 1.
        a.databaseHelper.updateCache(a.databaseHelper.findItemId(series), found);
        pick(a, ListType.MARK1);
        assertEquals(series.sourceId, item(a, 0).sourceId);
        // The MARK1 list shows the date passed to updateCache, and the row gets the listColorNew
        // tint.
        assertEquals(found, (long) item(a, 0).date);
        assertEquals(ContextCompat.getColor(a, R.color.listColorNew), tint(row(a, 0)));
    }

    @Test
    public void rowMenuCopiesOpensSharesReportsAndSearches() {
        MainActivity a = start();
        Item first = item(a, 0);
        click(menu(a, 0).findViewById(R.id.context_menu_copy_title));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(ClipboardManager.class);
        // Copy title puts the item's title in the first clip item and confirms with a snackbar.
        assertEquals(first.title, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.clipboard_copied), snackbar(a));
        click(menu(a, 0).findViewById(R.id.context_menu_copy_url));
        // Copy URL copies the content field, the same value the browser entry opens.
        assertEquals(first.content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(menu(a, 0).findViewById(R.id.context_menu_browser));
        // getNextStartedActivity returns started intents in order, so each call takes the intent
        // that the menu entry just sent.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(first.content, browser.getDataString());
        click(menu(a, 0).findViewById(R.id.context_menu_share_title_url));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title and the content joined by " | ".
        assertEquals(first.title + " | " + first.content, share.getStringExtra(Intent.EXTRA_TEXT));
        click(menu(a, 0).findViewById(R.id.context_menu_bugreport));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The report is a mailto: intent whose subject names the item by title and source id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(first.title + " " + first.sourceId));

        // an item by author 1 offers the search by its author
        int byAuthor1 = 0;
        while (item(a, byAuthor1).position != 1) byAuthor1++;
        // The loop above throws IndexOutOfBoundsException if no row has position 1; for such a row
        // the menu shows the search-by-author entry.
        assertEquals(View.VISIBLE, menu(a, byAuthor1).findViewById(R.id.context_menu_search_by_author).getVisibility());
        // Closes the open menu without choosing an entry, so the next menu() call starts from a
        // clean screen.
        a.dismissOverlays();
        idle();

        click(menu(a, 0).findViewById(R.id.context_menu_search_by_category));
        assertEquals(ListType.CATEGORY, index(a).itemList.base.type);
        // The series search opens a CATEGORY list whose sourceId is the row's rank, and afterwards
        // the row menu is gone.
        assertEquals(first.rank, index(a).itemList.base.sourceId);
        a.findFragments();
        assertNull(a.contextMenuFragment);
    }

    @Test
    public void blockMenuStoresAuthorAndSiteAndTheListReloadsWithoutThem() {
        MainActivity a = start();
        Item first = item(a, 0);
        click(menu(a, 0).findViewById(R.id.context_menu_block));
        a.findFragments();
        // Block first opens a second menu, contextBlockMenuFragment, whose entries do the
        // blocking.
        click(a.contextBlockMenuFragment.getView().findViewById(R.id.context_menu_block_by_author));
        idle();
        // The author id is the item's position field; once it is stored, the reloaded list has no
        // row with that position.
        assertTrue(a.databaseHelper.getAuthorIds().contains(first.position));
        for (Item item : index(a).itemList.items) {
            assertFalse(item.position.equals(first.position));
        }

        Item next = item(a, 0);
        click(menu(a, 0).findViewById(R.id.context_menu_block));
        a.findFragments();
        click(a.contextBlockMenuFragment.getView().findViewById(R.id.context_menu_block_by_site));
        idle();
        // The site block is kept in preferences, as the parentId in string form inside the
        // site_filter set, not in the database.
        assertTrue(prefs().getStringSet("site_filter", null).contains(String.valueOf(next.parentId)));
        // Checked so that the loop below cannot pass on an empty list.
        assertFalse(index(a).itemList.items.isEmpty());
        for (Item item : index(a).itemList.items) {
            assertFalse(item.parentId.equals(next.parentId));
        }
    }

    @Test
    public void rowMenuDeletesHistoryOfAnArchiveAtOnceAndOfASeriesAfterConfirming() {
        MainActivity a = start();
        Item first = item(a, 0);
        open(a, 0);
        back(a);
        // Opening the row and going back marks it read, which shows as the listColorReed tint.
        assertEquals(ContextCompat.getColor(a, R.color.listColorReed), tint(row(a, 0)));
        // For a single archive the history is deleted at once, with no dialog.
        click(menu(a, 0).findViewById(R.id.context_menu_delete_history));
        assertFalse(a.databaseHelper.findItem(first).read);
        assertEquals(ContextCompat.getColor(a, R.color.listColorNormal), tint(row(a, 0)));

        open(a, 0);
        back(a);
        pick(a, ListType.CATEGORIES);
        int pos = 0;
        while (!item(a, pos).sourceId.equals(first.rank)) pos++;
        // The loop above finds the series row whose sourceId equals the archive's rank, that is,
        // the series holding it.
        click(menu(a, pos).findViewById(R.id.context_menu_delete_history));
        // For a series the row stays read until the dialog is confirmed; after that the archive's
        // read state is cleared.
        assertTrue(a.databaseHelper.findItem(first).read);
        confirm();
        assertFalse(a.databaseHelper.findItem(first).read);
    }

    @Test
    public void recentMenuDeletesTheHistoryOfEveryRow() {
        MainActivity a = start();
        Item first = item(a, 0);
        open(a, 0);
        back(a);
        pick(a, ListType.RECENT);
        // Exactly one row was opened, so RECENT lists one row.
        assertEquals(1, index(a).itemList.items.size());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar item is passed straight to onOptionsItemSelected; confirming deletes the
        // history of every listed row and empties the list.
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_history_delete));
        confirm();
        assertFalse(a.databaseHelper.findItem(first).read);
        assertTrue(index(a).itemList.items.isEmpty());
    }

    @Test
    public void backClosesOverlaysWalksListHistoryThenExitsOnTheSecondPressAndPrunes() throws Exception {
        // Both prunings keep ten days, so anything last touched 20 days ago, as old below is, is
        // past the limit.
        prefs().edit().putString("sp_delete_history", "10").putString("sp_delete_cache", "10").commit();
        MainActivity a = start();
        long old = System.currentTimeMillis() - 20 * 86_400_000L;
        Item stale = new Item(ListType.ARCHIVE);
        stale.sourceId = 9001;
        stale.timestamp = old;
        Item kept = new Item(ListType.SITE);
        kept.sourceId = 9002;
        kept.timestamp = old;
        // An equally old row with mark 1, which must survive the history pruning.
        kept.flags = 1;
        a.databaseHelper.saveItem(stale, true);
        a.databaseHelper.saveItem(kept, true);
        File cacheDir = new File(a.getFilesDir(), "ua_cache");
        cacheDir.mkdirs();
        File oldPage = new File(cacheDir, "old");
        File newPage = new File(cacheDir, "new");
        assertTrue(oldPage.createNewFile() && newPage.createNewFile());
        // Only oldPage is backdated; newPage keeps the current time and must stay.
        assertTrue(oldPage.setLastModified(old));

        // Scrolls so that position 10 is first; the later Back into the archive list must restore
        // it.
        index(a).listView.setSelection(10);
        idle();
        Item tenth = item(a, 10);
        click(menu(a, 10).findViewById(R.id.context_menu_search_by_site));
        assertEquals(ListType.SITE, index(a).itemList.base.type);
        assertEquals(tenth.parentId, index(a).itemList.base.sourceId);
        ((ImageView) row(a, 0).findViewById(R.id.item_mark)).performLongClick();
        idle();
        // This first Back only closes the mark menu opened by the long press, and the SITE list
        // stays.
        back(a);
        a.findFragments();
        assertNull(a.contextMarkMenuFragment);
        assertEquals(ListType.SITE, index(a).itemList.base.type);

        back(a);
        assertEquals(ListType.ARCHIVES, index(a).itemList.base.type);
        // The second Back returns to the archive list at the saved scroll position.
        assertEquals(10, index(a).listView.getFirstVisiblePosition());

        back(a);
        // The third Back, at the start list, only shows the exit prompt.
        assertEquals(a.getString(R.string.mess_exit), snackbar(a));
        // After three seconds the prompt no longer counts: the next Back shows the prompt again
        // instead of exiting, and nothing is pruned yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        back(a);
        assertFalse(a.isFinishing());
        assertTrue(a.databaseHelper.findItem(stale).id > 0);
        // A second press right after the prompt finishes the activity and prunes: the old unmarked
        // row is removed, the marked row keeps flags 1, and only the backdated cache file is
        // deleted.
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(0, (int) a.databaseHelper.findItem(stale).id);
        assertEquals(1, flags(a, kept));
        assertFalse(oldPage.exists());
        assertTrue(newPage.exists());
    }

    @Test
    public void startReopensTheArticleOpenAtExitOtherwiseTheStartList() {
        MainActivity a = start();
        Item first = item(a, 0);
        open(a, 0);
        // The first activity is paused and stopped but not destroyed, and is held in killed so it
        // can be destroyed at the end; the field is cleared before the next start().
        ActivityController<MainActivity> killed = controller.pause().stop();
        controller = null;

        MainActivity b = start();
        b.findFragments();
        // The article that was open when the first activity stopped is reopened by the second.
        assertEquals(first.sourceId, b.articleFragment.currentItem.sourceId);
        // Back closes the article, so no article is open when this activity stops.
        back(b);
        ActivityController<MainActivity> second = controller.pause().stop();
        controller = null;

        // With no article to restore, the third start shows the start list set in preferences.
        prefs().edit().putString("sp_index_start_base", "sites").commit();
        MainActivity c = start();
        c.findFragments();
        assertNull(c.articleFragment);
        assertEquals(ListType.SITES, index(c).itemList.base.type);
        killed.destroy();
        second.destroy();
    }

    @Test
    public void aListOpenWhenTheActivityIsRecreatedComesBack() {
        MainActivity a = start();
        pick(a, ListType.SITES);
        Item site = item(a, 0);
        open(a, 0);
        String title = index(a).titleView.getText().toString();
        int rows = index(a).itemList.items.size();
        // recreate() rebuilds the activity as a configuration change does; the SITE list, its
        // title and its row count come back.
        controller.recreate();
        idle();
        MainActivity b = controller.get();
        assertEquals(ListType.SITE, index(b).itemList.base.type);
        assertEquals(site.sourceId, index(b).itemList.base.sourceId);
        assertEquals(title, index(b).titleView.getText().toString());
        assertEquals(rows, index(b).itemList.items.size());
        controller.pause().stop().destroy();

        // A fresh start after destroy shows ARCHIVES again, so the open list is restored only
        // across recreation, not across a restart.
        assertEquals(ListType.ARCHIVES, index(start()).itemList.base.type);
    }
}
