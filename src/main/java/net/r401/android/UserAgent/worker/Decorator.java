/*
 * Wraps an article body in a full HTML page: a header with escaped title, author and date, the
 * sanitized body, and a stylesheet built from the public font, size, line-height and color fields.
 * Callers set those fields and then call decorate, which recomputes padding before building the
 * CSS because buildStyle reads the padding strings.
 */
package net.r401.android.UserAgent.worker;

import android.annotation.SuppressLint;

import net.r401.android.UserAgent.model.ColorSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;

public class Decorator {
    /**
     * Final and false, so buildStyle always appends the rule that blocks text selection and the
     * long-press callout.
     */
    public final Boolean userSelectable = false;
    public ColorSet colorSet;
    public String title;
    public String author;
    public String date;

    public String fontFamily;
    public int fontSize;
    /**
     * Written into the html rule and into -webkit-text-size-adjust as a percentage; 100 leaves
     * text unscaled.
     */
    public int textSizePercent = 100;

    /**
     * Set once here; updatePadding turns it into the same pixel value on all four sides of the
     * content.
     */
    public final int basePadding;
    public String bodyPadding;
    public String aanovelPadding;
    public float lineHeight;

    public Decorator() {
        this.basePadding = 20;
        fontSize = 16;
        lineHeight = 1.6f;
        fontFamily = "sans-serif";
        colorSet = ColorSet.WHITE;
    }

    public String buildHeader() {
        // Null fields render as the literal text null, because escapeText passes them through
        // String.valueOf.
        return "<header id=\"title\"><h1>" + escapeText(title) + "</h1><ul><li>" + escapeText(author) + "</li><li style=\"font-size:0.7em; padding-left: 0.3em;\">" + escapeText(date) + "</li></ul></header>";
    }

    private static String escapeText(String text) {
        // Entity-escaping keeps markup inside a title or author name from being parsed as HTML.
        return Entities.escape(String.valueOf(text));
    }

    public String decorate(String body) {
        // Must run before buildStyle: the padding strings start out null and would otherwise be
        // appended as null.
        this.updatePadding();
        String style = this.buildStyle();
        // The body passes through Jsoup's relaxed safelist, which strips tags and attributes
        // outside it, such as script elements, before insertion.
        return  "<html>" +
                "<head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                    "<style type='text/css'>" +
                    "<!--" + style + "--></style>" +
                "</head>" +
                this.buildHeader() +
                "<div id=\"aanovel\">" + Jsoup.clean(body, Safelist.relaxed()) + "</div>" +
                "</body></html>";
    }

    /**
     * Assembles one CSS string in rule order; header text is two pixels smaller than the title, so
     * the default 16 gives a 14px header and a 16px h1.
     */
    public String buildStyle() {
        StringBuilder sb = new StringBuilder();

        // html
        sb.append(" html {")
                .append(textSizePercent)
                .append(";} ");

        // addtional font
        sb.append(" @font-face { font-family: AAfont; src:url(\"file:///android_asset/fonts/monapo.ttf\"); } ");

        // body
        sb.append(" body { margin:0; ")
                .append(bodyPadding)
                .append(" font-family: ")
                .append(fontFamily)
                .append(";  background-color: #")
                .append(colorSet.getBackgroundColor())
                .append("; color: #")
                .append(colorSet.getTextColor())
                .append(";  -webkit-text-size-adjust: ")
                .append(textSizePercent)
                .append("%; } ");

        // header
        sb.append(" header { border: solid 1px #")
                .append(colorSet.getTextColor()).append("; ")
                .append("margin: 0.5em; padding: 0.5em; ")
                .append(" font-family:").append(fontFamily).append("; ")
                .append("line-height:").append(lineHeight).append("; ")
                .append("font-size:").append(fontSize - 2).append("px; } ")
                .append(" header>h1    { margin:0; font-size:").append(fontSize).append("px;} ")
                .append(" header>ul    { margin:0; padding: 0;} ")
                .append(" header>ul>li { list-style-type: none; word-wrap: break-word} ");

        // main content
        sb.append(" #aanovel { ")
                .append(aanovelPadding)
                .append(" line-height:")
                .append(lineHeight)
                .append("; font-family: ")
                .append(fontFamily)
                .append(";   ")
                .append(" font-size:").append(fontSize).append("px; word-wrap: break-word; ")
                .append(" } ");

        // img
        sb.append("img {max-width:100%; height: auto;} ");

        // header of content
        sb.append(" #aanovel h1, #aanovel h2, #aanovel h3 { font-size: 1.2em; } ");

        // term
        sb.append(" #aanovel dl, #aanovel dd { margin: 0; padding: 0; } ")
                .append(" #aanovel dt  { margin: 1em 0;  } ")
                .append(" #aanovel dd  { margin: 1em 0;  } ");

        // list
        sb.append(" #aanovel ul  { list-style-type: none;} ")
                .append(" #aanovel div { margin: 1em 0; padding: 0;  } ");

        // quotation
        sb.append(" #aanovel blockquote { margin: 1em; padding: 0em; } ");

        if (!userSelectable) {
            sb.append("\n").append(" * { -webkit-user-select: none; -webkit-touch-callout: none; }");
        }

        return  sb.toString();
    }

    @SuppressLint("DefaultLocale")
    public void updatePadding() {
        this.bodyPadding = " padding: 8px 0 150px 0em; ";
        // With basePadding 20 this yields " padding: 20px 20px 20px 20px; "; the body padding is
        // fixed and leaves 150px below the text.
        this.aanovelPadding = String.format(" padding: %spx %spx %spx %spx; ", basePadding, basePadding, basePadding, basePadding);
    }
}
