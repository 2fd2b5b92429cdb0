/*
 * Exercises the settings screen through MainActivity. The toolbar's menu_config opens
 * ConfigFragment, preferences are changed or clicked there, and Back returns to the list, where
 * the changes must be in effect. pick() answers file pickers by taking the next activity started
 * for result and returning RESULT_OK with a file URI, and snackbar() reads back the message shown.
 * Filter pages, cache deletion, export and the v3 and v2 imports are checked against
 * DatabaseHelper and SharedPreferences, with idleUntil waiting where the work runs in the
 * background.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.common.Util;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.data.model.StyleType;
import net.r401.yaruorss.fragment.config.ConfigFragment;
import net.r401.yaruorss.fragment.index.IndexFragment;
import net.r401.yaruorss.mark.BackupV3;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings, filters and backup, run as a user would: menu_config, preference clicks, picker results. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

    private static <T> T find(MainActivity activity, String tag) {
        // Unchecked cast: a fragment of another type fails with ClassCastException where the
        // caller assigns the result, not here.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView list(MainActivity activity, String tag) {
        // Each filter page keeps its rows in the ListView with id list.
        return ((Fragment) find(activity, tag)).getView().findViewById(R.id.list);
    }

    private ConfigFragment openSettings(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Asserts that the menu item was handled, then idles so ConfigFragment is attached before
        // it is looked up.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_config)));
        idle();
        return find(activity, "ConfigFragment");
    }

    private static void setList(ConfigFragment config, String key, String value) {
        ((ListPreference) config.findPreference(key)).setValue(value);
    }

    private void click(ConfigFragment config, String key) {
        config.findPreference(key).performClick();
        idle();
    }

    private void back(MainActivity activity) {
        // Calls onKeyDown directly with an ACTION_DOWN Back event, then idles so the resulting
        // fragment change completes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The text of the newest snackbar in the view tree, or null. */
    private static String snackbar(View view) {
        // Depth first: a match found among the children replaces the current one, so the last
        // snackbar text in tree order wins and is taken as the newest.
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = snackbar(((ViewGroup) view).getChildAt(i));
            text = found != null ? found : text;
        }
        return text;
    }

    private static Item archive(int id, String name, int mark, boolean read) {
        Item item = new Item(ListType.ARCHIVE);
        item.sourceId = id;
        item.title = name;
        // Date and access time are offset by the id, so archive 11 exports the date 1700000000011.
        item.date = 1700000000000L + id;
        item.timestamp = 1710000000000L + id;
        item.flags = mark;
        item.read = read;
        return item;
    }

    /** Picks the file as the system picker would, and answers the launcher's pending request. */
    private Intent pick(MainActivity activity, String action, File file) {
        // Takes the next activity started for result; if the expected picker was not launched, the
        // action check fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Feeding RESULT_OK with the file's URI back to the activity runs the picker callback as
        // the system would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return started.intent;
    }

    private void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsShowEachValueAndStoreChangesThatTakeEffect() throws Exception {
        startFeed();
        MainActivity activity = startMain();
        // Waits for the first archives request with r18=0, the value it has before sp_safe_filter
        // is changed.
        idleUntil(() -> feed.requests().contains("/api/v2/archives.json?order=d&page=1&s=&r18=0&sort=col2"));
        ConfigFragment config = openSettings(activity);

        // Settings replace the list in container, take the menu title, and hide the list spinner.
        assertEquals(R.id.container, ((View) config.getView().getParent()).getId());
        assertEquals(activity.getString(R.string.menu_config), activity.toolbar.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_spinner).getVisibility());
        for (String key : new String[] {"sp_rotate_index", "sp_index_start_base", "sp_index_font_size", "sp_index_item_height",
                "sp_safe_filter", "sp_delete_history", "sp_bottom_toolbar", "sp_theme_index", "sp_split_page", "sp_page_button",
                "sp_volume_button_scroll", "sp_volume_button_scroll_level", "sp_delete_cache", "sp_history_item"}) {
            ListPreference list = config.findPreference(key);
            // Each list preference takes its title from the string resource named like its key,
            // and its summary shows the chosen entry.
            assertEquals(Util.getStringByName(activity, key), list.getTitle().toString());
            assertEquals(list.getEntry().toString(), list.getSummary().toString());
        }
        assertEquals("マーク1", config.findPreference("sp_mark_name1").getSummary().toString());
        assertEquals(activity.getString(R.string.sp_mark_show2), config.findPreference("sp_mark_show2").getTitle().toString());

        ((EditTextPreference) config.findPreference("sp_mark_name2")).setText("Later");
        ((CheckBoxPreference) config.findPreference("sp_mark_show2")).setChecked(true);
        ListPreference fontSize = config.findPreference("sp_index_font_size");
        fontSize.setValue("16");
        setList(config, "sp_safe_filter", "1");
        setList(config, "sp_index_start_base", "sites");
        setList(config, "sp_index_item_height", "0");
        setList(config, "sp_delete_history", "7");
        idle();
        assertEquals("Later", config.findPreference("sp_mark_name2").getSummary().toString());
        assertEquals(fontSize.getEntry().toString(), fontSize.getSummary().toString());
        // Renaming mark 2 and showing it adds an entry labelled Later to the toolbar spinner.
        assertTrue(activity.toolbarSpinner.items.stream().anyMatch(item -> item.label.equals("Later")));
        // List values are stored as strings, so the font size is read back as the text 16.
        assertEquals("16", PreferenceManager.getDefaultSharedPreferences(activity).getString("sp_index_font_size", null));

        back(activity);
        // Leaving settings applies the new start list to startIndex.
        assertEquals(ListType.SITES, activity.toolbarSpinner.getListType(activity.startIndex));
        // Cleared so that the request check below sees only the reload.
        feed.clearRequests();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_reload_index));
        IndexFragment index = find(activity, "IndexFragment");
        // Waits until the reloaded adapter uses text size 16 and rows have arrived.
        idleUntil(() -> index.indexAdapter != null && index.indexAdapter.textSize == 16 && !index.itemList.items.isEmpty());
        // sp_safe_filter 1 becomes r18=1 in the archives request.
        assertTrue(feed.requests().toString(), feed.requests().contains("/api/v2/archives.json?order=d&page=1&s=&r18=1&sort=col2"));
        // An item height of 0 gives rows the MULTI_MINI style.
        assertEquals(StyleType.MULTI_MINI, index.itemList.items.get(0).style.type);

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Item old = archive(41, "Read ten days ago", 0, true);
        // Read ten days ago, more than the seven days that sp_delete_history now keeps.
        old.timestamp = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
        db.saveItem(old, true);
        back(activity);
        // The first Back shows the exit prompt and the second finishes the activity, which prunes
        // the row read ten days ago.
        back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0, db.findItem(old).id.intValue());
    }

    @Test
    public void themeOrientationAndVolumeKeysApplyOnResume() {
        // Notification policy access is granted before start; with it, volume-key mode 1 leaves
        // the ring and notification streams muted.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        MainActivity activity = startMain();
        ConfigFragment config = openSettings(activity);
        setList(config, "sp_theme_index", "1");
        setList(config, "sp_rotate_index", "1");
        setList(config, "sp_volume_button_scroll", "1");
        back(activity);
        // Theme 1 sets night mode for the app and the activity is recreated, so controller now
        // holds a new instance.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertTrue(recreated.nightMode);
        // Rotation 1 locks portrait, and volume mode 1 is read into volumeButtonMode.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, recreated.getRequestedOrientation());
        assertEquals(1, recreated.volumeButtonMode);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));

        // Edited directly in preferences, not through ConfigFragment, to show that a pause and
        // resume alone applies them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sp_theme_index", "10").putString("sp_rotate_index", "0").putString("sp_rotate_display", "2")
                .putString("sp_volume_button_scroll", "0").commit();
        controller.pause().resume();
        idle();
        // Theme 10 follows the system; with sp_rotate_index 0 the orientation comes from
        // sp_rotate_display, whose 2 gives landscape; volume mode 0 unmutes the ring.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));

        config = openSettings(controller.get());
        setList(config, "sp_theme_index", "0");
        back(controller.get());
        // Theme 0 turns night mode off when settings are left.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(controller.get().nightMode);
    }

    private static long count(IndexFragment index, java.util.function.Predicate<Item> p) {
        // Counts the rows of the current list that match p.
        return index.itemList.items.stream().filter(p).count();
    }

    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter and matches on the end of the text in the
            // given view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(id)).getText().toString().endsWith(text)) {
                return row;
            }
        }
        // When no row's text ends with the given text, fails with that text as the message.
        throw new AssertionError(text);
    }

    @Test
    public void filtersListSitesAndBlockedRowsAndReloadTheListOnLeaving() throws Exception {
        startFeed();
        MainActivity activity = startMain();
        IndexFragment index = find(activity, "IndexFragment");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Blocks author 2 and series 1 by writing the filter tables directly.
        db.writeDatabase.execSQL("INSERT INTO author(id, name) VALUES(?, ?)", new Object[] {2, "AA Writer"});
        db.writeDatabase.execSQL("INSERT INTO category(id, name) VALUES(?, ?)", new Object[] {1, "Blocked series"});
        // Waits until the list holds rows of site 2 and of series 1, so the zero count after
        // filtering has something to remove.
        idleUntil(() -> count(index, item -> item.parentId == 2) > 0 && count(index, item -> item.rank == 1) > 0);
        ConfigFragment config = openSettings(activity);

        click(config, "site_filter_button");
        assertEquals(activity.getString(R.string.config_site_filter), activity.toolbar.getTitle().toString());
        ListView sites = list(activity, "SiteFilterFragment");
        idleUntil(() -> sites.getAdapter() != null);
        // Three sites are offered for filtering.
        assertEquals(3, sites.getAdapter().getCount());
        CheckBox check = row(sites, R.id.item_name, "AA Story Archive").findViewById(R.id.item_site_filter_check);
        // The site starts checked, and clicking the box unchecks it.
        assertTrue(check.isChecked());
        check.performClick();
        back(activity);
        idleUntil(() -> count(index, item -> true) > 0);
        // On leaving, the list reloads without site 2 and without rows of the blocked author 2 and
        // series 1.
        assertEquals(0, count(index, item -> item.parentId == 2 || item.position == 2 || item.rank == 1));
        click(config, "site_filter_button");
        ListView again = list(activity, "SiteFilterFragment");
        idleUntil(() -> again.getAdapter() != null);
        assertEquals(3, again.getAdapter().getCount());
        // Reopening the page shows the site still unchecked.
        assertFalse(((CheckBox) row(again, R.id.item_name, "AA Story Archive").findViewById(R.id.item_site_filter_check)).isChecked());
        back(activity);

        click(config, "author_filter_button");
        ListView authors = list(activity, "AuthorFilterFragment");
        row(authors, R.id.item_name, "AA Writer").findViewById(R.id.button_item_filter_remove).performClick();
        // Removing the author clears it from the database and from the page at once, and after
        // Back the list brings author 2 rows back.
        assertTrue(db.getAuthorIds().isEmpty());
        assertEquals(0, authors.getAdapter().getCount());
        back(activity);
        idleUntil(() -> count(index, item -> item.position == 2) > 0);

        click(config, "category_filter_button");
        ListView categories = list(activity, "CategoryFilterFragment");
        row(categories, R.id.category_filter_item_name, "Blocked series").findViewById(R.id.button_item_filter_remove).performClick();
        // Removing the series works the same way and brings rows of series 1 back.
        assertTrue(db.getCategoryIds().isEmpty());
        back(activity);
        idleUntil(() -> count(index, item -> item.rank == 1) > 0);
        // Back from a filter page returns to settings, whose title the toolbar shows again.
        assertEquals(activity.getString(R.string.menu_config), activity.toolbar.getTitle().toString());
    }

    @Test
    public void supportMailAndAboutPagesSendTheirIntents() {
        MainActivity activity = startMain();
        ConfigFragment config = openSettings(activity);

        click(config, "support_mail_button");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // Only the first recipient in EXTRA_EMAIL is checked.
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Each entry pairs a preference key with the address its view intent must carry.
        String[][] pages = {
                {"goto_ita_button", "http://yaruo.wikia.com/wiki/%E3%82%84%E3%82%8B%E5%A4%AB%E7%B3%BB%E6%8E%B2%E7%A4%BA%E6%9D%BF"},
                {"goto_site_button", "https://rss.app-site.example/android/usage_v3.html"},
                {"goto_cert_page_button", "https://rss.app-site.example/android/cert.html"},
                {"goto_pro_button", "https://rss.app-site.example/android/pro.html"}};
        for (String[] page : pages) {
            // Each click starts one view intent, taken in order.
            click(config, page[0]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(page[1], view.getDataString());
        }
    }

    @Test
    public void deleteCacheEmptiesTheArticleCacheAndShowsTheCount() throws Exception {
        MainActivity activity = startMain();
        // Two files are written into the cache directory that delete_cache_button clears.
        File dir = new Cache(activity, "").getCacheDirectory();
        Files.write(new File(dir, "a").toPath(), "page".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b").toPath(), "page".getBytes(StandardCharsets.UTF_8));
        ConfigFragment config = openSettings(activity);
        Preference button = config.findPreference("delete_cache_button");
        // The button title ends with the file count in brackets.
        assertTrue(button.getTitle().toString().endsWith("(2)"));

        click(config, "delete_cache_button");
        // Clicking empties the directory, shows mess_delete_cache and refreshes the count in the
        // title.
        assertEquals(0, dir.listFiles().length);
        assertEquals(activity.getString(R.string.mess_delete_cache), snackbar(activity.getWindow().getDecorView()));
        assertEquals("キャッシュを消去 (0)", button.getTitle().toString());
    }

    @Test
    public void exportWritesMarksAndHistoryToThePickedFile() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.saveItem(archive(11, "Marked", 1, false), true);
        db.saveItem(archive(12, "Read", 0, true), true);
        ConfigFragment config = openSettings(activity);
        File file = File.createTempFile("backup", ".json");

        click(config, "mark_export_button");
        // The export asks for a new document, and pick answers with the temp file.
        Intent picker = pick(activity, Intent.ACTION_CREATE_DOCUMENT, file);
        idle();
        // The picker suggests this file name and the application/json type.
        assertEquals("YaruoRSSv3.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json", picker.getType());
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The marked row goes under mark and the read row under history, each keeping its name and
        // date.
        assertEquals("Marked", backup.getJSONArray("mark").getJSONObject(0).getString("name"));
        assertEquals(1700000000011L, backup.getJSONArray("mark").getJSONObject(0).getLong("date"));
        assertEquals("Read", backup.getJSONArray("history").getJSONObject(0).getString("name"));
        assertEquals(activity.getString(R.string.export_succeed), snackbar(activity.getWindow().getDecorView()));
    }

    @Test
    public void importV3RestoresInTheBackgroundAndABrokenFileChangesNothing() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        File file = File.createTempFile("backup", ".json");
        db.saveItem(archive(21, "Kept mark", 2, false), true);
        db.saveItem(archive(22, "Kept history", 0, true), true);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Exports the two rows now in the database to the file used for the import.
            new BackupV3(activity).exportBackup(os);
        }
        // Empties the cache table so that the import has to restore both rows.
        db.writeDatabase.execSQL("DELETE FROM cache");
        ConfigFragment config = openSettings(activity);

        click(config, "mark_import_button_v3");
        // A dialog comes before the picker; confirming it opens the document picker.
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        // The progress preference shows while the import runs and hides when it ends.
        assertTrue(config.findPreference("progress").isVisible());
        idleUntil(() -> !config.findPreference("progress").isVisible());
        assertEquals(activity.getString(R.string.import_succeed), snackbar(activity.getWindow().getDecorView()));
        // The probe items need only type and id: findItem returns the stored row, here with the
        // restored mark 2 and read state.
        assertEquals(2, db.findItem(archive(21, "", 0, false)).flags.intValue());
        assertTrue(db.findItem(archive(22, "", 0, false)).read);

        File broken = File.createTempFile("broken", ".json");
        // A cut-off JSON document: the import fails, and the rows already stored keep their mark
        // and title.
        Files.write(broken.toPath(), "{\"mark\": [{\"jid\": 1".getBytes(StandardCharsets.UTF_8));
        click(config, "mark_import_button_v3");
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, broken);
        idleUntil(() -> !config.findPreference("progress").isVisible());
        assertEquals(activity.getString(R.string.import_failed), snackbar(activity.getWindow().getDecorView()));
        assertEquals(2, db.findItem(archive(21, "", 0, false)).flags.intValue());
        assertEquals("Kept mark", db.findItem(archive(21, "", 0, false)).title);
        // a picked file that can't be opened fails too
        click(config, "mark_import_button_v3");
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, new File(broken.getParentFile(), "gone-" + broken.getName()));
        idleUntil(() -> !config.findPreference("progress").isVisible());
        assertEquals(activity.getString(R.string.import_failed), snackbar(activity.getWindow().getDecorView()));

        // Leaving settings while a restore runs: its result must not reach the detached screen.
        db.writeDatabase.execSQL("DELETE FROM cache");
        click(config, "mark_import_button_v3");
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        // Polls up to 250 times at 20 ms each, about five seconds, until the restore has written
        // row 22, then leaves settings while it may still be running.
        for (int i = 0; i < 250 && db.findItem(archive(22, "", 0, false)).id == 0; i++) {
            Thread.sleep(20);
        }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the pending fragment change at once, so the screen is detached before the import's
        // result is delivered.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        // The restore still completes in the database.
        assertTrue(db.findItem(archive(22, "", 0, false)).read);
    }

    @Test
    public void importV2AddsFavouritesToTheMarksByTagColour() throws Exception {
        MainActivity activity = startMain();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // A row already carrying mark 1, which the import must leave as it is.
        db.saveItem(archive(31, "Already marked", 1, false), true);
        File file = File.createTempFile("favourites", ".json");
        // Two favourites: one whose url is a plain id, and one old site address with cid 5 and a
        // red tag.
        Files.write(file.toPath(), ("[{\"url\": \"32\", \"title\": \"Plain\"},"
                + " {\"url\": \"http://old.example/rss.php?cmd=site&cid=5&pg=2\", \"title\": \"Site five\", \"tag\": \"APP_TAG_RED\"}]")
                .getBytes(StandardCharsets.UTF_8));
        ConfigFragment config = openSettings(activity);

        click(config, "mark_import_button_v2");
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        idleUntil(() -> !config.findPreference("progress").isVisible());
        assertEquals(activity.getString(R.string.import_succeed), snackbar(activity.getWindow().getDecorView()));
        assertEquals(1, db.findItem(archive(31, "", 0, false)).flags.intValue());
        Item plain = db.findItem(archive(32, "", 0, false));
        assertEquals("Plain", plain.title);
        // The plain entry becomes archive 32 with its title and mark 1.
        assertEquals(1, plain.flags.intValue());
        java.util.List<Item> red = db.listItems(ListType.MARK6).items;
        assertEquals(1, red.size());
        assertEquals("Site five", red.get(0).title);
        // The red tag puts the site entry into MARK6, as a SITE row whose source id 5 comes from
        // cid.
        assertEquals(ListType.SITE, red.get(0).type);
        assertEquals(5, red.get(0).sourceId.intValue());

        // a picked file that can't be opened fails
        click(config, "mark_import_button_v2");
        confirm();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, new File(file.getParentFile(), "gone-" + file.getName()));
        idleUntil(() -> !config.findPreference("progress").isVisible());
        // The failure is reported through the import_failed snackbar once progress hides.
        assertEquals(activity.getString(R.string.import_failed), snackbar(activity.getWindow().getDecorView()));
    }
}
