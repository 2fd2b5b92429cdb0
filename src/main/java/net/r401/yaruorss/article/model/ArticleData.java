package net.r401.yaruorss.article.model;

import java.util.ArrayList;

public class ArticleData {
    public int count;
    public final int limit;
    public final ArrayList<String> items;

    public ArticleData() {
        this.count = 0;
        // A fixed cap of 200 for every instance; nothing here enforces it on items.
        this.limit = 200;
        this.items = new ArrayList<>();
    }

    public final int size() {
        return items == null ? 0 : items.size();
    }
}
