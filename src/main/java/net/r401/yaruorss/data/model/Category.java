package net.r401.yaruorss.data.model;

/*

データ読み込み用カテゴリクラス

 */

public class Category {
    /**
     * Both ids start at zero and the name empty, so a fresh instance never holds null.
     */
    public String name;
    public int id;
    public int jid;

    public Category() {
        name = "";
        id = 0;
        jid = 0;
    }
}
