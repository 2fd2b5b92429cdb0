/*
 * Base for fragments that show a progress bar while data loads, and a message panel with optional
 * browser and reload buttons on failure or empty results. Load status arrives in local broadcasts
 * with action "LB_NAME" and an int extra "LB_STATUS". Passing status 0 to updateProgress registers
 * the receiver, later statuses are sent to onLoaded, showError or updateProgress, and onStop
 * unregisters it. onActivityCreated must run before updateProgress or onStop, since both use the
 * LocalBroadCast it creates.
 */
package net.r401.yaruorss.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.r401.android.common.LocalBroadCast;
import net.r401.android.view.TextButton;
import net.r401.yaruorss.R;
import net.r401.yaruorss.fragment.article.ArticleFragment;
import text.html.HtmlUtils;

public class BaseLoaderFragment extends BaseFragment {

    public LocalBroadCast localBroadcast;

    /**
     * Read in onCreateView, so a subclass must change it before the view is created. The layout
     * must contain message_description, whose listener is set without a null check.
     */
    public int layoutId = R.layout.fragment_index;
    public LinearLayout messageView;
    public ProgressBar progressBar;
    public TextView messageTitle;
    public TextView messageDescription;
    public TextButton browserButton;
    public TextButton reloadButton;

    public String defaultTitle = "";
    public String messageText = "";

    public boolean moreDescription;
    /**
     * Set only by status -100 in showError; description clicks toggle the text only while this is
     * true.
     */
    public boolean noItem = false;

    public static final int defaultStatus = 0;

    // 通信受信
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status 1001 calls onLoaded. Anything above 105, such as HTTP codes and 1000, goes to
            // showError, and 105 or below, negatives included, goes to updateProgress. For
            // example, a broadcast of 1000 shows the timeout message rather than reaching the 1000
            // case in updateProgress.
            int s = intent.getIntExtra("LB_STATUS", 0);
            if (s == 1001) {
                onLoaded();
            } else if (s > 105) {
                showError(s);
            } else {
                updateProgress(s);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        localBroadcast = new LocalBroadCast(getActivity());
        defaultTitle = getString(R.string.mess_title_no_item_http);
        messageText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);

        progressBar = view.findViewById(R.id.progress);
        messageView = view.findViewById(R.id.message_view);
        messageTitle = view.findViewById(R.id.message_title);
        messageDescription = view.findViewById(R.id.message_description);
        messageDescription.setOnClickListener(descriptionClickListener);
        browserButton = view.findViewById(R.id.browser_button);
        reloadButton = view.findViewById(R.id.reload_button);
        moreDescription = false;

