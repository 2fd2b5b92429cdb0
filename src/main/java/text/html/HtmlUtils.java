/*
 * Parses an HTML string into styled text in legacy mode, loading images through the supplied
 * getter.
 */
package text.html;

import android.text.Html;
import android.text.Spanned;

final public class HtmlUtils {
    public static Spanned fromHtml(String html,Html.ImageGetter imageGetter) {
        return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY,imageGetter,null);
    }
}
