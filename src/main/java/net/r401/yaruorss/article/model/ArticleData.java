/*
 * Holds a count, a fixed 200 status code and a list of strings, and size() reports the list
 * length, or 0 when the list is null.
 */
package net.r401.yaruorss.article.model;

import java.util.ArrayList;

public class ArticleData {
    public int count;
    public final int statusCode;
    public final ArrayList<String> items;

    public ArticleData() {
        this.count = 0;
        // Always 200 (OK): nothing sets an error code here.
        this.statusCode = 200;
        this.items = new ArrayList<>();
    }

    public final int size() {
        return items == null ? 0 : items.size();
    }
}
