/*
 * Empty data model with no fields and only a no-argument constructor.
 */
package net.r401.android.UserAgent.model;

public class Article {

    public Article() {
    }
}
