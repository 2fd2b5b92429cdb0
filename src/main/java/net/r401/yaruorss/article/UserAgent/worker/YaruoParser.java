/*
 * Reduces a fetched web page to the text of one article, ready to be placed in a pre block.
 * selectHtml parses the page with jsoup and keeps the parts matching the inherited selector. It
 * strips scripts, forms, ads and related-link blocks using shared rules plus extra rules chosen by
 * the inherited position field. It then serialises the result and flattens it with re2j regex
 * replacements, finishing by escaping stray angle brackets. colorSet decides whether inline
 * colours are removed, and progress goes out through broadcast.sendStatus(101) during the work.
 */
package net.r401.yaruorss.article.UserAgent.worker;

import android.content.Context;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.UserAgent.worker.Parser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YaruoParser extends Parser {

    public YaruoParser(Context context) {
        super(context);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public final String selectHtml(String orig) {

        Document doc = Jsoup.parse(orig);
        Elements srcHtml = doc.select(selector);

        final long start = System.currentTimeMillis();

        ArrayList<String> cleansers = new ArrayList<>(Arrays.asList(
                "script",
                "noscript",
                "style",
                "iframe",
                "form",
                "input",
                "textarea",
                ".AdContainer",
                ".fc2_text_ad",
                "#fc2_text_ad",
                ".fc2_footer",
                ".relate_dl",
                ".relate_dd",
                "div.related-entries",
                "div.before_articles",
                "div.after_articles",
                "a[target=_blank]",
                "a[rel=nofollow]",
                "a.hatena-bookmark-button",
                "link",
                "button"
        ));




        // Finds fc2 image hosts such as blog-imgs-12.fc2.com in an href; links that match keep
        // their href and images in the two anchor rules below.
        Pattern regChkImgFc2 = Pattern.compile("blog-imgs[^/]*?fc2.com");

        for (String cleanser : cleansers) {
            // Anchors that open a new window are kept but lose their images and href, leaving only
            // their text, unless they point at an fc2 image host. jsoup gives an empty string, not
            // null, for a missing href, so such anchors take the else branch.
            if (cleanser.equals("a[target=_blank]")) {
                Elements trash = srcHtml.select(cleanser);
                for (Element element : trash) {
                    String link = null;
                    if (element.attr("href") != null)
                        link = element.attr("href");

                    if (link != null && regChkImgFc2.matcher(link).find())
                        continue;
                    else {
                        element.select("img").remove();
                        element.removeAttr("href");
                    }
                }
                trash.toString();
            } else if (cleanser.equals("a[rel=nofollow]") && position == 116) {
                Elements trash = srcHtml.select(cleanser);
                for (Element element : trash) {
                    String link = null;
                    if (element.attr("href") != null)
                        link = element.attr("href");

                    if (link != null && regChkImgFc2.matcher(link).find())
                        continue;
                    else
                        element.removeAttr("href");
                }
            } else {
                srcHtml.select(cleanser).remove();
            }
            // Sent once per cleanser, so 21 times for the list above.
            broadcast.sendStatus(101);
        }

        // Extra element removals for single positions, applied after the shared cleansers.
        if (position == 8) {
            srcHtml.select("div.yarpp-related").remove();
        } else if (position == 132 || position == 145) {
            srcHtml.select("div.top_navi").remove();
            srcHtml.select("div.menu").remove();
        } else if (position == 86){
            srcHtml.select("a").removeAttr("href");
        } else if (position == 140){
            srcHtml.select("div.listCategoryArticle").remove();
        }
        // Runs before html() so that event-handler and script-URL attributes never reach the
        // serialised text.
        removeScriptAttributes(srcHtml);
        String textHtml = srcHtml.html();

        // The rules run in list order. Newline removal comes first, so every later rule sees the
        // whole article on one line, and patterns ending in .* cut everything to the end of the
        // text.
        ArrayList<String> reg = new ArrayList<>(Arrays.asList(
                "\n|\r",
                "font-family:[^;]*?;",
                "face=\"[^\"]*?\"",
                "size=\".*?\"",
                "font-weight: *bold;",
                "<pre class=.*?>|<pre>|</pre>|<strong>|</strong>|<a .*?>|</a>|<nobr>|<table .*?>|</table>"
        ));
        // Removing index 1 drops the font-family rule for position 22, so that site's font
        // declarations stay.
        if (position == 22) reg.remove(1);
        if (position == 86) reg.add("<div > <ul>.*");

        // On the BLACK colour set, inline styles and colour attributes are removed so that the
        // decorator's own colours show through.
        if (colorSet == ColorSet.BLACK) {
            reg.add("style=\"[^\"]*?\"");
            reg.add("color=\"[^\"]*?\"");
        }

        Matcher m;
        for (String r : reg) {
            textHtml = Pattern.compile(r).matcher(textHtml).replaceAll("");
        }

        // Per-position clean-up on the flattened string; the .* patterns for positions 37, 75, 86
        // and 96 cut the text from their marker to the end.
        if (position == 17){
            m = Pattern.compile(" +<img").matcher(textHtml);
            textHtml = m.replaceAll("\n<img");// タグ前のタブ・スペースを消して改行

        }  else if (position == 37) {
            m = Pattern.compile("<!-- general ad -->.*").matcher(textHtml);
            textHtml = m.replaceAll("\n"); // まとめサイトっぽい余分な文字列をカット

        } else if (position == 75) {
            m = Pattern.compile("<br /><hr size=\"1\" /><br />.*").matcher(textHtml);
            textHtml = m.replaceAll("\n");

        } else if (position == 86) {
            m = Pattern.compile("この記事にトラックバックする.*").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 92) {
            m = Pattern.compile("<div align=\"right\">").matcher(textHtml);
            textHtml = m.replaceAll("<div>");

        } else if (position == 96) {
            m = Pattern.compile("<rdf:RDF.*").matcher(textHtml);
            textHtml = m.replaceAll("\n");

        } else if (position == 104) {
            m = Pattern.compile("<br /><br />").matcher(textHtml);
            textHtml = m.replaceAll("\n");

        } else if (position == 108) {
            m = Pattern.compile("<tbody>|</tbody>|<tr>|</tr>|<td>|</td>").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 116) {
            // Position 116 drops comment dt tags and reduces dd tags to a bare dd. It also strips
            // style attributes and span and font tags, and closes up the spaces between adjacent
            // div and dd blocks.
            textHtml = Pattern.compile("<dt id=\"comment_.*?>").matcher(textHtml).replaceAll("");
            textHtml = Pattern.compile("<dd .*?>").matcher(textHtml).replaceAll("<dd>");
            textHtml = Pattern.compile("style=['\"].*?['\"]").matcher(textHtml).replaceAll("");
            textHtml = Pattern.compile("</div> +<div[^>]*>").matcher(textHtml).replaceAll("</div><div>");
            textHtml = Pattern.compile("</dd> +<dd[^>]*>").matcher(textHtml).replaceAll("</dd><dd>");
            textHtml = Pattern.compile("<span[^>]*>").matcher(textHtml).replaceAll("");
            textHtml = Pattern.compile("<font[^>]*>").matcher(textHtml).replaceAll("");
            textHtml = Pattern.compile("</span>").matcher(textHtml).replaceAll("");
            m = Pattern.compile("</font>").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 136) {
            textHtml = Pattern.compile("<div style=\".*?\">").matcher(textHtml)
                    .replaceAll("<div>");
            m = Pattern.compile(" *<ins class=\".*?\">|</ins>").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 154) {
            m = Pattern.compile("<blockquote>|</blockquote>").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 171) {
            m = Pattern.compile("<font color=\"black\">").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 175){
            m = Pattern.compile("</dt> +<dd> +").matcher(textHtml);
            textHtml = m.replaceAll("</dt><dd>");

        } else if (position == 184){
            m = Pattern.compile("<img src.*?>").matcher(textHtml);
            textHtml = m.replaceAll("");

        } else if (position == 187){
            m = Pattern.compile("<img src.*?>").matcher(textHtml);
            textHtml = m.replaceAll("");
            m = Pattern.compile("<p> &nbsp;</p>").matcher(textHtml);
            textHtml = m.replaceAll("\n");

        } else if (position == 189){
            m = Pattern.compile("</div> +<div[^>]*>").matcher(textHtml);
            textHtml = m.replaceAll("</div><div>");
            m = Pattern.compile("</dd> +<dd[^>]*>").matcher(textHtml);
            textHtml = m.replaceAll("</dd><dd>");

        } else if (position == 190) {
            m = Pattern.compile("class=\"t_b\" style=\"[^\"]*\"").matcher(textHtml);
            textHtml = m.replaceAll("");
        }

        // 改行を統一し、タグでない < をエスケープ

        textHtml = Pattern.compile("<span class=\"aa\">").matcher(textHtml).replaceAll("\n");
        // Raw newlines were removed earlier, so from here on, line breaks come only from these
        // replacements and the per-position ones above.
        textHtml = Pattern.compile("(?i)<br[^>]*>").matcher(textHtml).replaceAll("\n");
        broadcast.sendStatus(101);
        // Escapes a < that is not followed by /, ! or a character in the range A-z; for example "a
        // < b" becomes "a &lt; b", while "<div" is kept.
        textHtml = Pattern.compile("<([^/!A-z])").matcher(textHtml).replaceAll("&lt;$1");
        broadcast.sendStatus(101);
        // Escapes a < that meets another < before any >, so "<abc<b>" becomes "&lt;abc<b>".
        textHtml = Pattern.compile("<([^>]*?)<").matcher(textHtml).replaceAll("&lt;$1<");
        broadcast.sendStatus(101);
        // Escapes "</" when no character in the range A-z follows, as in "</ 3".
        textHtml = Pattern.compile("<(/[^A-z])").matcher(textHtml).replaceAll("&lt;$1");
        broadcast.sendStatus(101);
        // Deletes an HTML comment from "<!--" up to and including the next newline.
        textHtml = Pattern.compile("<!--.*\n").matcher(textHtml).replaceAll("");

        final long end = System.currentTimeMillis();
        String.valueOf(end - start);

        return textHtml;
    }

    /**
     * Removes every attribute whose name starts with "on", or whose value starts with a
     * javascript: or vbscript: scheme, from each element of the selection and its descendants.
     * Values are compared after dropping whitespace and control characters and lower-casing, so
     * "Java\tScript:x" also matches. Keys are collected first and removed afterwards, so the
     * attribute list is not changed while it is being iterated.
     */
    private static void removeScriptAttributes(Elements elements) {
        for (Element element : elements.select("*")) {
            List<String> keys = new ArrayList<>();
            for (Attribute attribute : element.attributes()) {
                String key = attribute.getKey().toLowerCase(Locale.ROOT);
                String value = attribute.getValue().replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT);
                if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
                    keys.add(attribute.getKey());
                }
            }
            for (String key : keys) {
                element.removeAttr(key);
            }
        }
    }


}
