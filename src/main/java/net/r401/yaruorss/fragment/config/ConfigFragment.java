/*
 * A settings screen built from the config preference XML. On creation it restyles titles and
 * summaries with size and color spans, wires each button row to a click listener, and shows the
 * cache entry count and the app version. While the screen is resumed, a SharedPreferences listener
 * refreshes the changed row's summary and rebuilds the host's toolbar spinner; onPause hands the
 * settings to the host activity and recreates it if the theme was changed. Filter buttons put a
 * filter fragment into the host's container, and the backup buttons go through the document picker
 * and three result launchers. Imports run on an IO thread via RxJava, with their results delivered
 * on the main thread to subscribers that read the activity and importSubscription fields of this
 * fragment.
 */
package net.r401.yaruorss.fragment.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.common.UserSupportMail;
import net.r401.android.common.Util;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.fragment.Picker;
import net.r401.yaruorss.mark.BackupV3;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfigFragment extends PreferenceFragmentCompat {

    /**
     * Holds the title as loaded from the XML, before any count is added, so
     * updateCacheButtonSummary can build "<title> (n)" from it each time instead of appending a
     * second count to an already counted title.
     */
    public CharSequence deleteCacheTitle;

    /**
     * The MainActivity returned by the Picker host in onAttach; the click listeners, most styling
     * helpers and the import reader and subscriber classes reach the app through it, and it is
     * null after onDestroyView.
     */
    public MainActivity activity;
    /**
     * Handle of the running import, set by importActivityResult or importLegacyActivityResult; the
     * subscribers unsubscribe it when the import ends, and onDestroyView unsubscribes and nulls
     * it.
     */
    public Subscription importSubscription;
    public Preference deleteCachePreference;

    /**
     * Set by the change listener when the theme key changes, read in onPause to decide whether to
     * recreate the activity, and reset to false on each Context-based attach.
     */
    public boolean themeChanged = false;

    public final ActivityResultLauncher<Intent> exportLauncher;
    public final ActivityResultLauncher<Intent> importFileLauncher;
    public final ActivityResultLauncher<Intent> importLegacyFileLauncher;

    {
        // The launchers are registered in an instance initializer because AndroidX accepts
        // registerForActivityResult only before the fragment is created; each one sends its result
        // to its own handler method below.
        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::exportActivityResult
        );
        importFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::importActivityResult
        );
        importLegacyFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::importLegacyActivityResult
        );
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The root view made by the preference library is given the app's primary background color
        // resource, resolved for the current context.
        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundPrimary));
        return v;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Hides the progress row, cancels an import that is still running and drops the references to
     * the activity and the import subscription when the view is destroyed, so no import result
     * reaches the fragment after this point.
     */
    @Override
    public final void onDestroyView() {
        setProgressVisible(false);
        if (importSubscription != null) {
            importSubscription.unsubscribe();
        }
        importSubscription = null;
        activity = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Hands the settings to the host before the listener is removed and before any recreate,
        // which would rebuild the activity that receives them.
        activity.applySettings();
        final PreferenceManager manager = getPreferenceScreen().getPreferenceManager();
        final SharedPreferences sharedPreferences = manager != null ? manager.getSharedPreferences() : null;
        // Pairs with the register call in onResume, so changes made while this screen is paused
        // don't restyle rows or touch the toolbar spinner.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        // recreate rebuilds the activity so it starts again with the newly chosen theme;
        // themeChanged is not reset here, and the next Context-based onAttach clears it.
        if (themeChanged) {
            activity.recreate();
        }
        super.onPause();
    }

    /**
     * Registers the change listener for the visible period only, matching the unregister in onPause. It
     * also resets the progress row in case an earlier import left it shown.
     */
    @Override
    public final void onResume() {
        super.onResume();
        final PreferenceManager manager = getPreferenceScreen().getPreferenceManager();
        final SharedPreferences sharedPreferences = manager != null ? manager.getSharedPreferences() : null;
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        setProgressVisible(false);
    }

    /**
     * Builds the preference tree and then restyles every summary. findPreference() returns null
     * for a key missing from the XML. Only the Pro button is guarded against that; every other
     * button would throw a NullPointerException on setting its click listener.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Inflates the whole tree from the config XML; every findPreference call below depends on
        // it.
        addPreferencesFromResource(R.xml.config);

        // Mark 1 gets only a name row, while marks 2 to 6 each pair a show checkbox with a name
        // row. The style helpers return quietly when a key is absent from the tree.
        styleEditTextSummary(UserConfigParam.SP_MARK1_NAME);

        styleCheckBoxSummary(UserConfigParam.SP_MARK2_SHOW);
        styleEditTextSummary(UserConfigParam.SP_MARK2_NAME);

        styleCheckBoxSummary(UserConfigParam.SP_MARK3_SHOW);
        styleEditTextSummary(UserConfigParam.SP_MARK3_NAME);

        styleCheckBoxSummary(UserConfigParam.SP_MARK4_SHOW);
        styleEditTextSummary(UserConfigParam.SP_MARK4_NAME);

        styleCheckBoxSummary(UserConfigParam.SP_MARK5_SHOW);
        styleEditTextSummary(UserConfigParam.SP_MARK5_NAME);

        styleCheckBoxSummary(UserConfigParam.SP_MARK6_SHOW);
        styleEditTextSummary(UserConfigParam.SP_MARK6_NAME);


        // リスト
        styleListSummary(UserConfigParam.SP_ROTATE_INDEX);
        styleListSummary(UserConfigParam.SP_INDEX_START_BASE);
        styleListSummary(UserConfigParam.SP_INDEX_FONT_SIZE);
        styleListSummary(UserConfigParam.SP_INDEX_ITEM_HEIGHT);

        styleListSummary(UserConfigParam.SP_USE_SAFE_FILTER);

        styleListSummary(UserConfigParam.SP_DELETE_HISTORY);

        styleListSummary(UserConfigParam.SP_USE_BOTTOM_TOOLBAR);

        // テーマ選択
        styleListSummary(UserConfigParam.SP_THEME_INDEX);

        // ページ処理
        styleListSummary(UserConfigParam.SP_SPLIT_PAGE);
        styleListSummary(UserConfigParam.SP_USE_PAGE_BUTTON);
        styleListSummary(UserConfigParam.SP_USE_VOLUME_BUTTON);
        styleListSummary(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL);

        // キャッシュ消去
        styleListSummary(UserConfigParam.SP_DELETE_CACHE);

        styleListSummary(UserConfigParam.SP_HISTORY_ITEM);

        // ボタン
        Preference summaryPreference;
        // サイトフィルタ
        summaryPreference = findPreference("site_filter_button");
        // styleSummary only shrinks a button's title; the click listener set next is a new
        // instance of the matching inner class.
        styleSummary("site_filter_button");
        summaryPreference.setOnPreferenceClickListener(new siteFilterButton());
        // 作者フィルタ
        summaryPreference = findPreference("author_filter_button");
        styleSummary("author_filter_button");
        summaryPreference.setOnPreferenceClickListener(new authorFilterButton());
        // カテゴリーフィルタ
        summaryPreference = findPreference("category_filter_button");
        styleSummary("category_filter_button");
        summaryPreference.setOnPreferenceClickListener(new categoryFilterButton());

        // サポートメール
        summaryPreference = findPreference("support_mail_button");
        styleSummary("support_mail_button");
        summaryPreference.setOnPreferenceClickListener(new bugReportMail());
        // 掲示板wikiへ
        summaryPreference = findPreference("goto_ita_button");
        styleSummary("goto_ita_button");
        summaryPreference.setOnPreferenceClickListener(new gotoIta());
        // 使い方ページへ
        summaryPreference = findPreference("goto_site_button");
        styleSummary("goto_site_button");
        summaryPreference.setOnPreferenceClickListener(new gotoSite());
        // 証明書ページへ
        summaryPreference = findPreference("goto_cert_page_button");
        styleSummary("goto_cert_page_button");
        summaryPreference.setOnPreferenceClickListener(new gotoCertPage());
        // Proページへ
        summaryPreference = findPreference("goto_pro_button");
        styleSummary("goto_pro_button");
        if (summaryPreference != null) {
            summaryPreference.setOnPreferenceClickListener(new gotoPro());
        }
        // キャッシュ消去
        deleteCachePreference = findPreference("delete_cache_button");
        // Captured before the first updateCacheButtonSummary call rewrites the title with a count.
        deleteCacheTitle = deleteCachePreference.getTitle();
        updateCacheButtonSummary();
        // After a delete, the listener calls updateCacheButtonSummary again, so the shown count
        // follows the cache directory.
        deleteCachePreference.setOnPreferenceClickListener(new deleteCache());
        // エクスポート(V3)
        summaryPreference = findPreference("mark_export_button");
        styleSummary("mark_export_button");
        summaryPreference.setOnPreferenceClickListener(new exportMark3());

        // インポート(V3)
        summaryPreference = findPreference("mark_import_button_v3");
        styleSummary("mark_import_button_v3");
        summaryPreference.setOnPreferenceClickListener(new importMark3());

        // インポート(V2)
        summaryPreference = findPreference("mark_import_button_v2");
        styleSummary("mark_import_button_v2");
        summaryPreference.setOnPreferenceClickListener(new importMark2());

        // バージョン情報
        PreferenceCategory categoryPreference = (PreferenceCategory) findPreference("about_app");
        // The category title joins the app name, " v" and the version name from Util; for an app
        // name "App" and a version name "3.2" it reads "App v3.2".
        categoryPreference.setTitle(getString(R.string.app_name) + " v" + Util.getVersionName(activity));
    }

    /**
     * Restyles one list row. The title is a string looked up by the key itself, drawn at 0.9 size
     * in the text color, and the summary is the current entry's display text at 0.8 size in the
     * same color. A key missing from the tree is skipped, and a key naming another preference type
     * fails the cast with a ClassCastException.
     */
    public final void styleListSummary(@NonNull UserConfigParam param) {
        RelativeSizeSpan titleSpan = new RelativeSizeSpan(0.9f);
        RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);
        @ColorInt int spanColor = ContextCompat.getColor(getContext(), R.color.textColor);
        String key = param.key;

        ListPreference listPreference = (ListPreference) findPreference(key);
        if (listPreference == null) {
            return;
        }
        // Drops the blank icon column so titles line up at the left edge; the check only avoids
        // calling the setter when the space is already off.
        if (listPreference.isIconSpaceReserved()) {
            listPreference.setIconSpaceReserved(false);
        }

        // Util.getStringByName receives the preference key itself as the lookup name, so the title
        // text depends on a resource matching that key rather than on the XML title.
        SpannableString summary = new SpannableString(Util.getStringByName(activity, key));
        // Each span covers the whole string, from 0 to its length.
        summary.setSpan(titleSpan, 0, summary.length(), 0);
        summary.setSpan(new ForegroundColorSpan(spanColor), 0, summary.length(), 0);
        listPreference.setTitle(summary);

        // getEntry() gives the display text for the current entry. If no value is set, the
        // SpannableString constructor may fail on a null argument.
        SpannableString entry = new SpannableString(listPreference.getEntry());
        entry.setSpan(spanSize, 0, entry.length(), 0);
        entry.setSpan(new ForegroundColorSpan(spanColor), 0, entry.length(), 0);
        listPreference.setSummary(entry);
    }

    /**
     * Shrinks a row's existing title to 0.8 size and leaves its color and summary alone; missing
     * keys are ignored. SpannableString copies the spans already on a Spanned title, so a second
     * call on the same row stacks another 0.8 span (0.8 × 0.8 = 0.64); updateCacheButtonSummary
     * avoids that by setting a plain String title first.
     */
    public final void styleSummary(@NonNull String key) {
        RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);

        Preference preference = findPreference(key);
        if (preference != null) {
            SpannableString summary = new SpannableString(preference.getTitle());
            summary.setSpan(spanSize, 0, summary.length(), 0);
            preference.setTitle(summary);
        }
    }

    /**
     * Restyles a name row: its title comes from the string named by the key plus "_title" (a key
     * "abc" reads "abc_title"), and its summary shows the text currently stored, both at 0.8 size.
     */
    public final void styleEditTextSummary(@NonNull UserConfigParam param) {
        RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);
        String key = param.key;

        EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
        if (editTextPreference == null) {
            return;
        }
        if (editTextPreference.isIconSpaceReserved()) {
            editTextPreference.setIconSpaceReserved(false);
        }

        // title from string resource
        String resName = key + "_title";
        String text = Util.getStringByName(activity, resName);
        SpannableString summary = new SpannableString(text);
        summary.setSpan(spanSize, 0, summary.length(), 0);
        editTextPreference.setTitle(summary);

        // summary from entry value
        String entry = editTextPreference.getText();
        // With no stored text yet, the summary from the XML is left as it is.
        if (entry != null) {
            SpannableString editContentSummary = new SpannableString(entry);
            editContentSummary.setSpan(spanSize, 0, editContentSummary.length(), 0);
            editTextPreference.setSummary(editContentSummary);
        }
    }

    /**
     * Sets a checkbox row's title from the string named by the key, at 0.8 size; the summary is
     * left as the XML gives it, and the change listener does nothing for these keys either.
     */
    public final void styleCheckBoxSummary(@NonNull UserConfigParam param) {
        RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);
        String key = param.key;

        // The cast fails with a ClassCastException if the key names a preference of another type;
        // after that the row is used only through the Preference type.
        Preference checkBoxPreference = (CheckBoxPreference) findPreference(key);
        if (checkBoxPreference == null) {
            return;
        }
        if (checkBoxPreference.isIconSpaceReserved()) {
            checkBoxPreference.setIconSpaceReserved(false);
        }

        SpannableString summary = new SpannableString(Util.getStringByName(activity, key));
        summary.setSpan(spanSize, 0, summary.length(), 0);
        checkBoxPreference.setTitle(summary);
    }

    /**
     * キャッシュ数を取得して表示する
     */
    public final void updateCacheButtonSummary() {
        // Counts the entries that listFiles returns for the cache directory of a new Cache for the
        // activity. A null array, which listFiles returns when the path is not a readable
        // directory, counts as 0. With 12 entries the title becomes "<title> (12)".
        int cnt = 0;
        File[] p = new Cache(activity, "").getCacheDirectory().listFiles();
        if (p != null) {
            cnt = p.length;
        }
        deleteCachePreference.setTitle(String.format("%s (%s)", deleteCacheTitle, cnt));

        // Re-applies the 0.8 title size, which was lost when the title was replaced by the plain
        // String above.
        styleSummary("delete_cache_button");
    }

    /**
     * The progress row is optional: with no "progress" key in the tree this does nothing, and the
     * visibility is set only when it differs from the requested one.
     */
    public final void setProgressVisible(final boolean visible) {
        Preference progress = findPreference("progress");
        if (progress != null && progress.isVisible() != visible) {
            // 表示状態の変更をアダプタへ反映する
            progress.setVisible(visible);
        }
    }

    /**
     * Keeps summaries current while the screen is resumed, sorting keys by substring. A key
     * containing "mark_name" is an edit text row whose summary becomes its new text, and
     * "mark_show" keys keep their checkbox title. Any other key is looked up as a ListPreference
     * whose summary becomes the new entry text, or is skipped when the key is not in the tree.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            SpannableString summary;
            RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);

            // summary = edit text value
            if (key.contains("mark_name")) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                String entry = pref.getText();
                if (entry != null) {
                    summary = new SpannableString(entry);
                    summary.setSpan(spanSize, 0, summary.length(), 0);
                    pref.setSummary(summary);
                }
            }
            // summary = title
            else if (key.contains("mark_show")) {
                // do nothing
            }
            // summary = entry
            else {
                ListPreference listPreference = (ListPreference) findPreference(key);
                if (listPreference != null) {
                    summary = new SpannableString(listPreference.getEntry());
                    summary.setSpan(spanSize, 0, summary.length(), 0);
                    listPreference.setSummary(summary);
                }
            }

            // Only records the theme change. The recreate is put off until onPause so that the activity
            // is not torn down while the setting is still being edited.
            if ("sp_theme_index".equals(key)) {
                themeChanged = true;
            }

            // Runs for each changed key, whichever branch above it took, so the host's toolbar
            // spinner is rebuilt after any setting change made while registered.
            activity.setupToolbarSpinner();
        }
    };

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a Picker, and any other host stops the attach with an
        // IllegalArgumentException; the Context passed in is cast to Activity before that check.
        Activity activity = (Activity) context;
        if (activity instanceof Picker) {
            this.activity = ((Picker) activity).getMainActivity();
        } else {
            throw new IllegalArgumentException();
        }
        // Cleared on each attach so that a theme change from an earlier attach does not trigger a
        // recreate.
        themeChanged = false;
    }

    /**
     * The Activity-based attach path does the same setup only on API 22 and lower. On newer levels
     * the Context-based onAttach() has already done it.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        if (activity instanceof Picker) {
            this.activity = ((Picker) activity).getMainActivity();
        } else {
            throw new IllegalArgumentException();
        }
    }

    // 作者フィルタ
    public class authorFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            FragmentTransaction trans;
            // Called before the null check, so the check reads authorFilterFragment as the
            // activity holds it after findFragments.
            activity.findFragments();
            // 表示中のフラグメントがあれば置き換える
            if (activity.authorFilterFragment == null) {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new AuthorFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                // With no author filter screen shown yet, the new one is added into the
                // container.
                trans.add(R.id.container, newFragment, "AuthorFilterFragment");
            } else {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new AuthorFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                // replace clears the fragments added to R.id.container and adds the new one; the
                // explicit remove then targets the fragment the activity held.
                trans.replace(R.id.container, newFragment, "AuthorFilterFragment");
                trans.remove(activity.authorFilterFragment);
            }
            // The back stack entry lets Back reverse this transaction.
            trans.addToBackStack(null);
            trans.commit();
            activity.setToolbarTitle(activity.getString(R.string.config_author_filter), true);

            activity.logScreenView("authorFilter");
            return true;
        }
    }

    // カテゴリーフィルタ
    public class categoryFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Same steps as the author filter button, with the category filter fragment, its tag,
            // toolbar string and logged screen name.
            FragmentTransaction trans;
            activity.findFragments();
            // 表示中のフラグメントがあれば置き換える
            if (activity.categoryFilterFragment == null) {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new CategoryFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                trans.add(R.id.container, newFragment, "CategoryFilterFragment");
            } else {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new CategoryFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                trans.replace(R.id.container, newFragment, "CategoryFilterFragment");
                trans.remove(activity.categoryFilterFragment);
            }
            trans.addToBackStack(null);
            trans.commit();
            activity.setToolbarTitle(activity.getString(R.string.config_category_filter), true);

            activity.logScreenView("categoryFilter");
            return true;
        }
    }

    // サイトフィルタ
    public class siteFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Same steps as the author filter button, with the site filter fragment, its tag,
            // toolbar string and logged screen name.
            FragmentTransaction trans;
            activity.findFragments();
            // 表示中のフラグメントがあれば置き換える
            if (activity.siteFilterFragment == null) {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new SiteFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                trans.add(R.id.container, newFragment, "SiteFilterFragment");
            } else {
                trans = activity.fragmentManager.beginTransaction();
                Fragment newFragment = new SiteFilterFragment();
                Bundle args = new Bundle();
                newFragment.setArguments(args);
                trans.replace(R.id.container, newFragment, "SiteFilterFragment");
                trans.remove(activity.siteFilterFragment);
            }
            trans.addToBackStack(null);
            trans.commit();
            activity.setToolbarTitle(activity.getString(R.string.config_site_filter), true);

            activity.logScreenView("siteFilter");
            return true;
        }
    }

    // 設定画面からフィードバックメール
    public class bugReportMail implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Builds the mail Intent with the application context; the recipient and subject are
            // set before createSupportIntent is called.
            UserSupportMail supportMail = new UserSupportMail(activity.getApplicationContext());
            supportMail.recipient = "support@mail.example";
            supportMail.subject = "やる夫RSS: 要望/不具合";
            Intent mailIntent = supportMail.createSupportIntent();

            Context context = ConfigFragment.this.getContext();
            // A detached fragment has no context, and the click then fails with an
            // IllegalStateException instead of starting the mail app.
            if (context == null) {
                throw new IllegalStateException("Fragment " + ConfigFragment.this + " not attached to Activity");
            }
            ContextCompat.startActivity(context, mailIntent, null);
            return true;
        }
    }

    // 掲示板wikiへ
    public class gotoIta implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // Each link button hands a fixed URL to activity.openUrl and returns true to mark the
            // click as handled.
            activity.openUrl("http://yaruo.wikia.com/wiki/%E3%82%84%E3%82%8B%E5%A4%AB%E7%B3%BB%E6%8E%B2%E7%A4%BA%E6%9D%BF");
            return true;
        }
    }

    // 使い方ページへ
    public class gotoSite implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            activity.openUrl("https://rss.app-site.example/android/usage_v3.html");
            return true;
        }
    }

    // 証明書ページへ
    public class gotoCertPage implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            activity.openUrl("https://rss.app-site.example/android/cert.html");
            return true;
        }
    }

    // Proページへ
    public class gotoPro implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            activity.openUrl("https://rss.app-site.example/android/pro.html");
            return true;
        }
    }

    // キャッシュ消去
    public class deleteCache implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            // キャッシュ消去
            final Cache cache = new Cache(activity, "");
            // Passes 0 to deleteExpired; the message and the recount follow right after, on the
            // calling thread.
            cache.deleteExpired(0);

            // メッセージ表示
            activity.showSnackbar(getString(R.string.mess_delete_cache));
            // キャッシュ数の表示更新
            updateCacheButtonSummary();
            return true;
        }
    }

    // エクスポート(V3)
    public class exportMark3 implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            String fileType = "application/json";
            String fileName = "YaruoRSSv3.json";
            String permissionType = "android.permission.WRITE_EXTERNAL_STORAGE";
            // Asks for write storage permission if it is missing, but does not wait for the
            // answer; the document picker is launched in the same click either way.
            if (ContextCompat.checkSelfPermission(activity, permissionType) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionType}, 0);
            }

            // ACTION_CREATE_DOCUMENT lets the user pick where the JSON file goes, with the
            // suggested name filled in; the chosen URI arrives in exportActivityResult.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(fileType);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            exportLauncher.launch(intent);
            return true;
        }
    }

    /**
     * Writes the backup to the file the user picked. A cancel, missing data or a null URI writes
     * nothing. A write failure is logged and shown in a failure snackbar; a file that can't be
     * opened is only logged.
     */
    private void exportActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        Uri uri = result.getData().getData();
        if (uri != null) {
            final BackupV3 backup = new BackupV3(activity);
            try {
                // Opens the picked document in write mode; if the provider can't open it,
                // openFileDescriptor throws and the outer catch only logs it.
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
                try {
                    assert pfd != null;
                    OutputStream os = new FileOutputStream(pfd.getFileDescriptor());
                    // The inner try and catch do what try-with-resources would: on any error the
                    // stream is closed, a close failure is attached as suppressed, and the first
                    // error is rethrown to the catch below.
                    try {
                        // The boolean that exportBackup returns picks the message, so a false
                        // return shows the failure text without throwing.
                        activity.showSnackbar(getString(backup.exportBackup(os) ? R.string.export_succeed : R.string.export_failed));
                    } catch (Throwable error) {
                        try {
                            os.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.showSnackbar(getString(R.string.export_failed));
                }
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // インポート(V2)
    public class importMark2 implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            String permissionType = "android.permission.READ_EXTERNAL_STORAGE";
            // Same permission request as export, also not awaited before the dialog is shown.
            if (ContextCompat.checkSelfPermission(activity, permissionType) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionType}, 0);
            }
            // The dialog asks for confirmation before the picker opens; the negative button has no
            // listener and only closes it.
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("お気に入りの復元(旧バージョン用)");
            alert.setMessage("今あるお気に入りに追加されます。\n\n[重要]フィルターの有無やタグの使用設定は手動で変更してください。");
            alert.setNegativeButton("キャンセル", null);
            alert.setPositiveButton("実行", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    importLegacyFileLauncher.launch(intent);
                }
            });
            alert.create().show();
            return true;
        }
    }

    // インポート(V3)
    public class importMark3 implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(Preference preference) {
            String permissionType = "android.permission.READ_EXTERNAL_STORAGE";
            if (ContextCompat.checkSelfPermission(activity, permissionType) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionType}, 0);
            }
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("お気に入りの復元");
            alert.setMessage("今あるお気に入りに追加されます。\n\nフィルターの有無やタグの使用設定は手動で変更してください。");
            alert.setNegativeButton("キャンセル", null);
            alert.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Any file type can be picked here too; the chosen URI goes to
                    // importActivityResult.
                    importFileLauncher.launch(intent);
                }
            });
            alert.create().show();
            return true;
        }
    }

    private void importActivityResult(ActivityResult result) {
        // A cancel, missing data or a null URI leaves the screen untouched. Otherwise the progress
        // row is shown before the import starts, and the subscription is kept so onDestroyView can
        // cancel it.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null) {
                setProgressVisible(true);
                importSubscription = doImport3(uri);
            }
        }
    }

    private void importLegacyActivityResult(ActivityResult result) {
        // Same as importActivityResult, but runs the V2 reader.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null) {
                setProgressVisible(true);
                importSubscription = doImport2(uri);
            }
        }
    }

    // doImport v3
    private Subscription doImport3(final Uri uri) {
        // Observable.create defers the work: ImportV3OnSubscribe.call runs only on subscribe,
        // subscribeOn moves it to an IO thread, and observeOn delivers the subscriber's snackbar
        // and progress updates on the main thread.
        Observable<String> importObservable = Observable.create(new ImportV3OnSubscribe(this, uri));

        return importObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ImportV3Subscriber(this));
    }

    // doImport v2
    private Subscription doImport2(final Uri uri) {
        // Same threading as doImport3, with the V2 reader and subscriber.
        Observable<String> importObservable = Observable.create(new ImportV2OnSubscribe(this, uri));

        return importObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ImportV2Subscriber(this));
    }
}
