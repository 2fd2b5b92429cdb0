package text.html;

import android.text.Html;
import android.text.Spanned;

/**
 * Wraps Html.fromHtml with flags 0 and no tag handler.
 */
final public class HtmlUtils {
    public static Spanned fromHtml(String html,Html.ImageGetter imageGetter) {
        return Html.fromHtml(html,0,imageGetter,null);
    }
}