        return view;
    }

    public final View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!noItem) return;
            // The text shown matches the state being switched to: with moreDescription false the
            // ..._more string appears, then the flag flips to true.
            setMessage(getString(moreDescription ? R.string.mess_title_no_item_mark_desc : R.string.mess_title_no_item_mark_desc_more));
            moreDescription = !moreDescription;
        }
    };

    @Override
    public void onStop() {
        // getInstance returns one shared manager whatever context is passed, so this removes the
        // registration made in updateProgress.
        LocalBroadcastManager.getInstance(localBroadcast.context.getApplicationContext()).unregisterReceiver(statusReceiver);
        super.onStop();
    }

    /**
     * Hook called on status 1001; it does nothing here, so subclasses override it.
     */
    public void onLoaded() { }

    // エラー画面の表示
    public final void showError(int status) {

        // Starts from defaultTitle and messageText and replaces them per status. For example, 404
        // gives the error title and the 404 text followed by " STATUS CODE: 404". Statuses -100
        // and -99 keep both defaults, with -100 also enabling the description toggle, and 0
        // changes only the title.
        hideProgress();
        noItem = false;
        String title = defaultTitle;
        String description = messageText;

        switch (status) {
            case 1000:
                title = getString(R.string.mess_title_error);
                description = getString(R.string.mess_timeout);
                break;
            case 504:
                title = getString(R.string.mess_data_zero);
                description = getString(R.string.mess_net_error);
                break;
            case 404:
                title = getString(R.string.mess_title_error);
                description = getString(R.string.mess_http_404) + " STATUS CODE: " + status;
                break;
            case 500:
            case 503:
                title = getString(R.string.mess_title_error);
                description = getString(R.string.mess_http_500) + " STATUS CODE: " + status;
                break;
            case -100:
                noItem = true;
                break;
            case -99:
                break;
            case 0:
                title = getString(R.string.mess_title_no_item_http);
                break;
            default:
                title = "Error";
                description = "予期しないエラーが起きました。 STATUS CODE: " + status;
                break;
        }

        messageTitle.setText(title);
        setMessage(description);
        messageView.setVisibility(View.VISIBLE);

        // Both buttons are hidden on every error, so setBrowserUrl or setReloadAction must be
        // called after showError for a button to stay visible.
        if (browserButton != null) browserButton.setVisibility(View.GONE);
        if (reloadButton != null) reloadButton.setVisibility(View.GONE);
    }

    // プログレスバーの変化
    public final void updateProgress(final int progress) {

        if (messageView == null || progressBar == null) return;

        switch (progress) {
            case defaultStatus:
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(5);
                // The receiver is registered only on status 0, so each load must start with that
                // status before any other updates arrive; a registration left from an earlier load
                // is dropped first, so each status arrives once.
                LocalBroadcastManager.getInstance(localBroadcast.context).unregisterReceiver(statusReceiver);
                LocalBroadcastManager.getInstance(localBroadcast.context).registerReceiver(statusReceiver, new IntentFilter("LB_NAME"));
                return;
            case 100:
            case 1000:
                hideProgress();
                return;
            case 101:
                // Small steps stop once the bar reaches 85. At 84, status 101 moves it to 85 and
                // later 101s do nothing. Status 105 adds 2, so from 84 it reaches 86.
                if (progressBar.getProgress() >= 85) return;
                progressBar.setProgress(progressBar.getProgress() + 1);
                return;
            case 105:
                if (progressBar.getProgress() >= 85) return;
                progressBar.setProgress(progressBar.getProgress() + 2);
                return;
            default:
                // Only forward moves animate. At 40, status 60 animates to 60 over 500 ms with
                // deceleration, while status 30 is ignored, so the bar never runs backwards.
                // Without an activity to post to, the value is set at once.
                if (progressBar.getProgress() < progress) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                                animation.setDuration(500);
                                animation.setInterpolator(new DecelerateInterpolator());
                                animation.start();
                            }
                        });
                    } else {
                        progressBar.setProgress(progress);
                    }
                }
        }
    }

    public final void hideProgress() {
        // Leaving the bar at 100 means later 101 and 105 steps, and any status of 100 or less, no
        // longer move it until status 0 resets it to 5.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    public final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            // Resolves an img src as the name of a drawable resource in the app package; an
            // unknown name or missing drawable yields a transparent placeholder instead of null.
            int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
            if (id == 0) {
                return new ColorDrawable(Color.TRANSPARENT);
            } else {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), id, null);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                } else {
                    return new ColorDrawable(Color.TRANSPARENT);
                }
            }
        }
    };

    public final void setMessage(String html) {

        // From Android N the text is rendered by HtmlUtils; older versions use the framework
        // Html.fromHtml with no tag handler. Both use imageGetter for images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageDescription.setText(HtmlUtils.fromHtml(html, imageGetter));
        } else {
            messageDescription.setText(Html.fromHtml(html, imageGetter, null));
        }
    }

    // Actions
    public final void setBrowserUrl(final String url) {
        // Any string containing "http" anywhere is accepted; otherwise the button keeps its
        // current listener and visibility.
        if (!url.contains("http")) return;
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openUrl(url);
            }
        });
        browserButton.setVisibility(View.VISIBLE);
    }

    public final void setReloadAction() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The article fragment is read at click time, so whichever one is current then is
                // reloaded; if there is none, the click does nothing.
                ArticleFragment acf = mainActivity.articleFragment;
                if (acf != null) acf.reload();
            }
        });
        reloadButton.setVisibility(View.VISIBLE);
    }
}
