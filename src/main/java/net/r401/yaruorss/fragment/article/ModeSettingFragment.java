/*
 * Builds the reader settings panel shown over an article: it inflates the layout and wires its
 * controls, then fills them from stored user settings and the scroll position passed in.
 * onCreateView must run before onActivityCreated, because the latter checks the radios and boxes
 * that the former looks up. Changes go out through listener objects that read and write this
 * fragment's public fields and the shared UserConfig. The seek bar drives the activity's article
 * fragment directly. The fields mirror stored values so those listeners can compare against them
 * and update them.
 */
package net.r401.yaruorss.fragment.article;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.r401.android.view.ImageButton;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.fragment.BaseFragment;

import ui.click.ModeSettingClickListener;
import ui.click.ModeSettingNoOpClickListener;

public class ModeSettingFragment extends BaseFragment {
    public static final int UNSET_INDEX = 0;
    public ScrollView innerScrollView;
    public RadioGroup rotationModeGroup, colorThemeGroup, fontNameGroup;
    public RadioButton rotationModeRadio0, rotationModeRadio1, rotationModeRadio2, rotationModeRadio3;
    public RadioButton colorThemeRadio0, colorThemeRadio1, colorThemeRadio2, colorThemeRadio3;
    public RadioButton fontNameRadio0, fontNameRadio1, fontNameRadio2;
    public CheckBox fontBoldCheck, miniScaleCheck, textSelectableCheck;
    public TextView fontScaleValue;
    public Button fontSizeMinusButton, fontSizePlusButton;
    public SeekBar articleScrollBar;
    public ImageButton reloadButton;
    /**
     * Article scroll position as a percentage from 0 to 100, matching the seek bar's max; read
     * from the "y" argument and updated when a seek drag ends.
     */
    public float scrollProgress;
    /**
     * Mirrors of stored settings: rotationMode 0 to 3, where a value below 2 means the narrow
     * margin, colorTheme 0 to 3, and fontScale defaulting to 100.
     */
    public int rotationMode, colorTheme, fontScale;
    /**
     * Becomes true once the theme 3 description dialog has been shown, so that dialog appears only
     * the first time.
     */
    public boolean colorThemeInfoViewed;
    public boolean fontBold, miniScale, textSelectable;
    public UserConfig userConfig;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the scroll position keeps its default of 0.
        if (args != null) {
            scrollProgress = args.getFloat("y", 0f);
        }

        userConfig = new UserConfig(requireContext());
        // Rotation mode is stored as a string, so it is read through getIntFromString while the
        // other settings use getInt.
        rotationMode = userConfig.getIntFromString(UserConfigParam.SP_ROTATE_DISPLAY, 0);
        // Modes 0 and 1 get the narrow 8 dp margin and modes 2 and 3 the wide 280 dp one; for
        // example, mode 2 gives narrow false.
        boolean narrow = rotationMode < 2;
        // The task posts the margin change to the UI thread, so the change lands after this method
        // returns rather than at once.
        new Thread(new MarginUpdateTask(this, narrow)).start();
        // Any value outside 1 to 3, including the default of 0, checks the first radio.
        switch (rotationMode) {
            case 1:
                rotationModeRadio1.setChecked(true);
                break;
            case 2:
                rotationModeRadio2.setChecked(true);
                break;
            case 3:
                rotationModeRadio3.setChecked(true);
                break;
            default:
                rotationModeRadio0.setChecked(true);
                break;
        }

        // Same pattern: any index outside 1 to 3 falls back to the first radio.
        colorTheme = userConfig.getInt(UserConfigParam.SP1_COLOR_THEME, 0);
        colorThemeInfoViewed = userConfig.getBoolean(UserConfigParam.SP1_COLOR_THEME_INFO_VIEWED, false);
        switch (colorTheme) {
            case 1:
                colorThemeRadio1.setChecked(true);
                break;
            case 2:
                colorThemeRadio2.setChecked(true);
                break;
            case 3:
                colorThemeRadio3.setChecked(true);
                break;
            default:
                colorThemeRadio0.setChecked(true);
                break;
        }

        // The font index is kept only locally; the radio listener reads the stored value itself
        // when it compares.
        int fontName = userConfig.getInt(UserConfigParam.SP1_FONT_NAME, 0);
        switch (fontName) {
            case 1:
                fontNameRadio1.setChecked(true);
                break;
            case 2:
                fontNameRadio2.setChecked(true);
                break;
            default:
                fontNameRadio0.setChecked(true);
                break;
        }

        fontBold = userConfig.getBoolean(UserConfigParam.SP1_FONT_BOLD, false);
        fontBoldCheck.setChecked(fontBold);

        miniScale = userConfig.getBoolean(UserConfigParam.SP1_MINI_SCALE, false);
        miniScaleCheck.setChecked(miniScale);

