/*
 * Tests the index list through MainActivity against a FeedServer. start() launches the server and
 * the activity and waits for the first load. Tests then drive the spinner, the toolbar menu, the
 * footer buttons, row taps and the overlay fragments. They check the request the server logged
 * last or counted, the title ("list name page/pages") and the rows as their views show them.
 * awaitList is the point where the tests synchronise with the app: it polls until the index's
 * loadSubscription is unsubscribed, and the tests take that as the end of a load, so it follows
 * nearly every action.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.r401.android.common.LocalBroadCast;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.index.IndexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list jobs (issue #4), each run through MainActivity against the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends AppTestBase {

    /**
     * Replaced when a test restarts the activity; all helpers read the index fragment through it.
     */
    private MainActivity activity;

    /**
     * The server has to start before startMain, so feed.url already points at it when the first
     * list loads.
     */
    private MainActivity start() throws Exception {
        startFeed();
        activity = startMain();
        awaitList();
        return activity;
    }

    private IndexFragment index() {
        return (IndexFragment) activity.getSupportFragmentManager().findFragmentByTag("IndexFragment");
    }

    /** Idles until the index's current load has ended. */
    private void awaitList() {
        // Each idle() is 50 sleeps of 20 ms, about a second, so this waits up to about 40 s before
        // failing.
        for (int i = 0; i < 40; i++) {
            idle();
            IndexFragment index = index();
            // Both null checks are needed: the fragment may not be attached yet, and
            // loadSubscription is null until a load has begun.
            if (index != null && index.loadSubscription != null && index.loadSubscription.isUnsubscribed()) return;
        }
        fail("the list did not load");
    }

    private String title() {
        return index().titleView.getText().toString();
    }

    /** The row titles as the list's row views show them. */
    private List<String> rows() {
        ListView list = index().listView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < index().indexAdapter.getCount(); i++) {
            // Builds fresh row views from the adapter, so the test reads the titles as a user
            // would see them rather than the item data.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }

    private String lastRequest() {
        List<String> requests = feed.requests();
        // The newest request the server logged; fails if nothing has been requested.
        return requests.get(requests.size() - 1);
    }

    private void menu(int id) {
        // Calls the activity's handler with the real toolbar menu item, as a tap on the menu
        // would.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle();
    }

    private void tapRow(int position) {
        ListView list = index().listView;
        // Uses the position as both position and row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        awaitList();
    }

    private void selectSpinner(ListType type) {
        // Selects by the type's index in the spinner rather than a fixed position.
        activity.spinner.setSelection(activity.toolbarSpinner.indexOfType(type));
        awaitList();
    }

    private View overlay(String tag) {
        // The root view of the overlay fragment with this tag; a missing tag throws.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void startShowsTheStartListWithRowsTitleAndPageCount() throws Exception {
        start();
        // Exactly one request for page 1 of the default order at start-up.
        assertEquals(1, feed.requestCount("/api/v2/archives.json?order=d&page=1&s=&r18="));
        assertEquals("記事一覧 1/3", title());
        assertEquals(20, rows().size());
        assertEquals("やる夫と魔法の森 第2章", rows().get(0));
        assertEquals(ListType.ARCHIVES, activity.toolbarSpinner.getListType(activity.spinner.getSelectedItemPosition()));
        assertEquals(View.VISIBLE, index().nextButton.getVisibility());
        assertEquals(View.GONE, index().prevButton.getVisibility());

        // Stops the activity so that the next startMain reads the start-list preference written
        // below; the server keeps running.
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sp_index_start_base", "sites").commit();
        activity = startMain();
        awaitList();
        assertEquals("まとめサイト 1/1", title());
        assertEquals(ListType.SITES, activity.toolbarSpinner.getListType(activity.spinner.getSelectedItemPosition()));
    }

    @Test
    public void spinnerSwitchesListsEachFromItsEndpoint() throws Exception {
        start();
        String[][] lists = {{"categories", "/api/v2/category.json", "更新情報 1/1"}, {"tags", "/api/v2/rtags.json", "タグ 1/1"},
                {"authors", "/api/v2/authors.json", "作者一覧 1/1"}, {"sites", "/api/v2/sites.json", "まとめサイト 1/1"},
                {"ranking", "/api/v2/ranking.json", "ランキング 1/1"}, {"ranking_anka", "/api/v2/ranking_anka.json", "安価ランキング 1/1"}};
        // Each entry gives the list type's value, the endpoint its request must start with, and
        // the expected title.
        for (String[] list : lists) {
            selectSpinner(ListType.fromValue(list[0]));
            assertTrue(lastRequest(), lastRequest().startsWith(list[1] + "?"));
            assertEquals(list[2], title());
            assertTrue(list[0], rows().size() > 0);
        }
    }

    @Test
    public void tappingRowsOpensWhatTheyNameAndAnArchiveIsRecordedRead() throws Exception {
        start();
        String[][] lists = {{"authors", "/api/v2/authors/"}, {"tags", "/api/v2/tags/"}, {"sites", "/api/v2/sites/"}};
        for (String[] list : lists) {
            selectSpinner(ListType.fromValue(list[0]));
            Item row = index().itemList.items.get(0);
            tapRow(0);
            // A tapped row opens /api/v2/<kind>/<sourceId>.json, and the new list's title is the
            // row's title.
            assertTrue(lastRequest(), lastRequest().startsWith(list[1] + row.sourceId + ".json?"));
            assertEquals(row.title + " 1/1", title());
        }
        // The list the loop left open has a category as its first row; tapping it opens that
        // category's list, whose first row is an archive.
        Item category = index().itemList.items.get(0);
        tapRow(0);
        assertTrue(lastRequest(), lastRequest().startsWith("/api/v2/category/" + category.sourceId + ".json?"));
        Item archive = index().itemList.items.get(0);
        assertEquals(ListType.ARCHIVE, archive.type);
        tapRow(0);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ArticleFragment"));
        // Opening an archive also saves it as read.
        assertTrue(DatabaseHelper.getInstance(context).findItem(archive).read);
    }

    @Test
    public void pagingByFooterButtonsAndPagePicker() throws Exception {
        start();
        index().nextButton.performClick();
        awaitList();
        assertEquals("記事一覧 2/3", title());
        assertTrue(lastRequest().contains("page=2"));
        index().prevButton.performClick();
        awaitList();
        assertEquals("記事一覧 1/3", title());
        menu(R.id.menu_jump);
        NumberPicker picker = overlay("PagePickerFragment").findViewById(R.id.number_picker);
        // The highest page the picker offers is the list's page count, 3.
        assertEquals(3, picker.getMaxValue());
        picker.setValue(3);
        // The value-change listener is called by hand with old value 1 and new value 3, the call a
        // user's scroll on the picker would make.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 3);
        overlay("PagePickerFragment").findViewById(R.id.ok).performClick();
        awaitList();
        assertEquals("記事一覧 3/3", title());
        assertTrue(rows().size() > 0);
        assertEquals(View.GONE, index().nextButton.getVisibility());
        // OK on the picker as it opens keeps the page it shows
        menu(R.id.menu_jump);
        // OK with the value left as shown reloads the same page, so the title stays 3/3.
        overlay("PagePickerFragment").findViewById(R.id.ok).performClick();
        awaitList();
        assertEquals("記事一覧 3/3", title());
    }

    @Test
    public void sortReloadsAtPageOneInTheChosenOrder() throws Exception {
        start();
        index().nextButton.performClick();
        awaitList();
        menu(R.id.menu_sort);
        overlay("SortSelectorFragment").findViewById(R.id.sort_key3).performClick();
        overlay("SortSelectorFragment").findViewById(R.id.ok).performClick();
        awaitList();
        // sort_key3 gives order=a and sort=col1, and the load restarts at page 1 even though page
        // 2 was showing. r18 may be any single character.
        assertTrue(lastRequest(), lastRequest().matches("/api/v2/archives.json\\?order=a&page=1&s=&r18=.&sort=col1"));
        assertEquals("記事一覧 1/3", title());
        List<String> sorted = new ArrayList<>(rows());
        // A copy sorted in natural order must equal the rows as shown, so the server's answer
        // arrived in ascending order.
        sorted.sort(null);
        assertEquals(sorted, rows());
        // OK on the dialog as it opens keeps the sort its checked button shows
        menu(R.id.menu_sort);
        overlay("SortSelectorFragment").findViewById(R.id.ok).performClick();
        awaitList();
        // After the second OK, the base still holds column col1 and layout a.
        assertEquals("col1 a", index().itemList.base.column + " " + index().itemList.base.layout);
    }

    @Test
    public void searchRunsOnTheCurrentListAndOffersToSearchAgainOnAnother() throws Exception {
        start();
        selectSpinner(ListType.CATEGORIES);
        menu(R.id.menu_search);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // true submits the query as pressing search does, starting the load.
        search.setQuery("zzz-none", true);
        awaitList();
        assertTrue(lastRequest(), lastRequest().startsWith("/api/v2/category.json?order=d&page=1&s=zzz-none"));
        assertEquals("更新情報 [検索:zzz-none] 1/1", title());
        // With no matches, the list shows one row offering to search again, and no error view.
        assertEquals(List.of("[新着作品]で再検索"), rows());
        assertEquals(View.GONE, index().messageView.getVisibility());
        tapRow(0);
        // Tapping that row runs the same query on the archives list.
        assertTrue(lastRequest(), lastRequest().startsWith("/api/v2/archives.json?order=d&page=1&s=zzz-none"));
        assertTrue(title(), title().startsWith("記事一覧 [検索:zzz-none]"));
    }

    @Test
    public void aFailedRequestShowsTheErrorViewAndReloadFetchesAgain() throws Exception {
        start();
        // With the server stopped, the reload has no connection, and the description ends with
        // status -1.
        feed.stop();
        menu(R.id.menu_reload_index);
        awaitList();
        assertError("Error", "STATUS CODE: -1");
        // startFeed starts a new server and repoints feed.url, so the next reload succeeds.
        startFeed();
        menu(R.id.menu_reload_index);
        awaitList();
        assertEquals(View.GONE, index().messageView.getVisibility());
        assertEquals(20, rows().size());

        // An author id the server does not know: the list shows the app's error title, with status
        // 404.
        Base unknown = new Base(ListType.AUTHOR, "?");
        unknown.sourceId = 999;
        activity.openBase(unknown);
        awaitList();
        assertError(context.getString(R.string.mess_title_error), "STATUS CODE: 404");
    }

    private void assertError(String title, String descriptionEnd) {
        assertEquals(View.VISIBLE, index().messageView.getVisibility());
        assertEquals(title, index().messageTitle.getText().toString());
        String description = index().messageDescription.getText().toString();
        assertTrue(description, description.endsWith(descriptionEnd));
    }

    @Test
    public void reloadDropsTheCacheAndFetchesAgain() throws Exception {
        start();
        index().nextButton.performClick();
        awaitList();
        index().prevButton.performClick();
        awaitList();
        // Going back to page 1 is served from cache, so page 1 is still requested only once.
        assertEquals(1, feed.requestCount("/api/v2/archives.json?order=d&page=1&"));
        menu(R.id.menu_reload_index);
        awaitList();
        // Reload drops the cached page 1 and requests it again: two requests in all.
        assertEquals(2, feed.requestCount("/api/v2/archives.json?order=d&page=1&"));
        assertEquals("記事一覧 1/3", title());
        // after several loads in the same list, a status still arrives once
        index().updateProgress(0);
        new LocalBroadCast(context).sendStatus(101);
        idle();
        assertEquals(6, index().progressBar.getProgress());
    }
}
