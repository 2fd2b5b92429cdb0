/*
 * Bridges page-turn calls from script in a web page to the article fragment.
 */
package net.r401.yaruorss.fragment.article;

import android.webkit.JavascriptInterface;

public class ArticleJavaScriptInterface {
    public final ArticleFragment articleFragment;

    public ArticleJavaScriptInterface(ArticleFragment articleFragment) {
        this.articleFragment = articleFragment;
    }

    /**
     * Exposed to page script; each call turns one page back or forward, and does nothing if no
     * fragment was given.
     */
    @JavascriptInterface
    public void pageBack() {
        if (articleFragment != null) {
            articleFragment.previousPage();
        }
    }

    @JavascriptInterface
    public void pageNext() {
        if (articleFragment != null) {
            articleFragment.nextPage();
        }
    }
}
