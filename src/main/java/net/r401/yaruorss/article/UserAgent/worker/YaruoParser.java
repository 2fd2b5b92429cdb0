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




        Pattern regChkImgFc2 = Pattern.compile("blog-imgs[^/]*?fc2.com");

        for (String cleanser : cleansers) {
            if (cleanser.equals("a[target=_blank]")) {
                Elements trash = srcHtml.select(cleanser);
                for (Element element : trash) {
                    String link = null;
                    if (element.attr("href") != null)
                        link = element.attr("href");

                    if (link != null && new Matcher(regChkImgFc2, link).a())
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

                    if (link != null && new Matcher(regChkImgFc2, link).a())
                        continue;
                    else
                        element.removeAttr("href");
                }
            } else {
                srcHtml.select(cleanser).remove();
            }
            broadcast.sendStatus(101);
        }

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
        removeScriptAttributes(srcHtml);
        String textHtml = srcHtml.html();

        ArrayList<String> reg = new ArrayList<>(Arrays.asList(
                "\n|\r",
                "font-family:[^;]*?;",
                "face=\"[^\"]*?\"",
                "size=\".*?\"",
                "font-weight: *bold;",
                "<pre class=.*?>|<pre>|</pre>|<strong>|</strong>|<a .*?>|</a>|<nobr>|<table .*?>|</table>"
        ));
        if (position == 22) reg.remove(1);
        if (position == 86) reg.add("<div > <ul>.*");

        if (colorSet == ColorSet.BLACK) {
            reg.add("style=\"[^\"]*?\"");
            reg.add("color=\"[^\"]*?\"");
        }

        Matcher m;
        for (String r : reg) {
            textHtml = new Matcher(Pattern.compile(r), textHtml).d("");
        }

        if (position == 17){
            m = new Matcher(Pattern.compile(" +<img"), textHtml);
            textHtml = m.d("\n<img");// タグ前のタブ・スペースを消して改行

        }  else if (position == 37) {
            m = new Matcher(Pattern.compile("<!-- general ad -->.*"), textHtml);
            textHtml = m.d("\n"); // まとめサイトっぽい余分な文字列をカット

        } else if (position == 75) {
            m = new Matcher(Pattern.compile("<br /><hr size=\"1\" /><br />.*"), textHtml);
            textHtml = m.d("\n");

        } else if (position == 86) {
            m = new Matcher(Pattern.compile("この記事にトラックバックする.*"), textHtml);
            textHtml = m.d("");

        } else if (position == 92) {
            m = new Matcher(Pattern.compile("<div align=\"right\">"), textHtml);
            textHtml = m.d("<div>");

        } else if (position == 96) {
            m = new Matcher(Pattern.compile("<rdf:RDF.*"), textHtml);
            textHtml = m.d("\n");

        } else if (position == 104) {
            m = new Matcher(Pattern.compile("<br /><br />"), textHtml);
            textHtml = m.d("\n");

        } else if (position == 108) {
            m = new Matcher(Pattern.compile("<tbody>|</tbody>|<tr>|</tr>|<td>|</td>"), textHtml);
            textHtml = m.d("");

        } else if (position == 116) {
            textHtml = new Matcher(Pattern.compile("<dt id=\"comment_.*?>"), textHtml).d("");
            textHtml = new Matcher(Pattern.compile("<dd .*?>"), textHtml).d("<dd>");
            textHtml = new Matcher(Pattern.compile("style=['\"].*?['\"]"), textHtml).d("");
            textHtml = new Matcher(Pattern.compile("</div> +<div[^>]*>"), textHtml).d("</div><div>");
            textHtml = new Matcher(Pattern.compile("</dd> +<dd[^>]*>"), textHtml).d("</dd><dd>");
            textHtml = new Matcher(Pattern.compile("<span[^>]*>"), textHtml).d("");
            textHtml = new Matcher(Pattern.compile("<font[^>]*>"), textHtml).d("");
            textHtml = new Matcher(Pattern.compile("</span>"), textHtml).d("");
            m = new Matcher(Pattern.compile("</font>"), textHtml);
            textHtml = m.d("");

        } else if (position == 136) {
            textHtml = new Matcher(Pattern.compile("<div style=\".*?\">"), textHtml)
                    .d("<div>");
            m = new Matcher(Pattern.compile(" *<ins class=\".*?\">|</ins>"), textHtml);
            textHtml = m.d("");

        } else if (position == 154) {
            m = new Matcher(Pattern.compile("<blockquote>|</blockquote>"), textHtml);
            textHtml = m.d("");

        } else if (position == 171) {
            m = new Matcher(Pattern.compile("<font color=\"black\">"), textHtml);
            textHtml = m.d("");

        } else if (position == 175){
            m = new Matcher(Pattern.compile("</dt> +<dd> +"), textHtml);
            textHtml = m.d("</dt><dd>");

        } else if (position == 184){
            m = new Matcher(Pattern.compile("<img src.*?>"), textHtml);
            textHtml = m.d("");

        } else if (position == 187){
            m = new Matcher(Pattern.compile("<img src.*?>"), textHtml);
            textHtml = m.d("");
            m = new Matcher(Pattern.compile("<p> &nbsp;</p>"), textHtml);
            textHtml = m.d("\n");

        } else if (position == 189){
            m = new Matcher(Pattern.compile("</div> +<div[^>]*>"), textHtml);
            textHtml = m.d("</div><div>");
            m = new Matcher(Pattern.compile("</dd> +<dd[^>]*>"), textHtml);
            textHtml = m.d("</dd><dd>");

        } else if (position == 190) {
            m = new Matcher(Pattern.compile("class=\"t_b\" style=\"[^\"]*\""), textHtml);
            textHtml = m.d("");
        }

        // 改行を統一し、タグでない < をエスケープ

        textHtml = new Matcher(Pattern.compile("<span class=\"aa\">"), textHtml).d("\n");
        textHtml = new Matcher(Pattern.compile("(?i)<br[^>]*>"),       textHtml).d("\n");
        broadcast.sendStatus(101);
        textHtml = new Matcher(Pattern.compile("<([^/!A-z])"),           textHtml).d("&lt;$1");
        broadcast.sendStatus(101);
        textHtml = new Matcher(Pattern.compile("<([^>]*?)<"),            textHtml).d("&lt;$1<");
        broadcast.sendStatus(101);
        textHtml = new Matcher(Pattern.compile("<(/[^A-z])"),            textHtml).d("&lt;$1");
        broadcast.sendStatus(101);
        textHtml = new Matcher(Pattern.compile("<!--.*\n"),        textHtml).d("");

        final long end = System.currentTimeMillis();
        String.valueOf(end - start);

        return textHtml;
    }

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
