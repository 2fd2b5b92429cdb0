package net.r401.yaruorss;

import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.fragment.index.IndexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test (Surefire's default name patterns skip it): starts the stand-in feed server,
 * points the app at it (feed.url, appupdater.url), launches MainActivity as the system would, waits for the start
 * list and prints what the index shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        startFeed();
        MainActivity activity = startMain();
        IndexFragment index = (IndexFragment) activity.getSupportFragmentManager().findFragmentByTag("IndexFragment");
        // Up to 40 idle rounds, until the index's load subscription exists and has unsubscribed.
        // What shows after that is printed even if loading never ended.
        for (int i = 0; i < 40 && !(index.loadSubscription != null && index.loadSubscription.isUnsubscribed()); i++) {
            idle();
        }
        System.out.println("[app] feed: " + feed.baseUrl());
        System.out.println("[app] toolbar: " + activity.toolbarSpinner.getBase(activity.spinner.getSelectedItemPosition()).title);
        System.out.println("[app] list: " + index.titleView.getText());
        for (Item item : index.itemList.items) {
            // Newlines are flattened so each row prints on one line.
            System.out.println("[app] row: " + item.style.title.replace('\n', ' ') + " | " + item.style.subtitle.replace('\n', ' '));
        }
        // The message is printed only when the view is shown.
        if (index.messageView.isShown()) {
            System.out.println("[app] message: " + index.messageTitle.getText() + " " + index.messageDescription.getText());
        }
    }
}
