package net.r401.yaruorss.data.model;

/*

データ読み込み用作者クラス

 */

public class Author {
    /**
     * Both ids start at zero and the name empty, so a fresh instance never holds null.
     */
    public String name;
    public int id;
    public int jid;

    public Author() {
        name = "";
        id = 0;
        jid = 0;
    }
}
