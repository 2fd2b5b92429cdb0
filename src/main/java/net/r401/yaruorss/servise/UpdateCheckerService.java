/*
 * Checks each item of the list chosen by the queue's listKey, one at a time, and shows progress in
 * the shared notification. For each item it loads the list through DataManager and, when entries
 * come back, stores the new date with updateCache and keeps that base, so the finished
 * notification opens the last list that loaded. It returns ERROR_NO_LINE when there is no network,
 * ERROR_PROGRAM on any runtime failure, and NULL after deleting its own queue row.
 */
package net.r401.yaruorss.servise;

import java.util.ArrayList;
import java.util.List;

import net.r401.android.common.Util;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.DataManager;
import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ItemList;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.servise.model.QueueStatus;

public class UpdateCheckerService extends BaseIntentService {

    public UpdateCheckerService() {
        super();
    }

    @Override
    public final QueueStatus doWork(){

        QueueStatus finishState = QueueStatus.ERROR_PROGRAM;
        title = getString(R.string.queue_check);
        text = getString(R.string.queue_start);
        // Passing CANCELED here attaches the tap intent and sends the broadcast as the run starts.
        updateNotification(QueueStatus.CANCELED);

        if (!Util.isNetworkConnected(getApplicationContext())){
            return QueueStatus.ERROR_NO_LINE;
        }

        List<Item> items;
        try {
            // The items are copied into a new list before the loop walks them.
            items = new ArrayList<>(database.listItems(ListType.fromValue(queue.listKey)).items);
        } catch (RuntimeException e){
            return finishState;
        }

        DataManager dataManager = new DataManager(getApplicationContext());

        // Progress counts from 1, so with 3 items the bar reads 1/3, 2/3, 3/3 and is full on the
        // last item.
        int count = 1;
        for (Item item : items) {

            // Short pause between checks
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            title = item.title;
            text = getString(R.string.queue_now_checking);
            notificationBuilder.setProgress(items.size(), count, false);
            updateNotification(QueueStatus.CHECKING);

            try {
                ItemList itemList = dataManager.loadList(BIConverter.toBase(item));
                if (itemList.items.size() > 0) {
                    base = itemList.base;
                    base.type = ListType.fromValue(queue.listKey);
                    database.updateCache(item.id, itemList.base.date);
                }
            } catch (RuntimeException e){
                // One failing item stops the whole run; the dates already stored for earlier items
                // stay.
                return finishState;
            }

            count++;
        }

        try {
            // The row is deleted here, and onHandleIntent deletes the same id again after this
            // returns.
            database.deleteQueue(queue.id);
        } catch (RuntimeException e){
            return finishState;
        }

        title = getString(R.string.queue_check);
        text = getString(R.string.queue_finished);
        updateNotification(QueueStatus.CANCELED);

        return QueueStatus.NULL;
    }
}
