/*
 * Gson data classes for the JSON listing responses. Each wrapper pairs one header object under the
 * "base" key with rows under a key named for what is listed; the rows are a list everywhere except
 * in Archive. JIConverter reads these objects and turns them into models. Stem and Leaf use boxed
 * numbers and field names that equal the JSON keys, so a key absent from the JSON leaves its field
 * null, which JIConverter then replaces with a default.
 */
package net.r401.yaruorss.data.web;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JsonEntry {

    /**
     * Holds a single row under "archive" instead of a list, and does not extend Entry.
     */
    public static class Archive {
        @SerializedName("base") public Stem stem;
        @SerializedName("archive") public Leaf leaf;

        public Archive(Stem stem, Leaf leaf) {
            this.stem = stem;
            this.leaf = leaf;
        }
    }

    /**
     * Subclasses of Entry redeclare stem and leaves as public fields, which hide Entry's protected
     * fields of the same names. Gson fills the subclass fields from "base" and the list key. Code
     * that reads through the subclass type, as JIConverter does with Archives and Categories, gets
     * those fields.
     */
    public static class Tags extends Entry {
        @SerializedName("base") public Stem stem;
        /**
         * The rows come from the "tags" key; Categories, Sites, Authors and Archives differ from
         * this class only in that key.
         */
        @SerializedName("tags") public ArrayList<Leaf> leaves;

        public Tags(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }

    public static class Categories extends Entry {
        @SerializedName("base") public Stem stem;
        @SerializedName("categories") public ArrayList<Leaf> leaves;

        public Categories(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }

    public static class Sites extends Entry {
        @SerializedName("base") public Stem stem;
        @SerializedName("sites") public ArrayList<Leaf> leaves;

        public Sites(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }

    public static class Authors extends Entry {
        @SerializedName("base") public Stem stem;
        @SerializedName("authors") public ArrayList<Leaf> leaves;

        public Authors(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }

    public static class Archives extends Entry {

        @SerializedName("base")
        public Stem stem;
        @SerializedName("archives")
        public ArrayList<Leaf> leaves;

        public Archives(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }

    /**
     * Common base type of the list wrappers; its own stem and leaves have no SerializedName, so
     * they are filled only from JSON keys literally named "stem" and "leaves".
     */
    public static class Entry {
        protected Stem stem;
        protected ArrayList<Leaf> leaves;
    }

    /**
     * Header of a listing; compared with Leaf it adds page and pages and lacks selector, url,
     * search and desc.
     */
    public static class Stem {
        public Integer id;
        public String name;
        public String date;
        public String type;
        public Integer site_id;
        public String site_name;
        public Integer category_id;
        public String category_name;
        public Integer author_id;
        public String author_trip;
        public Integer page;
        public Integer pages;

        public Stem(Integer id, String name, String date, String type, Integer site_id, String site_name, Integer category_id, String category_name, Integer author_id, String author_trip, Integer page, Integer pages) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.type = type;
            this.site_id = site_id;
            this.site_name = site_name;
            this.category_id = category_id;
            this.category_name = category_name;
            this.author_id = author_id;
            this.author_trip = author_trip;
            this.page = page;
            this.pages = pages;
        }
    }

    /**
     * One row of a listing; JIConverter copies every field except selector into an Item.
     */
    public static class Leaf {
        public Integer id;
        public String name;
        public String date;
        public String type;
        public Integer site_id;
        public String site_name;
        public Integer category_id;
        public String category_name;
        public Integer author_id;
        public String author_trip;
        public String selector;
        public String url;
        public String search;
        public String desc;

        public Leaf(Integer id, String name, String date, String type, Integer site_id, String site_name, Integer category_id, String category_name, Integer author_id, String author_trip, String selector, String url, String search, String desc) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.type = type;
            this.site_id = site_id;
            this.site_name = site_name;
            this.category_id = category_id;
            this.category_name = category_name;
            this.author_id = author_id;
            this.author_trip = author_trip;
            this.selector = selector;
            this.url = url;
            this.search = search;
            this.desc = desc;
        }
    }
}