        // The scale defaults to 100 and is shown as plain text.
        fontScale = userConfig.getInt(UserConfigParam.SP1_FONT_SCALE, 100);
        fontScaleValue.setText(String.valueOf(fontScale));

        // A max of 100 makes progress a percentage for onScrollPercent; the float position is
        // truncated, so 42.7 becomes 42.
        articleScrollBar.setMax(100);
        articleScrollBar.setProgress((int) scrollProgress);

        textSelectable = userConfig.getBoolean(UserConfigParam.SP1_TEXT_SELECTABLE, false);
        textSelectableCheck.setChecked(textSelectable);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view to it.
        View v = inflater.inflate(R.layout.fragment_mode_setting, container, false);

        innerScrollView = v.findViewById(R.id.design_inner);
        rotationModeGroup = v.findViewById(R.id.rotation_mode);
        rotationModeRadio0 = v.findViewById(R.id.rotation_mode0);
        rotationModeRadio1 = v.findViewById(R.id.rotation_mode1);
        rotationModeRadio2 = v.findViewById(R.id.rotation_mode2);
        rotationModeRadio3 = v.findViewById(R.id.rotation_mode3);

        colorThemeGroup = v.findViewById(R.id.color_theme);
        colorThemeRadio0 = v.findViewById(R.id.color_theme0);
        colorThemeRadio1 = v.findViewById(R.id.color_theme1);
        colorThemeRadio2 = v.findViewById(R.id.color_theme2);
        colorThemeRadio3 = v.findViewById(R.id.color_theme3);

        fontNameGroup = v.findViewById(R.id.font_name);
        fontNameRadio0 = v.findViewById(R.id.font_name0);
        fontNameRadio1 = v.findViewById(R.id.font_name1);
        fontNameRadio2 = v.findViewById(R.id.font_name2);

        fontScaleValue = v.findViewById(R.id.value_font_scale);
        fontSizePlusButton = v.findViewById(R.id.button_font_size_plus);
        fontSizeMinusButton = v.findViewById(R.id.button_font_size_minus);
        articleScrollBar = v.findViewById(R.id.seek_article_scroll);

        fontBoldCheck = v.findViewById(R.id.font_bold);
        miniScaleCheck = v.findViewById(R.id.mini_scale);
        textSelectableCheck = v.findViewById(R.id.text_selectable);
        reloadButton = v.findViewById(R.id.bt_reload);

        ((RelativeLayout) v.findViewById(R.id.design_outer)).setOnClickListener(new ModeSettingClickListener(this, 0));
        // Giving the inner views their own click listeners makes them clickable, so taps inside
        // the panel are consumed there and do not reach the outer layout's listener.
        innerScrollView.setOnClickListener(new ModeSettingNoOpClickListener(0));
        ((LinearLayout) v.findViewById(R.id.ll2)).setOnClickListener(new ModeSettingNoOpClickListener(1));

        // One listener class serves all three groups, and the number picks the setting: 0 for
        // rotation, 1 for color theme, 2 for font. Any number other than 0 or 1 is handled as
        // font.
        rotationModeGroup.setOnCheckedChangeListener(new RadioCheckedListener(this, 0));
        colorThemeGroup.setOnCheckedChangeListener(new RadioCheckedListener(this, 1));

        // Listener codes here are 3 for bold, 4 for mini scale, and 5 and 6 for font size minus
        // and plus; 0, 1 and 2 go to the outer area, reload and text selection.
        fontBoldCheck.setOnClickListener(new ModeSettingClickListener(this, 3));
        fontNameGroup.setOnCheckedChangeListener(new RadioCheckedListener(this, 2));

        miniScaleCheck.setOnClickListener(new ModeSettingClickListener(this, 4));
        fontSizeMinusButton.setOnClickListener(new ModeSettingClickListener(this, 5));
        fontSizePlusButton.setOnClickListener(new ModeSettingClickListener(this, 6));

        articleScrollBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress reported, kept so it can be stored when the drag ends.
            public int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
                // Scrolls the article live whenever the value changes, even when it is set from
                // code, as setProgress does in onActivityCreated.
                scroll(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The position is saved to scrollProgress only when a drag ends; other changes
                // only scroll.
                storeAndScroll(progress);
            }

            protected void storeAndScroll(float progress) {
                scrollProgress = progress;
                scroll((float) progress);
            }

            protected void scroll(float progress) {
                // If no article fragment is present, the scroll request is dropped.
                ArticleFragment articleFragment = mainActivity.articleFragment;
                if (articleFragment != null) {
                    articleFragment.onScrollPercent(progress);
                }
            }
        });
        reloadButton.setOnClickListener(new ModeSettingClickListener(this, 1));

        textSelectableCheck.setOnClickListener(new ModeSettingClickListener(this, 2));
        return v;
    }
}
