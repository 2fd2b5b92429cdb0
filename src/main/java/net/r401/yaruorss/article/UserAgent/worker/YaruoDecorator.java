/*
 * Wraps an already parsed article body in a complete HTML page for a web view. decorate first
 * refreshes the margin strings. It then inlines the generated stylesheet, the optional title
 * header and the body inside a pre element. In paged mode it also adds back and next buttons that
 * call appJsInterface. The public flags and the colour, font and metadata fields from the
 * Decorator base must be set before decorate runs, because every build step reads them directly.
 */
package net.r401.yaruorss.article.UserAgent.worker;

import android.annotation.SuppressLint;

import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.UserAgent.worker.Decorator;

public class YaruoDecorator extends Decorator {

    /**
     * CSS margin declarations that updatePadding writes and buildStyle reads; they stay null until
     * updatePadding has run.
     */
    public String bodyMargin;
    public String articleMargin;
    public boolean textShadow;
    public boolean textSelectable;
    public boolean showTitle  = true;
    /**
     * A back or next button is drawn only when paged is true and the matching enabled flag is also
     * true.
     */
    public boolean paged      = false;
    public boolean backEnabled = false;
    public boolean nextEnabled = false;
    /**
     * Picks the body's bottom margin in updatePadding: 100px when true, 20px when false.
     */
    public boolean fullWidth  = true;


    @Override
    public final String decorate(String body) {
        // Must come before buildStyle so that bodyMargin and articleMargin hold strings; otherwise
        // the CSS would contain "null".
        updatePadding();
        // The body goes into the pre element as it is, with no escaping, so it must already be
        // display-ready HTML. Arrow icons use the white variant on the BLACK colour set and the
        // black variant otherwise.
        return "<html><head>\n"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">\n"
                + "<style type='text/css'><!--\n"
                + buildStyle() + "\n"
                + "--></style>\n"
                + "</head>\n"
                + "<body>\n"
                + ((paged && backEnabled) ? "<div class=\"btn btn_back\"><a class=\"btn_in\" onClick=\"appJsInterface.pageBack();\"><img src=\"file:///android_asset/images/ic_arrow_upward_" + (colorSet == ColorSet.BLACK? "white" : "black") + "_36dp.png\"></a></div>" : "")
                + buildHeader() + "\n"
                + "<pre id=\"aanovel\">" + body + "</pre>\n"
                + ((paged && nextEnabled) ? "<div class=\"btn btn_next\"><a class=\"btn_in\" onClick=\"appJsInterface.pageNext();\"><img src=\"file:///android_asset/images/ic_arrow_downward_" + (colorSet == ColorSet.BLACK? "white" : "black") + "_36dp.png\"></a></div>" : "")
                + "\n</body></html>";
    }


    @Override
    public final String buildHeader() {
        // Returns an empty string when showTitle is false, so no header box is drawn; title,
        // author and date are inserted unescaped.
        return  showTitle ? "<header id=\"title\"><h1>" + title + "</h1>"
                + "<ul><li>" + author + "</li>"
                + "<li style=\"font-size:0.7em; padding-left: 0.3em;\">" + date + "</li></ul></header>" : "";
    }


    @Override
    public final String buildStyle() {

        String body = " body { "+ bodyMargin +" padding:0; font-family: sans-serif;  background-color: #" + colorSet.getBackgroundColor() + "; color: #" + colorSet.getTextColor() + ";  } ";
        String fonts = ""
                + " @font-face { font-family: Saitamaar; src:url(\"file:///android_asset/fonts/Saitamaar.ttf\"); } "
                + " @font-face { font-family: Monapo;    src:url(\"file:///android_asset/fonts/monapo.ttf\"); } "
                + " @font-face { font-family: RobotoJAA; src:url(\"file:///android_asset/fonts/RobotoJAA-Regular.ttf\"); } ";
        // The border colour is cut from colorSet.colorCode: drop "color_", then everything from
        // "_2_", then everything up to "_1_". For example, color_x_1_aaaaaa_2_bbbbbb gives aaaaaa.
        // The same expression colours the .btn borders below.
        String header = " header { border: solid 1px #" + colorSet.colorCode.replace("color_", "").replaceAll("_2_.*","").replaceAll(".*_1_","") +"; margin: 0.5em 0 0.5em 0; padding: 0.5em; } "
                + " header h1 { font-size: 1.1em; margin:0em; } "
                + " header ul { list-style-type: none; margin: 0; padding: 0.2em; } "
                + " header ul li { margin: 0; padding: 0.1em; } ";
        // Line height, font family and pixel size come from fields set by updatePadding or the
        // base class. Text selection is switched off through -webkit-user-select unless
        // textSelectable is true.
        String article = " #aanovel { "+ articleMargin +" line-height:" + lineHeight + "; font-family: " + fontFamily + ";" +
                "    font-size: " + fontSize + "px; display: inline-block; padding-right: 12px; " + (textShadow ? " text-shadow:0 0 1px black; " : "") + (textSelectable ? "" : "  -webkit-user-select: none; ") + " } ";

        String cstm = " img {max-width:100%; height: auto;} "
                + " dd {padding:0; margin:0;} "
                + " .btn { border:1px solid #" + colorSet.colorCode.replace("color_", "").replaceAll("_2_.*","").replaceAll(".*_1_","") + "; width: 90%; padding:0px; } "
                + " .btn a:active { background-color: #cccccc; } "
                + " .btn_back { margin: 0 auto 20px; } "
                + " .btn_next { margin: 20px auto 20px 20px; } "
                + " .btn_in { display:block; padding: 12px; } ";

        return body + fonts + header + article + cstm;
    }


    @Override
    @SuppressLint("DefaultLocale")
    public final void updatePadding(){

        // Overwrites any earlier font size, line height and text scale, so every decorate call
        // resets them to 12px, 1.125 and 100 percent.
        fontSize = 12;
        lineHeight =  1.125f;
        textSizePercent= 100;

        int sizeTrick = fullWidth ? 100 : 20;

        double[] bodyPadding = {1.2d, 1f, 2d, 1f};// Top Right Bottom Left
        double[] articlePadding = {0d, 0.5d, 0d, 0.5d};

        // %s prints the doubles in Java's default form, so with fullWidth true this yields
        // "margin: 1.2em 1.0em 100px 1.0em; ".
        bodyMargin = String.format("margin: %sem %sem %spx %sem; ", bodyPadding[0]*1.0, bodyPadding[1]*1.0, sizeTrick, bodyPadding[3]*1.0);
        articleMargin = String.format("margin: %sem %sem %sem %sem; ", articlePadding[0]*1.0, articlePadding[1]*1.0, articlePadding[2]*1.0, articlePadding[3]*1.0);

    }


}
