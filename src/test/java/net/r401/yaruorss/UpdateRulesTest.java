/*
 * Runs the queue jobs, the app-update check and deep-link handling under Robolectric, then checks
 * what each leaves behind: notifications, queue rows, network requests and the Base of the list on
 * screen. The helpers prepare every job test the same way. saveQueue stores a row with a chosen
 * status, withId puts its id into an intent, and run hands that intent straight to onHandleIntent,
 * so the job has finished before the next assertion. StatusService lets one static field decide
 * how a job's work ends, so the shared base class's reporting can be checked status by status.
 * Every check reads notification id 1, so each job is expected to post there.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.index.IndexFragment;
import net.r401.yaruorss.servise.BaseIntentService;
import net.r401.yaruorss.servise.UpdateCheckerService;
import net.r401.yaruorss.servise.model.Queue;
import net.r401.yaruorss.servise.model.QueueStatus;
import net.r401.yaruorss.servise.model.QueueType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules and branches the update, app-update and deep-link jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends AppTestBase {

    /** A job whose work ends with a chosen status. */
    public static class StatusService extends BaseIntentService {
        /**
         * Static because Robolectric builds the service instance, not the test. It must be set
         * before each run, and it keeps its value across tests in the same JVM.
         */
        static QueueStatus result;

        @Override
        public QueueStatus doWork() {
            return result;
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every row is an UPDATE_CHECKER_MARK job with the same arguments; only the status differs.
     * The returned value is used as the row id, both for withId and for findQueue.
     */
    private int saveQueue(QueueStatus status) {
        Queue queue = new Queue("check", QueueType.UPDATE_CHECKER_MARK, "mark1");
        queue.status = status;
        return DatabaseHelper.getInstance(context).saveQueue(queue);
    }

    private void run(Class<? extends BaseIntentService> service, Intent intent) {
        // create() runs the service's onCreate, and onHandleIntent is then called on the test
        // thread, so nothing has to be awaited afterwards.
        Robolectric.buildService(service, intent).create().get().onHandleIntent(intent);
    }

    private static Intent withId(int id) {
        // The tests rely on "ID" being the extra from which the jobs read the queue row id.
        return new Intent().putExtra("ID", id);
    }

    @Test
    public void baseIntentServiceReportsEachEndStatusAndRunsOnlyWaitingRows() {
        // FAILED is set first so that a notification would appear, and the assertion below would
        // fail, if any of the next three runs reached doWork. These runs carry no id, an id with
        // no row (9999), and a row that is CHECKING rather than WAITING.
        StatusService.result = QueueStatus.FAILED;
        run(StatusService.class, new Intent());
        run(StatusService.class, withId(9999));
        int checking = saveQueue(QueueStatus.CHECKING);
        run(StatusService.class, withId(checking));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The CHECKING row must still exist, with findQueue returning its own id.
        assertEquals(checking, DatabaseHelper.getInstance(context).findQueue(checking).id);

        // Pairs each end status with its expected notification text, where 0 stands for an empty
        // text. The NULL case needs the text to be an empty string rather than absent, because
        // String.valueOf of a missing text gives "null".
        Object[][] cases = {
                {QueueStatus.FAILED, R.string.queue_error},
                {QueueStatus.CANCELED, R.string.queue_canceled},
                {QueueStatus.ERROR_PROGRAM, R.string.queue_error},
                {QueueStatus.ERROR_NO_ITEM, R.string.queue_search_nohit},
                {QueueStatus.ERROR_NO_LOGIN, R.string.queue_error_no_login},
                {QueueStatus.ERROR_NO_LINE, R.string.queue_err_xml_loading},
                {QueueStatus.NULL, 0},
        };
        for (Object[] c : cases) {
            StatusService.result = (QueueStatus) c[0];
            // Each case gets a fresh WAITING row, since a run that reports its status is expected
            // to remove its row.
            int id = saveQueue(QueueStatus.WAITING);
            run(StatusService.class, withId(id));
            Notification n = shadowOf(notifications()).getNotification(1);
            int text = (Integer) c[1];
            assertEquals(c[0].toString(), text == 0 ? "" : context.getString(text),
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // Every outcome, even one with an empty text, must carry a tap action.
            assertNotNull(n.contentIntent);
            // findQueue returns a removed row as a queue with id 0, not as null; this check and
            // the one in the next test depend on that.
            assertEquals(0, DatabaseHelper.getInstance(context).findQueue(id).id);
        }
    }

    @Test
    public void updateCheckWithoutNetworkReportsNoLine() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the checker is expected to end as ERROR_NO_LINE, whose text in
        // the table above is queue_err_xml_loading, and to drop its row.
        shadowOf(cm).setActiveNetworkInfo(null);
        int id = saveQueue(QueueStatus.WAITING);
        run(UpdateCheckerService.class, withId(id));
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals(context.getString(R.string.queue_err_xml_loading), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, DatabaseHelper.getInstance(context).findQueue(id).id);
    }

    @Test
    public void appUpdateStaysSilentWhenNotNewerOrUnreachableAndAsksTheFreeFeed() throws Exception {
        // Starting the main screen runs the app-update check once, and it must end without a
        // notification.
        startMain();
        UpdateJobsTest.awaitUpdater();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        startFeed();
        // Raising the installed version code to 2 and cycling the activity through restart and
        // resume must trigger a second check. Exactly one request for /update.json reaches the
        // local feed. The AppUpdater shown here notifies only when latestVersionCode is above the
        // installed code, so the silence means the served code is not above 2.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(2);
        controller.pause().stop().restart().resume();
        UpdateJobsTest.awaitUpdater();
        assertEquals(1, feed.requestCount("/update.json"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Clearing the property sends the check to the app's own URL. Every URI the updater asks a
        // proxy for is recorded and routed to a loopback proxy, so no outside host is contacted.
        System.clearProperty("appupdater.url");
        // Synchronized because select is called from the updater's background thread while the
        // test thread reads the list.
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The finally restores the previous selector even if waiting fails, so later tests in the
        // JVM don't go through the recording proxy.
        try {
            controller.pause().stop().restart().resume();
            UpdateJobsTest.awaitUpdater();
        } finally {
            ProxySelector.setDefault(before);
        }
        // The free edition's JSON URL must be among the URIs asked for, and no notification may
        // follow.
        assertTrue(asked.toString(), asked.contains(URI.create("https://api.feedsite.example/updatejson/update_free.json")));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void deepLinkUrlRules() {
        startMain();
        // For example, "site_list?page=3&s=a%20b" gives SITES, page 3 and the decoded query "a b".
        // A link without page gives 1, and one without s gives "". "tag1/tag2/4" gives TAG 4 and
        // "site_list/archive_list/12" gives CATEGORY 12. An unlisted segment followed by a number
        // ("other/7") gives ARCHIVES 7.
        Object[][] cases = {
                // url, type, id, page, query
                {"https://rss.feedsite.example/yaruo/site_list?page=3&s=a%20b", ListType.SITES, 0, 3, "a b"},
                {"http://rss.feedsite.example/yaruo/author_list", ListType.AUTHORS, 0, 1, ""},
                {"http://rss.feedsite.example/yaruo/tag1", ListType.TAGS, 0, 1, ""},
                {"http://rss.feedsite.example/yaruo/tag1/tag2/4?s=x", ListType.TAG, 4, 1, "x"},
                {"http://rss.feedsite.example/yaruo/site_list/archive_list/12?page=2", ListType.CATEGORY, 12, 2, ""},
                {"http://rss.feedsite.example/yaruo/other/7?page=2", ListType.ARCHIVES, 7, 2, ""},
        };
        for (Object[] c : cases) {
            // Each link arrives as a new intent on the running activity, and idle() lets the
            // posted work finish before the fragment's Base is read; count holds the page.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse((String) c[0])));
            idle();
            Base base = ((IndexFragment) controller.get().getSupportFragmentManager().findFragmentByTag("IndexFragment")).base;
            String url = (String) c[0];
            assertEquals(url, c[1], base.type);
            assertEquals(url, c[2], base.sourceId);
            assertEquals(url, c[3], base.count);
            assertEquals(url, c[4], base.query);
        }
        // A plain ACTION_MAIN intent sent afterwards must leave the last link's list in place,
        // compared with equals.
        Base last = ((IndexFragment) controller.get().getSupportFragmentManager().findFragmentByTag("IndexFragment")).base;
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        idle();
        assertEquals(last, ((IndexFragment) controller.get().getSupportFragmentManager().findFragmentByTag("IndexFragment")).base);
    }
}
