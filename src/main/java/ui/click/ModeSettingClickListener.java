package ui.click;

import android.view.View;

import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.fragment.article.ArticleFragment;
import net.r401.yaruorss.fragment.article.ModeSettingFragment;

/**
 * Handles mode setting buttons; each toggle flips the fragment's copy, pushes it to the open
 * article if any, then persists it.
 */
public final class ModeSettingClickListener implements View.OnClickListener {
    final public int action;
    final public ModeSettingFragment fragment;
    public ModeSettingClickListener(ModeSettingFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final UserConfigParam FONT_SCALE = UserConfigParam.SP1_FONT_SCALE;

        int size;
        switch (action) {
        case 0: // Close mode setting
            fragment.removeFragment();
            return;
        case 1: // Reload article
            ArticleFragment articleFragment = fragment.mainActivity.articleFragment;
            if (articleFragment != null) {
                articleFragment.reload();
            }
            return;

        case 2: // Toggle text selectable mode
            boolean newValue = !fragment.textSelectable; // Toggling Boolean
            fragment.textSelectable = newValue;
            articleFragment = fragment.mainActivity.articleFragment;
            if ((articleFragment != null) && (articleFragment.articleData != null)) {
                articleFragment.textSelectable = newValue;
                // Scroll fraction within the current page; the page is drawn again at that place so
                // the new selectable style applies (half way down gives 50 percent).
                float proportion = articleFragment.articleView.getScrollY() / articleFragment.articleView.getBottomY();
                articleFragment.loadArticle((int) (proportion * 100.0F));
            }

            fragment.userConfig.putBoolean(UserConfigParam.SP1_TEXT_SELECTABLE, fragment.textSelectable);
            return;

        case 3: // Toggle bold mode
            // Compared with the stored value so the script and save run only when the toggled
            // state differs from what is persisted.
            boolean storedFontBold = fragment.userConfig.getBoolean(UserConfigParam.SP1_FONT_BOLD, Boolean.FALSE); // Previously stored value
            newValue = !fragment.fontBold; // Toggling Boolean
            fragment.fontBold = newValue;
            if (storedFontBold != newValue) { // If value has changed
                articleFragment = fragment.mainActivity.articleFragment;
                if (articleFragment != null) {
                    articleFragment.fontBold = newValue;
                    if (newValue) {
                        articleFragment.executeJavascript("document.getElementById(\"aanovel\").style.textShadow=\"0 0 1px black\"; alert('A');");
                        // The formatted label is built and discarded.
                        String.format("%s: %s", articleFragment.getString(R.string.font_bold), "ON");
                    } else {
                        articleFragment.executeJavascript("document.getElementById(\"aanovel\").style.textShadow=\"0 0 0 black\"; alert('A');");
                        String.format("%s: %s", articleFragment.getString(R.string.font_bold), "OFF");
                    }
                }

                fragment.userConfig.putBoolean(UserConfigParam.SP1_FONT_BOLD, fragment.fontBold);
            }
            return;

        case 4: // Mini scale
            newValue = !fragment.miniScale;
            fragment.miniScale = newValue;

            articleFragment = fragment.mainActivity.articleFragment;
            if (articleFragment != null) {
                articleFragment.applyMiniScale(newValue);
            }

            fragment.userConfig.putBoolean(UserConfigParam.SP1_MINI_SCALE, fragment.miniScale);
            return;

        case 5:
            // Font scale steps by 5 and is clamped at 40; from 43 it becomes 40, not 38.
            size = fragment.fontScale - 5;
            if (size < 40) {
                size = 40;
            }
            fragment.fontScale = size;
            articleFragment = fragment.mainActivity.articleFragment;
            if (articleFragment != null) {
                articleFragment.setTextScale(size);
            }
            // The shown value, the article and the stored setting are all given the same clamped
            // size.
            fragment.fontScaleValue.setText(String.valueOf(size));
            fragment.userConfig.putInt(FONT_SCALE, fragment.fontScale);
            return;

        default: // A+5
            // Clamped at 250, so from 248 it becomes 250.
            size = fragment.fontScale + 5;
            if (size > 250) {
                size = 250;
            }
            fragment.fontScale = size;
            articleFragment = fragment.mainActivity.articleFragment;
            if (articleFragment != null) {
                articleFragment.setTextScale(size);
            }
            fragment.fontScaleValue.setText(String.valueOf(size));
            fragment.userConfig.putInt(FONT_SCALE, fragment.fontScale);
        }
    }
}
