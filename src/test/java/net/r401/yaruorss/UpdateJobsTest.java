/*
 * Runs the app's update-check, app-update, crash-report, deep-link and first-run jobs the way a
 * user would trigger them, under Robolectric. Most tests start the local feed server, launch
 * MainActivity with startMain, drive menus, spinners, dialogs or intents, and then check the
 * database, posted notifications, started intents or the feed's request log. The inherited
 * controller field always holds the current activity, and tests replace it when they rebuild the
 * activity, so index() must be called again after each rebuild.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.index.IndexFragment;
import net.r401.yaruorss.servise.UpdateCheckerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The update, crash, deep-link and start-up jobs of issue #8, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends AppTestBase {

    /**
     * Looks the fragment up on whatever activity controller holds now, so a reference kept from
     * before a rebuild points at the old fragment.
     */
    private IndexFragment index() {
        return (IndexFragment) controller.get().getSupportFragmentManager().findFragmentByTag("IndexFragment");
    }

    /** Waits (bounded) for the stand-in AppUpdater's background threads to end. */
    static void awaitUpdater() throws InterruptedException {
        // Scans every live thread and joins each one named "AppUpdater" for up to ten seconds; a
        // thread that has already ended is no longer listed and needs no wait.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AppUpdater")) t.join(10000);
        }
    }

    @Test
    public void checkUpdateOnMarkListStoresNewestDateAndNotificationOpensTheListWithNewRows() throws Exception {
        startFeed();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Base category = new Base(ListType.CATEGORY);
        category.sourceId = 1;
        category.title = "やる夫は勇者になるようです";
        // The marked copy of the category carries flag 1 and an old timestamp, so rows dated after
        // it count as new; jid is kept to match the row shown later.
        Item marked = BIConverter.toItem(category);
        marked.flags = 1;
        marked.timestamp = 1000L;
        int jid = db.saveItem(marked, true);

        MainActivity activity = startMain();
        // Switching to the MARK1 list is what makes the check-update menu item visible, as the
        // next assertion shows.
        activity.spinner.setSelection(activity.toolbarSpinner.indexOfType(ListType.MARK1));
        idle();
        MenuItem check = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_check_update);
        assertTrue(check.isVisible());
        activity.onOptionsItemSelected(check);

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateCheckerService.class.getName(), started.getComponent().getClassName());
        // Reads the queue id the menu action put on the service intent; 0 is the fallback when the
        // extra is missing, and the queued record must belong to list "mark1".
        int queueId = started.getIntExtra("ID", 0);
        assertEquals("mark1", db.findQueue(queueId).listKey);

        // The service is built from the same intent and onHandleIntent is called directly, so the
        // whole check runs on the test thread and is finished before the assertions below.
        ServiceController<UpdateCheckerService> service = Robolectric.buildService(UpdateCheckerService.class, started).create();
        service.get().onHandleIntent(started);

        // Once the check has run, findQueue returns a record whose id is 0, meaning the queue
        // entry is gone.
        assertEquals(0, db.findQueue(queueId).id);
        // The expected date is the feed's newest entry time, read as Tokyo local time and
        // converted to epoch milliseconds, which is the form the item's date field uses.
        long newest = LocalDateTime.parse("2024-04-30T21:35:00").atZone(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli();
        assertEquals(newest, (long) db.findItem(marked).date);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the finished text, and a progress maximum of 1 matches the
        // single queued list.
        Notification done = shadowOf(nm).getNotification(1);
        assertEquals(context.getString(R.string.queue_finished), done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The last of the pending intent's saved intents is taken as the one that opens the app
        // when the notification is tapped.
        Intent[] tap = shadowOf(done.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        // The old activity is destroyed before a new one is built from the notification intent, so
        // only one MainActivity exists.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        idle();
        IndexFragment index = index();
        assertEquals(ListType.MARK1, index.itemList.base.type);
        assertEquals(1, index.itemList.items.size());
        View row = index.listView.getAdapter().getView(0, null, index.listView);
        // The new-item background colour shows the row counts as new because its fetched date is
        // later than the stored timestamp.
        assertEquals(ContextCompat.getColor(context, R.color.listColorNew), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(jid, (int) index.itemList.items.get(0).id);

        // the notification's list opens once: a list picked after it stays when the app resumes
        controller.get().spinner.setSelection(controller.get().toolbarSpinner.indexOfType(ListType.ARCHIVES));
        idle();
        // Restarting and resuming keeps the notification's launch intent, so ARCHIVES staying
        // selected proves that intent opens its list only once.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(ListType.ARCHIVES, index().itemList.base.type);
    }

    @Test
    public void appUpdateNotifiesWhenTheFeedNamesANewerVersion() throws Exception {
        startFeed();
        startMain();
        // Waits for the update threads first; otherwise the notification may not have been posted
        // when it is counted.
        awaitUpdater();
        assertTrue(feed.requestCount("/update.json") > 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(R.drawable.notification_icon, posted.get(0).getSmallIcon().getResId());
    }

    @Test
    public void crashTraceIsStoredAndShownOnceOnNextStartAndMailedToSupport() throws Exception {
        List<Throwable> system = new ArrayList<>();
        // The default handler is saved and replaced by one that records each throwable; the
        // finally block puts the saved handler back for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> system.add(e));
        try {
            startMain();
            Thread crash = new Thread(() -> {
                throw new NullPointerException("boom in worker");
            });
            crash.start();
            crash.join();
            // Exactly one exception reached the handler set above.
            assertEquals(1, system.size());

            // On the next start the stored trace must show the error dialog.
            controller.pause().stop().destroy();
            MainActivity activity = startMain();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
            assertNotNull(dialog);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("NullPointerException: boom in worker"));

            // A third start shows no dialog, so the trace is shown only once.
            controller.pause().stop().destroy();
            activity = startMain();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("error_dialog"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void deepLinkOpensTheMatchingListAtItsPageAndQuery() throws Exception {
        startFeed();
        // A link that starts the app keeps its query on a fixed spinner entry's list.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://rss.feedsite.example/yaruo/author_list?s=Writer"))).setup();
        // Waits until the title is filled in, because the list loads asynchronously after setup.
        idleUntil(() -> index().titleView.length() > 0);
        assertEquals("作者一覧 [検索:Writer] 1/1", index().titleView.getText().toString());
        assertTrue(feed.requests().toString(), feed.requests().stream().anyMatch(r -> r.startsWith("/api/v2/authors.json") && r.contains("s=Writer")));
        // No request with an empty s= value proves the link's query was not dropped for this list.
        assertFalse(feed.requests().toString(), feed.requests().stream().anyMatch(r -> r.contains("s=&")));

        // Clearing the log lets the next checks see only the requests made for the new link.
        feed.clearRequests();
        // newIntent hands the link to the running activity; the page and the percent-encoded query
        // must land on the ARCHIVES list and be compared in decoded form.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://rss.feedsite.example/yaruo/?page=2&s=%E5%A4%AB")));
        idle();
        IndexFragment index = index();
        assertEquals(ListType.ARCHIVES, index.itemList.base.type);
        // For this list, count holds the page number taken from the link.
        assertEquals(2, (int) index.itemList.base.count);
        assertEquals("夫", index.itemList.base.query);
        assertEquals(13, index.itemList.items.size());
        assertTrue(feed.requests().toString(), feed.requests().stream().anyMatch(r -> r.contains("page=2&s=%E5%A4%AB")));

        // A link with an id opens that series' list.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://rss.feedsite.example/yaruo/site_list/archive_list/6")));
        idle();
        assertEquals(ListType.CATEGORY, index().itemList.base.type);
        assertEquals(7, index().itemList.items.size());
        // Each row's rank equals the id at the end of the link's path, so the list shows only that
        // series.
        assertTrue(index().itemList.items.stream().allMatch(item -> item.rank == 6));

        // A later start with the link's list as the start list keeps its query too.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sp_index_start_base", "authors").commit();
        controller.pause().stop().destroy();
        feed.clearRequests();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://rss.feedsite.example/yaruo/author_list?s=Writer"))).setup();
        idle();
        assertEquals("作者一覧 [検索:Writer] 1/1", index().titleView.getText().toString());
        assertFalse(feed.requests().toString(), feed.requests().stream().anyMatch(r -> r.contains("s=&")));
    }

    @Test
    public void messageShowsOnceAfterFirstRunAndUpgradeWhichAlsoClearsTheHttpCache() throws Exception {
        MainActivity activity = startMain();
        // On a first run MessageFragment shows an ok button, and clicking it dismisses the
        // fragment.
        View ok = activity.findViewById(R.id.ok);
        assertNotNull(ok);
        ok.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageFragment"));

        // An empty marker file in the cache directory shows whether a later start clears the HTTP
        // cache.
        File cached = new File(context.getCacheDir(), "kept");
        assertTrue(cached.createNewFile());
        controller.pause().stop().destroy();
        activity = startMain();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MessageFragment"));
        assertTrue(cached.exists());

        // Setting the stored init version to 0 makes the next start count as an upgrade, which
        // must show the message again and delete the marker file.
        activity.config.putInt(UserConfigParam.SP1_INIT_VERSION, 0);
        controller.pause().stop().destroy();
        activity = startMain();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MessageFragment"));
        assertFalse(cached.exists());
    }

    @Test
    public void analyticsAndAdsRunAtEachScreenAndShowNothing() throws Exception {
        startFeed();
        // Clearing the log leaves only this run's analytics entries to search.
        ShadowLog.clear();
        MainActivity activity = startMain();
        IndexFragment index = index();
        assertTrue(index.itemList.items.size() > 0);
        // Opening the first row's article adds a view event to the analytics log next to the
        // screen entry.
        activity.handleItemAction(ActionID.VIEW_ARTICLE, index.itemList.items.get(0));
        idle();
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(log, log.contains("screen_name=archives_0"));
        assertTrue(log, log.contains("viewArticle_"));
        ViewGroup ads = index.getView().findViewById(R.id.ads);
        // The ads container holds one view that has no children, so an ad slot exists but shows
        // nothing.
        assertEquals(1, ads.getChildCount());
        assertEquals(0, ((ViewGroup) ads.getChildAt(0)).getChildCount());
    }
}
