/*
 * Extracts the inner HTML of elements matching a CSS selector, and sends a local broadcast status
 * as soon as it is built.
 */
package net.r401.android.UserAgent.worker;

import android.content.Context;

import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.common.LocalBroadCast;

import org.jsoup.Jsoup;

public class Parser {
    public String selector;
    public int position;
    public final LocalBroadCast broadcast;
    public ColorSet colorSet;

    public Parser(Context c) {
        this.broadcast = new LocalBroadCast(c);
        this.broadcast.sendStatus(101);
        this.colorSet = ColorSet.WHITE;
    }

    public String selectHtml(String body) {
        // Inner HTML of all matches is joined with newlines; no match gives an empty string, and
        // selector must be set first.
        return Jsoup.parse(body)
                .select(this.selector)
                .html();
    }
}
