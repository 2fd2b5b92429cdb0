/*
 * Holds one Article created with the publisher; publish accepts a URL but only reads the article's
 * class.
 */
package net.r401.android.UserAgent.worker;

import net.r401.android.UserAgent.model.Article;

public class Publisher {
    public final Article article;

    public Publisher() {
        this.article = new Article();
    }

    public void publish(String url) {
        this.article.getClass();
    }
}
