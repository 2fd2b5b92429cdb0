/*
 * Tests the article chain's parts one at a time: YaruoParser, Client, YaruoPublisher,
 * YaruoDecorator and ColorSet. Each is built directly from the Robolectric application context and
 * has its fields set before the one method under test runs; no activity is started. The parser
 * tests all read the fixed PAGE string through parse(). A FeedServer is started only for the fetch
 * test, which stops it in a finally block.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import feedserver.FeedServer;

import net.r401.android.UserAgent.Client;
import net.r401.android.UserAgent.model.ColorSet;
import net.r401.yaruorss.article.UserAgent.worker.YaruoDecorator;
import net.r401.yaruorss.article.UserAgent.worker.YaruoParser;
import net.r401.yaruorss.article.UserAgent.worker.YaruoPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the article chain rests on: what the parser strips and keeps, page splitting, theme colours, font CSS. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

    /**
     * Robolectric's application context, which every worker constructor here takes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The "menu" paragraph lies outside the entry-body div, so it shows whether the selector is
     * applied. The div mixes text to keep, escaped entities, two spellings of the br tag, and
     * elements the parser must strip.
     */
    private static final String PAGE = "<html><body><p>menu</p><div class=\"entry-body\">"
            + "やる夫「a &lt; b &amp; c &gt; d」<br>2 行目<BR />"
            + "<script>steal()</script><style>p{}</style><iframe src=\"x\"></iframe><form><input name=\"q\"></form>"
            + "<div class=\"AdContainer\">AD</div><a href=\"http://ads.example/\" target=\"_blank\"><img src=\"http://ads.example/b.png\">広告</a>"
            + "<span onclick=\"steal()\" style=\"color:red\">赤</span><font color=\"blue\" face=\"MS PGothic\">青</font>"
            + "<pre class=\"aa\">AA</pre><strong>強</strong></div></body></html>";

    /**
     * Fields are set before selectHtml, because the parser reads both the selector and the colour
     * set while it filters.
     */
    private String parse(ColorSet colors, String selector) {
        YaruoParser parser = new YaruoParser(context);
        parser.selector = selector;
        parser.colorSet = colors;
        return parser.selectHtml(PAGE);
    }

    @Test
    public void parserKeepsTheTextAndStripsScriptsAdsLinksAndFonts() {
        String text = parse(ColorSet.WHITE, "div.entry-body");
        // Both <br> and <BR /> become "\n", and the entities stay escaped.
        assertTrue(text, text.startsWith("やる夫「a &lt; b &amp; c &gt; d」\n2 行目\n"));
        assertFalse(text.contains("menu"));
        // Each of these markers comes from something in PAGE that must be removed: a tag, an
        // attribute or an advert's text.
        for (String gone : new String[] {"script", "steal", "style>", "iframe", "<form", "<input", "AD", "<a ", "</a>", "<img",
                "onclick", "face=", "<pre", "<strong>"}) {
            assertFalse(gone + " in " + text, text.contains(gone));
        }
        // A removed element's text survives: the link text, and the contents of the pre and strong
        // elements.
        assertTrue(text.contains("広告") && text.contains("AA") && text.contains("強"));
        // On the white theme the inline colours are kept, while onclick and face were dropped
        // above.
        assertTrue(text.contains("style=\"color:red\"") && text.contains("color=\"blue\""));

        // the black theme also drops the page's own colours, which would vanish on it
        text = parse(ColorSet.BLACK, "div.entry-body");
        assertFalse(text.contains("style=") || text.contains("color="));
        assertTrue(text.contains("赤") && text.contains("青"));

        // A selector that matches nothing gives the empty string.
        assertEquals("", parse(ColorSet.WHITE, "div.no-such-selector"));
    }

    @Test
    public void fetchGivesNoTextForAnErrorAnswer() throws Exception {
        FeedServer feed = FeedServer.start(0);
        try {
            Client client = new Client(context);
            client.userAgent = "test";
            // The path answers 404 with a page of its own.
            client.url = feed.baseUrl() + "pages/999.html"; // answers 404 with a page of its own
            // fetch gives "" for the error status even though the server sent a body.
            assertEquals("", client.fetch());
            client.url = feed.baseUrl() + "pages/102.html";
            assertTrue(client.fetch().contains("entry-body"));
        } finally {
            feed.stop();
        }
    }

    @Test
    public void publisherSplitsLongTextsAtABlankLineAfter1000Lines() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 2500; i++) sb.append(i % 100 == 0 ? "" : "line " + i).append('\n');
        YaruoPublisher publisher = new YaruoPublisher(context);
        publisher.publish(sb.toString());
        assertEquals(3, publisher.article2.size());
        assertEquals(1, publisher.article2.count);
        String first = publisher.article2.items.get(0);
        assertTrue(first.startsWith("line 1\n") && first.endsWith("line 1099\n\n"));
        assertFalse(first.contains("line 1101"));
        assertTrue(publisher.article2.items.get(2).endsWith("line 2499\n"));

        // no blank line to cut at: one page, however long
        publisher = new YaruoPublisher(context);
        // Replacing every "\n\n" removes each blank line, so there is nowhere left to cut.
        publisher.publish(sb.toString().replace("\n\n", "\nfiller\n"));
        assertEquals(1, publisher.article2.size());

        // splitting off: the whole text on one page
        publisher = new YaruoPublisher(context);
        publisher.splitPages = false;
        publisher.publish(sb.toString());
        // With splitPages off, the single page is exactly the input text.
        assertEquals(sb.toString(), publisher.article2.items.get(0));

        // nothing loaded: one empty page, which the article shows as an error
        publisher = new YaruoPublisher(context);
        publisher.publish("");
        assertEquals(1, publisher.article2.size());
        assertEquals("", publisher.article2.items.get(0));
    }

    @Test
    public void decoratorColoursFontsAndPageButtons() {
        // The fields left at their defaults give a header, unselectable text, no text shadow and
        // no page buttons, as the assertions below check.
        YaruoDecorator d = new YaruoDecorator();
        d.colorSet = ColorSet.WHITE;
        d.fontFamily = "Saitamaar";
        d.title = "T";
        String html = d.decorate("body");
        // The white set writes background #fefefe and text #333333 into the body style.
        assertTrue(html.contains("background-color: #fefefe; color: #333333;"));
        assertTrue(html.contains("header { border: solid 1px #999999;"));
        // The font is loaded from the app's assets by the name given in fontFamily.
        assertTrue(html.contains("@font-face { font-family: Saitamaar; src:url(\"file:///android_asset/fonts/Saitamaar.ttf\"); }"));
        assertTrue(html.contains("font-family: Saitamaar;"));
        assertTrue(html.contains("-webkit-user-select: none;"));
        assertFalse(html.contains("text-shadow"));
        assertTrue(html.contains("<header id=\"title\"><h1>T</h1>") && html.contains("<pre id=\"aanovel\">body</pre>"));
        assertFalse(html.contains("appJsInterface"));

        d.colorSet = ColorSet.BLACK;
        d.fontFamily = "Monapo";
        d.textShadow = true;
        d.textSelectable = true;
        d.showTitle = false;
        // paged, together with backEnabled and nextEnabled, is what adds the two arrow links
        // calling appJsInterface.
        d.paged = true;
        d.backEnabled = true;
        d.nextEnabled = true;
        html = d.decorate("body");
        assertTrue(html.contains("background-color: #232323; color: #efefef;"));
        assertTrue(html.contains("font-family: Monapo;") && html.contains("text-shadow:0 0 1px black"));
        // textSelectable removes the user-select rule, and showTitle false removes the header.
        assertFalse(html.contains("-webkit-user-select") || html.contains("<header"));
        assertTrue(html.contains("onClick=\"appJsInterface.pageBack();\"><img src=\"file:///android_asset/images/ic_arrow_upward_white_36dp.png\">"));
        assertTrue(html.contains("onClick=\"appJsInterface.pageNext();\"><img src=\"file:///android_asset/images/ic_arrow_downward_white_36dp.png\">"));

        // The colour getters return hex digits without a leading "#".
        assertEquals("303030", ColorSet.GRAY.getTextColor());
        assertEquals("fbf0d9", ColorSet.SEPIA.getBackgroundColor());
    }
}
