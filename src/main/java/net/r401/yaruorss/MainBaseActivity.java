/*
 * Base activity that loads user settings and applies the theme, audio muting and screen
 * orientation from them. onCreate builds the UserConfig, installs the crash handler, sets up the
 * toolbar and analytics, and shows any stored stack trace once. onResume then seeds preferences on
 * first run or after a version change, calls the onFirstRun and onVersionUpgraded hooks, and
 * reapplies settings and theme. Subclasses override those hooks and onVolumeUpKey/onVolumeDownKey,
 * which dispatchKeyEvent calls while volume-button mode is on.
 */
package net.r401.yaruorss;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.r401.android.activity.CustomUncaughtExceptionHandler;
import net.r401.android.activity.ExceptionErrorDialogFragment;
import net.r401.android.common.Util;

public class MainBaseActivity extends AppCompatActivity {

    public FirebaseAnalytics analytics;

    public UserConfig config;
    public Toolbar toolbar;
    /**
     * Configuration read at the end of applyTheme; onConfigurationChanged compares its night bits
     * with those of the new configuration.
     */
    public Configuration configuration;
    /**
     * 0 leaves the volume keys to the system, 1 sends each key to its own hook, and any other
     * positive value swaps them. Set from settings in applySettings.
     */
    public int volumeButtonMode = 0;
    public int rotateDisplay = 0;
    public int rotateIndex = 0;

    public boolean nightMode = false;
    /**
     * Set in onResume after a version change: 2 when this run was also the first run, 1 for a
     * plain upgrade, and otherwise left at 0.
     */
    public int restartState = 0;

    /**
     * Set back to FALSE by DoubleBackHandlerTask when its timer finishes.
     */
    public Boolean doubleBackArmed = Boolean.FALSE;

