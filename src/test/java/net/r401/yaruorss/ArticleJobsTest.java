/*
 * Drives MainActivity through the article screen under Robolectric. Each test starts a FeedServer,
 * either on its default data or on the patched copy from startLongFeed, and opens an archive row
 * with open(). It then works the ArticleFragment's WebView, page label, JavaScript interface and
 * toolbar, and checks what they show. ShadowDrawnWebView reports a 3000 px scroll range and open()
 * gives the view an 800 px frame, so scrolling and page turns see a page taller than its view.
 * Robolectric never calls onPageFinished itself, so tests call pageFinished after every load they
 * go on to scroll or measure.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import feedserver.FeedServer;

import net.r401.yaruorss.fragment.article.ArticleFragment;
import net.r401.yaruorss.fragment.article.ArticleJavaScriptInterface;
import net.r401.yaruorss.fragment.index.IndexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The article jobs of issue 5, run as a user would: tap an archive row, then the article's own controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleJobsTest.ShadowDrawnWebView.class)
public class ArticleJobsTest extends AppTestBase {

    /**
     * Set by each test from startMain; index(), article() and open() all read fragments through
     * it, so it must be set before they are called.
     */
    private MainActivity activity;

    /** The stand-in server on its own data, but 101 holds 2500 lines (a blank one every 100) and 103's page is missing. */
    private void startLongFeed() throws IOException {
        // Parses the server's default data as a Gson tree, so that only two archive entries change
        // and every other archive stays as the other tests see it.
        JsonObject data = new Gson().fromJson(Files.readString(FeedServer.DEFAULT_DATA), JsonObject.class);
        for (JsonElement e : data.getAsJsonArray("archives")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsInt() == 101) {
                JsonArray text = new JsonArray();
                for (int i = 1; i <= 2500; i++) text.add(i % 100 == 0 ? "" : "line " + i);
                // Drops "lines" before adding "text", so only the 2500-line text is left on this
                // entry.
                a.remove("lines");
                a.add("text", text);
            } else if (a.get("id").getAsInt() == 103) {
                // The server answers this path with 404, which is what
                // aPageThatFailsShowsTheErrorViewWithReloadAndBrowser checks.
                a.addProperty("url", "/pages/999.html");
            }
        }
        // The patched data has to be a file because FeedServer.start takes the data as a path; the
        // file is deleted when the JVM exits.
        Path file = Files.createTempFile("feed", ".json");
        Files.writeString(file, data.toString());
        file.toFile().deleteOnExit();
        feed = FeedServer.start(0, file);
        // Only feed.url is pointed at the new server; appupdater.url keeps the closed-port address
        // set in setUpApp.
        System.setProperty("feed.url", feed.baseUrl());
    }

    private IndexFragment index() {
        return (IndexFragment) activity.getSupportFragmentManager().findFragmentByTag("IndexFragment");
    }

    private ArticleFragment article() {
        return (ArticleFragment) activity.getSupportFragmentManager().findFragmentByTag("ArticleFragment");
    }

    /** Taps the archive row with this id (paging the index forward to it) and waits for the article to load. */
    private ArticleFragment open(int id) {
        String shown = "";
        while (true) {
            // Idles, at most 30 times, while the title still equals the one shown before the last
            // page turn or the progress bar is visible. On the first pass shown is "", so it waits
            // only until some title appears and loading has ended.
            for (int i = 0; i < 30 && (index().titleView.getText().toString().equals(shown) || index().progressBar.getVisibility() == View.VISIBLE); i++) idle();
            ListView list = index().listView;
            // Searches the loaded items for the sourceId rather than a row position, because the
            // row's place on the page depends on the server's data.
            for (int pos = 0; pos < index().itemList.items.size(); pos++) {
                if (index().itemList.items.get(pos).sourceId == id) {
                    // Clicks a freshly built row view, passing the position as both position and
                    // id, the way a tap reaches the list's click listener.
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                    idle();
                    // Waits up to 30 idles for the article's progress bar to hide, so callers see
                    // a finished load or its error view.
                    for (int i = 0; i < 30 && article().progressBar.getVisibility() == View.VISIBLE; i++) idle();
                    // the 800 px high frame a device lays out (Robolectric's WebView leaves its frame to the engine)
                    ReflectionHelpers.setField(View.class, article().articleView, "mBottom", 800);
                    // The frame is set after loading because the assertions on scrollY, such as
                    // 2200 at the bottom, rely on this 800 px height.
                    return article();
                }
            }
            // Not on this page: the title is kept so the wait above can tell when the next page
            // has arrived. The loop ends only by returning a found row.
            shown = index().titleView.getText().toString();
            index().nextButton.performClick();
        }
    }

    /** What the WebView does once it has drawn the page it was given. */
    private void pageFinished(ArticleFragment a) {
        // Calls the registered WebViewClient's onPageFinished by hand, passing the current item's
        // content as the URL argument.
        shadowOf(a.articleView).getWebViewClient().onPageFinished(a.articleView, a.currentItem.content);
        // Advances the main looper's clock by a second, so that work the fragment posts with a
        // delay after the page finishes also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A WebView as a device draws these pages: 3000 px tall (Robolectric's draws nothing). */
    @Implements(WebView.class)
    public static class ShadowDrawnWebView extends ShadowWebView {
        @Implementation
        protected int computeVerticalScrollRange() {
            // With the 800 px frame set in open(), the bottom scroll position is 3000 - 800 =
            // 2200, the value the tests use for the last screenful.
            return 3000;
        }
    }

    private static String html(ArticleFragment a) {
        // The HTML last given to loadDataWithBaseURL, that is the decorated page; it is null if
        // nothing was loaded that way.
        return shadowOf(a.articleView).getLastLoadDataWithBaseURL().data;
    }

    private static String page(ArticleFragment a) {
        return a.pageView.getText().toString();
    }

    private static ArticleJavaScriptInterface js(ArticleFragment a) {
        // The object registered under "appJsInterface", the name the page's own arrow buttons
        // call, so calls on it stand for taps on those buttons.
        return (ArticleJavaScriptInterface) shadowOf(a.articleView).getJavascriptInterface("appJsInterface");
    }

    private static void touch(View v, int action, int y) {
        // Sends one event at x = 100 with downTime and eventTime 0, so a DOWN, MOVE, UP sequence
        // reads as a single drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void openShowsTheTextWithHeaderSplitIntoPages() throws Exception {
        startLongFeed();
        activity = startMain();
        ArticleFragment a = open(101);
        pageFinished(a);

        assertEquals("1 / 3", page(a));
        assertTrue(html(a).contains("<h1>やる夫は勇者になるようです 第1話</h1>"));
        assertTrue(html(a).contains("<pre id=\"aanovel\">line 1\nline 2\n"));
        assertFalse(html(a).contains("line 1101"));
        assertEquals(View.VISIBLE, a.articleView.getVisibility());
        assertEquals(View.GONE, a.messageView.getVisibility());
    }

    @Test
    public void pageTurnsByPageButtonsPullingPastAnEdgeAndVolumeKeys() throws Exception {
        startLongFeed();
        // Written before startMain so the activity reads it at start-up; the volume-key steps at
        // the end of this test depend on it.
        new UserConfig(context).prefs.edit().putString("sp_volume_button_scroll", "1").commit();
        activity = startMain();
        ArticleFragment a = open(101);
        pageFinished(a);

        // in-page buttons: page 1 has only "next", the middle page both
        assertFalse(html(a).contains("appJsInterface.pageBack()"));
        assertTrue(html(a).contains("appJsInterface.pageNext()"));
        // Calls the interface directly, as the page's "next" arrow does through JavaScript.
        js(a).pageNext();
        assertEquals("2 / 3", page(a));
        assertTrue(html(a).contains("appJsInterface.pageBack()") && html(a).contains("appJsInterface.pageNext()"));
        // The title header is only on page 1; later pages carry only the arrows.
        assertFalse(html(a).contains("<header"));
        js(a).pageBack();
        assertEquals("1 / 3", page(a));

        // pulling up past the bottom edge turns to the next page; pulling down past the top, back
        pageFinished(a);
        // 2200 is the bottom (3000 - 800); a 200 px pull upward (y 500 to 300) from there goes
        // past the edge and turns the page.
        a.articleView.setScrollY(2200);
        touch(a.articleView, MotionEvent.ACTION_DOWN, 500);
        touch(a.articleView, MotionEvent.ACTION_MOVE, 300);
        touch(a.articleView, MotionEvent.ACTION_UP, 300);
        assertEquals("2 / 3", page(a));
        pageFinished(a);
        touch(a.articleView, MotionEvent.ACTION_DOWN, 100); // a pull right after a turn waits for one more lift
        touch(a.articleView, MotionEvent.ACTION_UP, 100);
        // New pages start at scrollY 0, so this 200 px pull downward (y 100 to 300) goes past the
        // top edge.
        touch(a.articleView, MotionEvent.ACTION_DOWN, 100);
        touch(a.articleView, MotionEvent.ACTION_MOVE, 300);
        touch(a.articleView, MotionEvent.ACTION_UP, 300);
        assertEquals("1 / 3", page(a));
        pageFinished(a);
        // Turning back lands at the bottom of the previous page, 2200, not at its top.
        assertEquals(2200, a.articleView.getScrollY());

        // volume down scrolls by a step, and turns the page only at the bottom; volume up at the top turns back
        a.articleView.setScrollY(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The step scroll is only checked after the looper has run a second of time, so scrolling
        // posted or animated by the key handler has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 1000 is short of the bottom 2200, so the key only scrolls by scrollStep and the page
        // stays the same.
        assertEquals(1000 + a.scrollStep, a.articleView.getScrollY());
        assertEquals("1 / 3", page(a));
        a.articleView.setScrollY(2200);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("2 / 3", page(a));
        pageFinished(a);
        // Page 2 has just loaded at scrollY 0, so volume up is at the top and turns back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("1 / 3", page(a));
    }

    @Test
    public void secondOpenComesFromTheArticleCacheWithoutARequest() throws Exception {
        startFeed();
        activity = startMain();
        open(102);
        activity.findViewById(R.id.button_back).performClick();
        idle();
        // The request log is cleared, so the assertion below covers only the second open; both the
        // index and the article must come from cache.
        feed.clearRequests();

        ArticleFragment a = open(102);
        assertEquals("[]", feed.requests().toString());
        // The article's entities stay escaped in the HTML, so "<" and ">" from the text cannot
        // become markup.
        assertTrue(html(a).contains("a &lt; b &amp; c &gt; d"));
        assertEquals("1 / 1", page(a));
    }

    @Test
    public void leavingSavesThePositionAndTheBookmarkReturnsThere() throws Exception {
        startLongFeed();
        activity = startMain();
        ArticleFragment a = open(101);
        js(a).pageNext();
        // 1100 of the 2200 px range is 50 %, the score that should be saved when the article is
        // left.
        a.articleView.setScrollY(1100); // half way down page 2 of 3: 50 %
        activity.findViewById(R.id.button_back).performClick();
        idle();

        a = open(101);
        pageFinished(a);
        // A reopened article starts on page 1; the saved place is only offered through the
        // bookmark view.
        assertEquals("1 / 3", page(a));
        assertEquals(50, (int) a.currentItem.score);
        assertEquals(View.VISIBLE, a.bookmarkView.getVisibility());
        a.bookmarkView.performClick();
        pageFinished(a);
        assertEquals("2 / 3", page(a));
        // Position is restored to within 30 px of the 1100 px where the article was left.
        assertEquals(1100, a.articleView.getScrollY(), 30);
        // Once used, the bookmark view hides.
        assertEquals(View.GONE, a.bookmarkView.getVisibility());
    }

    @Test
    public void bottomToolbarBackOptionAndMore() throws Exception {
        startFeed();
        activity = startMain();
        open(102);
        activity.findViewById(R.id.button_option).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ModeSettingFragment"));
        // Closes the option panel before the next button is pressed, so each overlay fragment is
        // looked up on its own.
        activity.dismissOverlays();
        idle();
        activity.findViewById(R.id.button_more).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ContextMenuFragment"));
        activity.dismissOverlays();
        idle();
        activity.findViewById(R.id.button_back).performClick();
        idle();
        // Back removes the article fragment, so nothing is found under its tag.
        assertNull(article());
    }

    @Test
    public void modeSettingsPanelChangesTheOpenArticle() throws Exception {
        startFeed();
        activity = startMain();
        ArticleFragment a = open(102);
        activity.findViewById(R.id.button_option).performClick();
        idle();

        activity.findViewById(R.id.rotation_mode2).performClick();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.color_theme1).performClick();
        // Colour, font and shadow changes reach the open page through a loaded JavaScript URL that
        // sets styles, rather than through a new page.
        assertTrue(shadowOf(a.articleView).getLastLoadedUrl().contains("document.body.style.backgroundColor=\"#f3f3f3\""));
        activity.findViewById(R.id.font_name1).performClick();
        assertTrue(shadowOf(a.articleView).getLastLoadedUrl().contains("style.fontFamily=\"Monapo\""));
        // The script sent for the font change must not contain an alert( call.
        assertFalse(shadowOf(a.articleView).getLastLoadedUrl().contains("alert("));
        activity.findViewById(R.id.font_bold).performClick();
        assertTrue(shadowOf(a.articleView).getLastLoadedUrl().contains("style.textShadow=\"0 0 1px black\""));
        activity.findViewById(R.id.mini_scale).performClick();
        assertTrue(a.miniScale);
        activity.findViewById(R.id.text_selectable).performClick();
        // Text selection, by contrast, rebuilds the page, and the new HTML keeps the colour and
        // font chosen above.
        assertFalse(html(a).contains("-webkit-user-select: none"));
        assertTrue(html(a).contains("background-color: #f3f3f3") && html(a).contains("font-family: Monapo"));
        assertEquals(View.GONE, a.progressBar.getVisibility());

        // 15 "minus" taps stop at a text zoom of 40 and 50 "plus" taps at 250, so both ends are
        // clamped.
        for (int i = 0; i < 15; i++) activity.findViewById(R.id.button_font_size_minus).performClick();
        assertEquals(40, a.articleView.getSettings().getTextZoom());
        for (int i = 0; i < 50; i++) activity.findViewById(R.id.button_font_size_plus).performClick();
        assertEquals(250, a.articleView.getSettings().getTextZoom());

        ((SeekBar) activity.findViewById(R.id.seek_article_scroll)).setProgress(50);
        // Progress 50 on the scroll bar maps to half the 2200 px range, 1100.
        assertEquals(1100, a.articleView.getScrollY());

        activity.findViewById(R.id.bt_reload).performClick();
        for (int i = 0; i < 30 && a.progressBar.getVisibility() == View.VISIBLE; i++) idle();
        // Reload fetches the page again even though it is cached: two requests in all for this
        // path.
        assertEquals(2, feed.requestCount("/pages/102.html"));
        assertTrue(html(a).contains("a &lt; b &amp; c &gt; d"));
    }

    @Test
    public void aPageThatFailsShowsTheErrorViewWithReloadAndBrowser() throws Exception {
        startLongFeed();
        activity = startMain();
        // Archive 103 was pointed at /pages/999.html in startLongFeed.
        ArticleFragment a = open(103); // its page answers 404
        assertEquals(View.VISIBLE, a.messageView.getVisibility());
        assertEquals(View.VISIBLE, a.reloadButton.getVisibility());
        // A failed page is never handed to the WebView.
        assertNull(shadowOf(a.articleView).getLastLoadDataWithBaseURL());
        a.browserButton.performClick();
        // The browser button starts an activity on the page's own address, taken from the
        // archive's url.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/pages/999.html"));

        activity.findViewById(R.id.button_back).performClick();
        idle();
        // With the server stopped, 138 fails on the connection instead of on a status, and shows
        // the same three views.
        feed.stop();
        a = open(138);
        assertEquals(View.VISIBLE, a.messageView.getVisibility());
        assertEquals(View.VISIBLE, a.reloadButton.getVisibility());
        assertEquals(View.VISIBLE, a.browserButton.getVisibility());
        assertNull(shadowOf(a.articleView).getLastLoadDataWithBaseURL());
    }
}
