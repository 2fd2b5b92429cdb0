/*
 * Reacts to a checked radio in the settings panel, and the mode chosen at construction decides
 * which setting it handles: 0 for rotation, 1 for color theme, anything else for font. Each branch
 * maps the checked view id to an index, stores it through the fragment's UserConfig, and pushes
 * the change into the activity or its article fragment. It relies on the fragment's mirrored
 * fields, userConfig and mainActivity already being set.
 */
package net.r401.yaruorss.fragment.article;

import android.widget.RadioGroup;

import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.activity.MessageDialogFragment;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.MainBaseActivity;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;

public final class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener {

	public final int mode;

	public final ModeSettingFragment fragment;

	public RadioCheckedListener(ModeSettingFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (mode) {
			case 0:
				switch (checkedId) {
					case R.id.rotation_mode0:
						fragment.rotationMode = 0;
						break;
					case R.id.rotation_mode1:
						fragment.rotationMode = 1;
						break;
					case R.id.rotation_mode2:
						fragment.rotationMode = 2;
						break;
					case R.id.rotation_mode3:
						fragment.rotationMode = 3;
						break;
				}
				// Written as a string under this key, to match the string read in
				// onActivityCreated; an unmatched id keeps the previous mode, and that mode is
				// what gets stored.
				fragment.userConfig.prefs.edit().putString("sp_rotate_display", String.valueOf(fragment.rotationMode)).apply();

				// Same rule as on creation: modes 0 and 1 are narrow, 2 and 3 are wide.
				boolean narrow = fragment.rotationMode < 2;
				new Thread(new MarginUpdateTask(fragment, narrow)).start();
				MainBaseActivity mainActivity = fragment.mainActivity;
				// Keeps the activity's own rotateDisplay in step before reorienting.
				mainActivity.setOrientation(mainActivity.rotateDisplay = fragment.rotationMode);

				break;
			case 1:
				UserConfig userConfig = fragment.userConfig;
				UserConfigParam configParam = UserConfigParam.SP1_COLOR_THEME;
				// The previous theme is read first so the article is restyled only when the index
				// really changes.
				int oldColorTheme = userConfig.getInt(configParam, 0);
				switch (checkedId) {
					case R.id.color_theme1:
						fragment.colorTheme = 1;
						break;
					case R.id.color_theme2:
						fragment.colorTheme = 2;
						break;
					case R.id.color_theme3:
						fragment.colorTheme = 3;
						// The saved flag and the mirrored field both block later picks of theme 3
						// from showing the dialog again.
						if (!fragment.colorThemeInfoViewed) {
							fragment.userConfig.putBoolean(UserConfigParam.SP1_COLOR_THEME_INFO_VIEWED, true);
							fragment.colorThemeInfoViewed = true;
							MessageDialogFragment dialog = new MessageDialogFragment();
							dialog.messageResId = R.string.color_theme_description;
							dialog.show(fragment.mainActivity.getSupportFragmentManager(), "message_dialog");
						}
						break;
					default:
						fragment.colorTheme = 0;
						break;
				}
				if (oldColorTheme != fragment.colorTheme) {
					fragment.userConfig.putInt(configParam, fragment.colorTheme);
					MainActivity activity = fragment.mainActivity;
					int colorTheme = fragment.colorTheme;
					// The theme index is the ordinal of the color set; unknown indexes fall back to white
					ColorSet colorSet = ColorSet.WHITE;
					// Walks the constants while counting ordinals; for example, theme 2 stops at
					// the third constant.
					int index = 0;
					for (ColorSet candidate : ColorSet.values()) {
						if (index == colorTheme) {
							colorSet = candidate;
							break;
						}
						index++;
					}
					ArticleFragment articleFragment = activity.articleFragment;
					if (articleFragment != null) {
						articleFragment.colorSet = colorSet;
						// Restyles the page already loaded through script, using the set's colors
						// as hex, then hands the same set to applyColorSet.
						articleFragment.executeJavascript(" document.body.style.color=\"#" + articleFragment.colorSet.getTextColor()
								+ "\"; document.body.style.backgroundColor=\"#" + articleFragment.colorSet.getBackgroundColor()
								+ "\"; document.getElementById(\"title\").style.borderColor=\"#" + articleFragment.colorSet.getTextColor()
								+ "\"; document.getElementsByClass(\"btn\").style.borderColor=\"#" + articleFragment.colorSet.getTextColor()
								+ "\";");
						articleFragment.applyColorSet(articleFragment.colorSet);
					}
				}
				break;
			default:
				UserConfig config = fragment.userConfig;
				UserConfigParam sp_font_name = UserConfigParam.SP1_FONT_NAME;
				int oldFontName = config.getInt(sp_font_name, 0);
				// Any unmatched id, including font_name0, gives index 0.
				int fontName = 0;
				switch (checkedId) {
					case R.id.font_name1:
						fontName = 1;
						break;
					case R.id.font_name2:
						fontName = 2;
						break;
					default:
				}
				// The article is restyled and the new index stored only when the index changes.
				if (oldFontName != fontName) {
					ArticleFragment articleFragment = fragment.mainActivity.articleFragment;
					if (articleFragment != null) {
						articleFragment.fontIndex = fontName;
						// Index 1 maps to Monapo, 2 to RobotoJAA and any other value to Saitamaar,
						// set as the font family of the aanovel element.
						articleFragment.executeJavascript("document.getElementById(\"aanovel\").style.fontFamily=\""
								+ (fontName != 1 ? fontName != 2 ? "Saitamaar" : "RobotoJAA" : "Monapo")
								+ "\";");
						String viewFont = articleFragment.getString(R.string.view_font);
						String.format("%s: %s", viewFont, fontName == 2
								? articleFragment.getString(R.string.font_name2)
								: fontName == 1
										? articleFragment.getString(R.string.font_name1)
										: articleFragment.getString(R.string.font_name0));
					}
					// Stored even when no article fragment is present.
					fragment.userConfig.putInt(sp_font_name, fontName);
				}
				break;
		}
	}
}
