/*
 * Runs one queued job per intent on the IntentService worker thread. It sets up a low-importance
 * notification channel and builder, loads the Queue row whose id comes in the "ID" extra and, only
 * if that row is still WAITING, calls doWork, which subclasses override. The status that doWork
 * returns picks the notification text, and then the row is deleted. The fields title, text, base,
 * queue and database are shared state that doWork and updateNotification read and write, so
 * onHandleIntent must set up notificationBuilder and database before either of them runs.
 */
package net.r401.yaruorss.servise;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import net.r401.android.common.LocalBroadCast;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.servise.model.Queue;
import net.r401.yaruorss.servise.model.QueueStatus;

public class BaseIntentService extends IntentService {

    /**
     * Starts as an empty Queue with id 0 and is replaced by the database row, so a lookup that
     * finds nothing still fails the id check before doWork.
     */
    public Queue queue = new Queue();
    public DatabaseHelper database;
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;

    /**
     * When a subclass sets this, it is put on the tap intent as the "BASE" extra; if it stays
     * null, the main screen opens with no extra.
     */
    public Base base;
    public String title = "";
    public String text = "";

    public BaseIntentService() {
        super("UpdateIntentService");
    }

    /**
     * The base version does no work; its NULL result falls to the default branch and shows a plain
     * finished notification.
     */
    public QueueStatus doWork(){
        return QueueStatus.NULL;
    }

    @Override
    public final void onHandleIntent(Intent intent) {

        // Every outcome except CANCELED finishes with PROC_END, so nearly all endings get a tap
        // action and the status broadcast.
        QueueStatus finishState = QueueStatus.PROC_END;

        // Notification channels exist only from Android O; the id "YaruoRSS" must match the
        // channel id given to the builder below, or the notifications have no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "YaruoRSS";
            CharSequence name = "更新確認";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(true);

            // Register the channel with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "YaruoRSS");
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);

        // A missing intent or extra gives id 0, which still runs findQueue but always skips doWork
        // at the check below.
        int id = intent != null ? intent.getIntExtra("ID", 0) : 0;

        // If the lookup throws, an error notification is shown and the method returns before any
        // work or delete.
        try {
            database = DatabaseHelper.getInstance(getApplicationContext());
            queue = database.findQueue(id);
        } catch (RuntimeException e){
            text = getString(R.string.queue_error);
            updateNotification(finishState);
            return;
        }

        // An unknown id, a row id of 0 or any status other than WAITING ends the intent with no
        // notification.
        if (id != 0 && queue.id != 0 && queue.status == QueueStatus.WAITING) {

            QueueStatus returnStatus = doWork();
            switch (returnStatus) {
                case FAILED:
                    text = getString(R.string.queue_error);
                    updateNotification(finishState);
                    break;
                case CANCELED:
                    text = getString(R.string.queue_canceled);
                    // CANCELED and PROC_END take the same branch in updateNotification, so this
                    // differs from the other cases only in its text.
                    updateNotification(QueueStatus.CANCELED);
                    break;
                case ERROR_PROGRAM:
                    text = getString(R.string.queue_error);
                    updateNotification(finishState);
                    break;
                case ERROR_NO_ITEM:
                    text = getString(R.string.queue_search_nohit);
                    updateNotification(finishState);
                    break;
                case ERROR_NO_LOGIN:
                    text = getString(R.string.queue_error_no_login);
                    updateNotification(finishState);
                    break;
                case ERROR_NO_LINE:
                    text = getString(R.string.queue_err_xml_loading);
                    updateNotification(finishState);
                    break;
                default:
                    updateNotification(finishState);
                    break;
            }

            // The row is deleted after every outcome, failures included, so a failed job is not
            // retried from the queue.
            try {
                database.deleteQueue(queue.id);
            } catch (RuntimeException e){
                text = getString(R.string.queue_error);
                updateNotification(finishState);
            }
        }
    }

    /**
     * Pushes the current title and text to notification id 1, so each call replaces the previous
     * one. Only CANCELED and PROC_END attach a tap intent and send the broadcast; other statuses,
     * such as CHECKING, only refresh the content. The builder keeps a content intent set by an
     * earlier call.
     */
    public final void updateNotification(QueueStatus finishStatus) {
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent;
        switch (finishStatus) {
            // Finished states open the main screen on tap and notify listeners.
            case CANCELED:
            case PROC_END:
                if (base != null) {
                    intent.putExtra("BASE", base);
                }
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntentWithParentStack(intent);
                // FLAG_UPDATE_CURRENT with request code 0 makes each call overwrite the extras, so
                // the latest base is what opens. FLAG_IMMUTABLE is required from target SDK 31.
                pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                new LocalBroadCast(getApplicationContext()).sendStatus(1001);
                break;
        }

        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

}
