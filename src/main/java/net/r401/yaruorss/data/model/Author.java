package net.r401.yaruorss.data.model;

/*

データ読み込み用作者クラス

 */

public class Author {
    /**
     * All counts start at zero and the name empty, so a fresh instance never holds null.
     */
    public String name;
    public int itemCount;
    public int archiveCount;

    public Author() {
        name = "";
        itemCount = 0;
        archiveCount = 0;
    }
}
