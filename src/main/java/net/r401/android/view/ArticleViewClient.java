/*
 * WebViewClient that, when a page finishes loading, restores a saved scroll position given as a
 * percent and notifies the ArticleFragment behind the callback. The jump runs 0.5 s later with the
 * view hidden during it. The percent is cleared at once, so later loads start at the top.
 */
package net.r401.android.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.r401.yaruorss.fragment.article.ArticleFragment;

public class ArticleViewClient extends WebViewClient {
    public final ArticleViewCallback callback;
    public int scrollPercent;

    public ArticleViewClient(ArticleViewCallback callback, int scrollPercent) {
        this.callback = callback;
        this.scrollPercent = scrollPercent;
    }

    @Override
    public final void onPageFinished(WebView v, String url) { // 処理終了後
        super.onPageFinished(v, url);
        // View v …loadUrl を呼び出した WebView のインスタンス
        // String url …読み込まれた URL
        /*
          表示されたタイミングでスクロール先に表示して、即表示
         */
        final ArticleView articleView = (ArticleView) v;
        // The ratio is captured before scrollPercent is cleared below, so the delayed task still
        // sees the saved value. For example, 25 with range 3000 and height 1000 scrolls to 500.
        final double fRatio = (double) this.scrollPercent / 100.0;
        articleView.postDelayed(
                new Runnable() {
                    @Override
                    public final void run() {
                        int articleViewRange;
                        articleView.setVisibility(WebView.INVISIBLE);
                        // Uses range minus height like getBottomY and scrollToPercent, so saved
                        // and restored positions agree.
                        articleViewRange = ArticleView.getScrollRange(articleView) - articleView.getHeight();
                        articleView.setScrollY((int) ((double) articleViewRange * fRatio));
                        articleView.setVisibility(WebView.VISIBLE);
                    }
                },
                500); // 0.5sec
        scrollPercent = 0;

        ArticleFragment callbackFp = (ArticleFragment) this.callback;
        // On the first finished load after initialized is set, the back history is cleared once
        // and the flag is dropped.
        if (callbackFp.initialized) { //noinspection ConstantConditions
            callbackFp.articleView.clearHistory();
            callbackFp.initialized = false;
        }

        // Every finished load refreshes the bookmark with true.
        callbackFp.updateBookmark(true);
    }
}