    /**
     * Needs analytics, which is assigned in onCreate; calling this earlier throws
     * NullPointerException.
     */
    public final void logScreenView(final String screenClass) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenClass);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    ///////////////
    // Overrides //
    ///////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created first because the theme check below and every later settings read go through it.
        config = new UserConfig(this);
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

        // テーマ適用
        String themeIndex = config.getString(UserConfigParam.SP_THEME_INDEX, "0");
        // A non-default theme is applied before setContentView so the layout inflates in that
        // mode; applyTheme may call recreate() if the night mode flips.
        if (!themeIndex.equals("0")) {
            applyTheme();
        }

        // Toolbar
        this.setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // A crash trace left under the key sp_trace, in the preferences file of the same name, is
        // shown in a dialog and then removed, so each trace is reported once.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("sp_trace", Context.MODE_PRIVATE);
        String exceptionTrace = sp.getString("sp_trace", null);

        // スタックトレースがあるかチェックし、あればDialog表示
        if (!TextUtils.isEmpty(exceptionTrace)) {
            ExceptionErrorDialogFragment dialogFragment = new ExceptionErrorDialogFragment();
            dialogFragment.errorReport = exceptionTrace;
            dialogFragment.show(getSupportFragmentManager(), "error_dialog");
            sp.edit().remove("sp_trace").apply();
        }
    }

    @Override
    public final void onPause() {
        // applySettings mutes the ring and notification streams on resume whenever volume-key mode
        // is on, so they are restored here when the activity leaves the foreground.
        if (volumeButtonMode > 0) {
            muteAudio(false);
        }
        super.onPause();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // 設定ファイルがない場合、強制的に生成される
        // -1 marks a missing key, meaning there is no settings file yet.
        int versionCode = config.getInt(UserConfigParam.SP1_INIT_VERSION, -1);
        boolean firstRun = false;
        // Trace of a fresh install with app version code N: defaults are written and onFirstRun
        // runs. Because the stored -1 differs from N, the block below also runs, storing N and
        // setting restartState to 2.
        if (versionCode == -1) {
            boolean readAgain = true;
            PreferenceManager.setDefaultValues(MainBaseActivity.this, R.xml.config, readAgain);
            config.putInt(UserConfigParam.SP1_INIT_VERSION, 0);
            // ひとまずサブクラスでOverride
            onFirstRun();
            firstRun = true;
        }
        // バージョンが変わった場合、設定ファイル更新する
        if (versionCode != Util.getVersionCode(this)) {
            config.putInt(UserConfigParam.SP1_INIT_VERSION, Util.getVersionCode(this));
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.config, true);
            // Override しておく
            onVersionUpgraded();
            restartState = firstRun ? 2 : 1;
        }

        // Runs on every resume, so settings changed while the activity was in the background take
        // effect on return.
        applySettings();
        applyTheme();
    }

    public final void applyTheme() {
        // Night bits before any change; used both for the follow-system case and to detect whether
        // the mode actually flipped.
        int previousNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (config.getString(UserConfigParam.SP_THEME_INDEX, "0")) {
            // "1" forces night, "10" follows the system, and any other value, "0" included, forces
            // day.
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = true;
                break;
            case "10":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                nightMode = (previousNightMode == Configuration.UI_MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = false;
                break;
        }

        configuration = getResources().getConfiguration();
        getDelegate().applyDayNight();

        // Recreates only when the applied mode differs from the previous one, so calling this on
        // each resume does not recreate endlessly.
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != previousNightMode) {
            recreate();
        }
    }

    public final void muteAudio(final Boolean mute) {
        int volumeMask = AudioManager.ADJUST_UNMUTE;
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        final NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 23, changing ring and notification mute needs notification-policy access;
        // without it the method returns and volumes stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!nm.isNotificationPolicyAccessGranted()) {
                return;
            }
            if (mute) {
                volumeMask = AudioManager.ADJUST_MUTE;
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, volumeMask, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeMask, 0);
        } else {
            // Older APIs pass the Boolean straight to setStreamMute.
            audioManager.setStreamMute(AudioManager.STREAM_RING, mute);
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
        }
    }

    /**
     *
     * 以下 Override メソッド
     *
     */

    public void onVersionUpgraded() {
        return;
    }

    /**
     * Shows a short snackbar message.
     *
     * @param message メッセージ
     */
    public void showSnackbar(String message) {
		// Requires a RelativeLayout with id root_container in the current content view.
		RelativeLayout layout = findViewById(R.id.root_container);
        Snackbar.make(layout, message, Snackbar.LENGTH_SHORT).show();

    }

    // サブクラスで Override
    public void onVolumeDownKey() {}
    public void onVolumeUpKey() {}

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // In mode 0 every key takes the default dispatch path.
        if (volumeButtonMode == 0) return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:    // 24
                // Only the key-down is consumed; the matching key-up goes on to
                // super.dispatchKeyEvent.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Mode 1 keeps the natural mapping; any other mode, for example 2, makes
                    // volume up call onVolumeDownKey.
                    if (volumeButtonMode == 1) {
                        onVolumeUpKey();
                    } else {
                        onVolumeDownKey();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:    // 25
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (volumeButtonMode == 1) {
                        onVolumeDownKey();
                    } else {
                        onVolumeUpKey();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the follow-system theme ("10") reacts here; it recreates when the new night bits
        // differ from those saved by applyTheme.
        String nightThemeIndex = config.getString(UserConfigParam.SP_THEME_INDEX, "0");
        if (nightThemeIndex.equals("10")) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
                recreate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void openUrl(String string) {
		try {
			// Any string is parsed; if no activity can handle the resulting intent, a snackbar is
			// shown instead of crashing.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(string));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			showSnackbar("URLを処理できませんでした。");
		}
	}

    public final void copyToClipboard(String src) {
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", src);
		clipboard.setPrimaryClip(clip);
		String message = getString(R.string.clipboard_copied);
        showSnackbar(message);
	}

    public void onFirstRun() {
        return;
    }

    public void applySettings() {
        // Covers calls that come before onCreate has created config.
        if (config == null) {
            config = new UserConfig(this);
        }
        // The setting is stored as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        volumeButtonMode = Integer.parseInt(config.getString(UserConfigParam.SP_USE_VOLUME_BUTTON, "0"));
        boolean volumeMute = volumeButtonMode > 0;
        muteAudio(volumeMute);
        rotateDisplay = config.getIntFromString(UserConfigParam.SP_ROTATE_DISPLAY, 0);
        rotateIndex = config.getIntFromString(UserConfigParam.SP_ROTATE_INDEX, 0);
        // rotateIndex 1 forces portrait whatever rotateDisplay holds; otherwise rotateDisplay
        // decides, for example 2 gives landscape.
        if (rotateIndex == 1) {
            setOrientation(1);
        } else {
            setOrientation(rotateDisplay);
        }
    }

    public final void setOrientation(int orientation) {
        // 1 is portrait, 2 landscape and 3 reverse landscape; any other value, 0 included, leaves
        // orientation unspecified.
        switch (orientation) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
