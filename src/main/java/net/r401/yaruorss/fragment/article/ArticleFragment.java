/*
 * Shows one article in a WebView, split into pages, and keeps the reading position as one percent
 * across all pages. onActivityCreated reads the display settings once and calls loadContent.
 * loadContent runs loadObservable on an IO thread; loadObservable fills articleData from the cache
 * file or from a fresh fetch, and the completion callback then renders the current page through
 * loadArticle. nextPage, previousPage, onScrollPercent and handleVolumeScroll change
 * articleData.count, the 1-based current page, and render again. getScrollPercent turns the page
 * and the in-page scroll back into an overall percent, which onPause and onSaveInstanceState store
 * in the cache table.
 */
package net.r401.yaruorss.fragment.article;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import ui.click.ArticleMenuClickListener;

import net.r401.android.UserAgent.Client;
import net.r401.android.UserAgent.ClientCacheHelper;
import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.UserAgent.worker.Decorator;
import net.r401.android.UserAgent.worker.NoDecorator;
import net.r401.android.UserAgent.worker.Parser;
import net.r401.android.UserAgent.worker.Publisher;
import net.r401.android.common.LocalBroadCast;
import net.r401.android.common.Util;
import net.r401.android.common.ViewUnitConverter;
import net.r401.android.view.Ads;
import net.r401.android.view.ArticleView;
import net.r401.android.view.ArticleViewCallback;
import net.r401.android.view.ArticleViewClient;
import net.r401.android.view.ImageButton;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.article.UserAgent.worker.YaruoDecorator;
import net.r401.yaruorss.article.UserAgent.worker.YaruoParser;
import net.r401.yaruorss.article.UserAgent.worker.YaruoPublisher;
import net.r401.yaruorss.article.model.ArticleData;
import net.r401.yaruorss.data.DataManager;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.fragment.BaseLoaderFragment;
import net.r401.yaruorss.fragment.index.IndexFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArticleFragment extends BaseLoaderFragment implements ArticleViewCallback
{
    /**
     * Used as the default font index and color theme index, and as the start of the counter when
     * the stored theme index is matched against ColorSet.values().
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Pixels one volume-key scroll moves, from computeScrollStep; recomputed whenever
     * applyMiniScale runs.
     */
    public int scrollStep;
    public Item currentItem;
    /**
     * Paged load result: count is the 1-based page shown and items holds page HTML read with
     * items.get(count - 1). It stays null until a load completes, and the paging and scroll
     * methods return early while it is null.
     */
    public ArticleData articleData;
    /**
     * Subscription of the running load; loadContent replaces it and onStop unsubscribes it.
     */
    public Subscription articleSubscription;
    public DatabaseHelper databaseHelper;
    public UserConfig userConfig;

    // appearance
    public boolean textSelectable;
    public boolean fontBold;
    public boolean initialized;
    public boolean miniScale;
    /**
     * fontIndex picks the font family in loadArticle (1, 2, anything else); fontScale is the
     * WebView text zoom percent, 100 by default.
     */
    public int fontIndex;
    public int fontScale;
    /**
     * Animation length in milliseconds for volume scrolling, set as a side effect of
     * computeScrollStep.
     */
    public int scrollDuration;
    public ColorSet colorSet;
    /**
     * Passed to the decorator; read from prefs with a default of 1.125.
     */
    public float lineHeight;
    public boolean splitPages;
    public boolean usePageButton;

    /**
     * handleVolumeScroll sets this to 3 and checks it, so the bookmark is hidden only once during
     * a run of volume scrolls.
     */
    public int scrollState = 0;
    public ArticleView articleView;
    public RelativeLayout canvasLayout;
    public ImageView bookmarkView;
    public TextView scaleView;
    public TextView pageView;

    public LinearLayout bottomToolbar;
    /**
     * The toolbar buttons share one listener class with modes 1, 2 and 3; the bookmark view gets
     * its own instance with mode 0 in onCreateView.
     */
    public final ArticleMenuClickListener backClickListener  = new ArticleMenuClickListener(this , 1);
    public final ArticleMenuClickListener optionClickListener = new ArticleMenuClickListener(this, 2);
    public final ArticleMenuClickListener moreClickListener = new ArticleMenuClickListener(this, 3);
    public ProgressBar backProgress;
    public ProgressBar nextProgress;
    /**
     * Loaded in onCreateView and played by showBottomBar and hideBottomBar.
     */
    public Animation inAnimation;
    public Animation outAnimation;

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // layoutId is set before super.onCreateView, so the base class builds the view from this
        // layout.
        this.layoutId = R.layout.fragment_article;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.mainActivity.applyTheme();
        this.canvasLayout = (RelativeLayout) view.findViewById(R.id.webcanvas);
        this.bookmarkView = (ImageView) view.findViewById(R.id.bookkmark);
        this.pageView = (TextView) view.findViewById(R.id.page_view);
        this.scaleView = (TextView) view.findViewById(R.id.scale_view);
        this.articleView = (ArticleView) view.findViewById(R.id.webview);
        // Hands this fragment to the article view as its ArticleViewCallback.
        this.articleView.set(this);

        // The bookmark view is null-checked here, but loadContent and updateBookmark later use it
        // without a check.
        if(this.bookmarkView != null)
        {
            this.bookmarkView.setOnClickListener(new ArticleMenuClickListener(this, 0));
        }

        this.bottomToolbar = (LinearLayout) view.findViewById(R.id.toolbar_bottom_article);
        // The buttons are cast to ImageButton but only need setOnClickListener, so they are held
        // as plain Views.
        View backButton = (ImageButton)this.bottomToolbar.findViewById(R.id.button_back);
        View optionButton = (ImageButton)this.bottomToolbar.findViewById(R.id.button_option);
        View moreButton = (ImageButton)this.bottomToolbar.findViewById(R.id.button_more);
        backButton.setOnClickListener(backClickListener);
        optionButton.setOnClickListener(optionClickListener);
        moreButton.setOnClickListener(moreClickListener);

        this.inAnimation= AnimationUtils.loadAnimation(this.getContext(), R.anim.in_animation);
        this.outAnimation= AnimationUtils.loadAnimation(this.getContext(), R.anim.out_animation);
        this.backProgress = (ProgressBar) view.findViewById(R.id.back_progress);
        this.nextProgress = (ProgressBar) view.findViewById(R.id.next_progress);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // init article
        Bundle bundle = this.getArguments();
        // Without arguments, currentItem keeps its previous value, and the next line needs it to
        // be non-null.
        if(bundle != null)
          this.currentItem = (Item)bundle.getParcelable("item");

        this.databaseHelper = DatabaseHelper.getInstance(this.context);
        String oldContent = this.currentItem.content;
        Item item = this.databaseHelper.findItem(this.currentItem);
        // Only the score is copied from the stored row; every other field stays as the arguments
        // gave it.
        this.currentItem.score = item.score;

        // load data for the first time from userConfig
        if(this.articleData == null)
        {
            // Init font size
            this.userConfig = new UserConfig(this.mainActivity);
            // These settings are read only when articleData is null, so a view rebuilt after a
            // load keeps the values already in the fields.
            this.fontIndex = this.userConfig.getInt(UserConfigParam.SP1_FONT_NAME, DEFAULT_INDEX);
            this.fontScale = this.userConfig.getInt(UserConfigParam.SP1_FONT_SCALE, 100);
            this.fontBold = this.userConfig.getBoolean(UserConfigParam.SP1_FONT_BOLD, false);
            this.textSelectable = this.userConfig.getBoolean(UserConfigParam.SP1_TEXT_SELECTABLE, false);

            int index = this.userConfig.getInt(UserConfigParam.SP1_COLOR_THEME, DEFAULT_INDEX);
            // Finds the stored theme by position. For index 2 the first two passes set WHITE and
            // the third pass takes values()[2]. For an index that is negative or past the end,
            // colorSet ends as WHITE.
            int i = DEFAULT_INDEX;
            for(ColorSet colorSet : ColorSet.values())
            {
                if(i == index)
                {
                    this.colorSet = colorSet;
                    break;
                }
                i++;
                this.colorSet = ColorSet.WHITE;
            }

            this.miniScale = this.userConfig.getBoolean(UserConfigParam.SP1_MINI_SCALE, false);
            // Read straight from prefs under the key "sp_line_height", not through the UserConfig
            // helpers.
            this.lineHeight = this.userConfig.prefs.getFloat("sp_line_height", 1.125f);
            // Both options are stored as strings; only "1" turns them on, and "1" is also the
            // default.
            this.splitPages = this.userConfig.getString(UserConfigParam.SP_SPLIT_PAGE, "1").equals("1");
            this.usePageButton = this.userConfig.getString(UserConfigParam.SP_USE_PAGE_BUTTON, "1").equals("1");
            // computeScrollStep reads this.userConfig, so it must run after userConfig is created
            // above.
            this.scrollStep = this.computeScrollStep(); // after font size loaded

            // The theme's background color is stored as hex without the leading "#", which is
            // added here for Color.parseColor.
            this.canvasLayout.setBackgroundColor(Color.parseColor("#" + this.colorSet.getBackgroundColor()));

            // config web view
            WebSettings webSettings = this.articleView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Text zoom is a percent, so 100 is unscaled.
            webSettings.setTextZoom(this.fontScale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // setMixedContentMode exists only from API 21, hence the version check.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            this.articleView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // enable javascript call
            ArticleJavaScriptInterface jsInterface = new ArticleJavaScriptInterface(this);
            // Page scripts reach the interface object as window.appJsInterface.
            this.articleView.addJavascriptInterface(jsInterface, "appJsInterface");

            // boot mini scale
            this.applyMiniScale(this.miniScale);

            // boot color set
            this.applyColorSet(this.colorSet);

            this.initialized = true;
            // Starts the background load; the first page is drawn when it completes.
            this.loadContent();
        }
    }

    @Override
    public final void onDestroyView()
    {
        MainActivity activity = this.mainActivity;
        if(activity.indexFragment != null)
        {
            activity.applyTheme();
            Ads ads = activity.indexFragment.ads;
        }
        // Writes -1 to LAST_SESSION_ARTICLE; apply() writes it asynchronously.
        this.userConfig.prefs.edit().putInt("LAST_SESSION_ARTICLE", -1).apply();
        super.onDestroyView();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        MainActivity activity = this.mainActivity;
        IndexFragment indexFragment = activity.indexFragment;
        if(indexFragment != null)
        {
            Ads ads = indexFragment.ads;
        }
        // The rotation setting is stored as a string and parsed, so a non-numeric value throws
        // NumberFormatException here.
        activity.rotateDisplay = Integer.parseInt(this.userConfig.getString(UserConfigParam.SP_ROTATE_DISPLAY, "0"));
        activity.setOrientation(activity.rotateDisplay);
    }

    public final void applyMiniScale(boolean newState)
    {
        this.miniScale = newState;
        // An initial scale of 100 shows the page at 100% zoom; 0 leaves the zoom to the WebView's
        // default.
        if(newState)
        {
            this.articleView.setInitialScale(100);
        }
        else
        {
            this.articleView.setInitialScale(0);
        }

        // force update mini scale now on reload
        this.articleView.getSettings().setTextZoom(this.fontScale -1);
        this.articleView.getSettings().setTextZoom(this.fontScale);

        // Mini scale changes how handleVolumeScroll moves, so the step is computed again.
        this.scrollStep = this.computeScrollStep();
    }

    public final void applyColorSet(ColorSet newColorSet)
    {
        // Only the page label is themed here: the BLACK theme gets black text on white, every
        // other theme gets white text on black. The canvas background is set in onActivityCreated.
        if(newColorSet == ColorSet.BLACK)
        {
            this.pageView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            this.pageView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
        }
        else
        {
            this.pageView.setTextColor(ContextCompat.getColor(this.context, R.color.white));
            this.pageView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.black));
        }
    }

    public final void updateBookmark(Boolean visible)
    {
        // Shown only on page 1, when visible is true and the item score is above 2. For example,
        // score 3 shows it and score 2 hides it.
        if(this.articleData.count == 1 && visible && this.currentItem.score > 2)
        {
            this.bookmarkView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.bookmarkView.setVisibility(View.GONE);
        }
    }

    public final void loadArticle(int position)
    {
        // Blanks the WebView before the new client and page are set.
        this.articleView.loadData("<html><body><br></body></html>", "text/html", null);
        // Callers pass a value from 0 to 100: nextPage passes 0, previousPage passes 100, and
        // onScrollPercent passes its in-page percent.
        this.articleView.setWebViewClient(new ArticleViewClient(this, position));

        // apply decorator
        YaruoDecorator decorator = new YaruoDecorator();
        decorator.paged = this.usePageButton;
        decorator.title = this.currentItem.title;
        decorator.author = this.currentItem.author;
        decorator.date = this.currentItem.content;
        // Font index 1 and 2 choose named families; any other stored value, including
        // DEFAULT_INDEX, falls back to the default family.
        switch(this.fontIndex)
        {
            case 1:
                decorator.fontFamily = "Monapo";
                break;
            case 2:
                decorator.fontFamily = "RobotoJAA";
                break;
            default:
                decorator.fontFamily = "Saitamaar";
        }
        decorator.colorSet = this.colorSet;
        decorator.lineHeight = this.lineHeight;
        Context context = this.getContext();
        if(context != null)
        {
            int screenLayout = context.getResources().getConfiguration().screenLayout;
        }

        decorator.textShadow = this.fontBold;
        // Full width when there is no item list or the last page is shown.
        decorator.fullWidth = this.articleData.items == null || this.articleData.count == this.articleData.items.size();
        decorator.textSelectable = this.textSelectable;

        // set navigation button status
        decorator.showTitle = this.articleData.count  == 1;
        decorator.backEnabled = this.articleData.count > 1;
        decorator.nextEnabled = this.articleData.count < this.articleData.size();

        // count is 1-based, so page 1 is items.get(0). A null page is decorated as an empty
        // string.
        String page = this.articleData.items.get(this.articleData.count-1);
        // The base URL carries the page number; for page 3 it is the item URL followed by "?p=3".
        this.articleView.loadDataWithBaseURL(this.currentItem.content+"?p="+this.articleData.count,
                                             decorator.decorate(
                                              page == null ? "" : page
                                             ),
                                             "text/html",
                                             "utf-8",
                                             "");

        // Locale.US keeps the digits ASCII, as in "2 / 5".
        this.pageView.setText(String.format(Locale.US, "%d / %d", this.articleData.count, this.articleData.size()));
        this.pageView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("DefaultLocale")
    public final void setTextScale(int newScale)
    {
        this.fontScale = newScale;
        // For example, 130 is shown as "130%".
        this.scaleView.setText(String.format("%d%s", newScale, "%"));

        this.articleView.getSettings().setTextZoom(this.fontScale);

        if(this.scaleView.getVisibility() == View.GONE)
            this.scaleView.setVisibility(View.VISIBLE);

        // Each call posts its own hide after 1000 ms, so after several quick calls the label hides
        // one second after the first of them.
        Runnable run = new Runnable()
        {
            @Override
            public void run() {
                ArticleFragment.this.scaleView.setVisibility(View.GONE);
            }
        };
        // The no-argument Handler uses the calling thread's Looper, so this must be called on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(run, 1000);
    }

    public final void nextPage()
    {
        if(this.articleData != null)
        {
            // Stops at the last page. The increment is also capped at items.size().
            if(this.articleData.count != this.articleData.size())
            {
                this.articleData.count = (this.articleData.count >= this.articleData.items.size()) ? this.articleData.items.size() : this.articleData.count + 1;
                // Rendering is posted to the UI thread, because loadArticle works on the WebView
                // and views.
                this.mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        ArticleFragment.this.loadArticle(0);
                    }
                });
            }
        }
    }

    public final void previousPage()
    {
        if(this.articleData != null)
        {
            // Does nothing on page 1. Otherwise count drops by one and never goes below 1.
            if(this.articleData.count != 1)
            {
                this.articleData.count = this.articleData.count <= 1 ? 1 : this.articleData.count - 1;
                this.mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Passes 100 where nextPage passes 0, on the same 0 to 100 scale
                        // onScrollPercent uses.
                        ArticleFragment.this.loadArticle(100);
                    }
                });
            }
        }
    }

    public final void onScrollPercent(float scrollPercent)
    {
        if(this.articleData != null)
        {
            // Each page owns an equal share of 100%; with 4 pages that share is 25.
            double pageSize = 100.0 / this.articleData.size();
            // Adding 1 before the ceiling puts an exact boundary on the next page. With 4 pages,
            // 50 gives ceil(51/25) = 3 rather than 2, and 60 gives ceil(61/25) = 3. The sum is
            // capped at 100, so 100 gives page 4.
            int newCount = (int)Math.ceil((scrollPercent + 1.0 > 100 ? 100 : scrollPercent + 1.0) / pageSize);
            if(newCount == 0)
                newCount = 1;
            if(newCount > this.articleData.size())
              newCount = this.articleData.size();

            // The in-page percent. With 4 pages, 60 % 25 = 10, and 10/25*100 = 40%. At exactly 100
            // the full share is used, giving 100% instead of 0.
            double scrollValue = (scrollPercent == 100 ?  pageSize : scrollPercent % pageSize) / pageSize * 100;

            // A page change re-renders with the new in-page offset; on the same page the view only
            // scrolls.
            if(this.articleData.count != newCount)
            {
                if(newCount > 0 && newCount <= this.articleData.items.size())
                    this.articleData.count = newCount;

                this.loadArticle((int)scrollValue);
            }
            else if(this.articleData.count == newCount)
            {
                this.articleView.scrollToPercent((int)scrollValue);
            }
        }
    }

    /**
     * Progress is reset to 0 when a bar is hidden, so the next time it is shown it starts empty.
     */
    public final void hideProgressBars()
    {
        if(this.backProgress.getVisibility() == View.VISIBLE)
        {
            this.backProgress.setVisibility(View.GONE);
            this.backProgress.setProgress(0);
        }
        if(this.nextProgress.getVisibility() == View.VISIBLE)
        {
            this.nextProgress.setVisibility(View.GONE);
            this.nextProgress.setProgress(0);
        }
    }

    public final void showBottomBar()
    {
        Animation currentAnimation = this.bottomToolbar.getAnimation();
        // Does nothing while a toolbar animation is still running, so a show cannot cut into a
        // hide that has not finished.
        if(currentAnimation == null || currentAnimation.hasEnded())
        {
            if(this.bottomToolbar
                    .getVisibility() == View.GONE) {
                this.bottomToolbar
                        .startAnimation(this.inAnimation);
                this.bottomToolbar
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    public final void hideBottomBar()
    {
        Animation currentAnimation = this.bottomToolbar.getAnimation();
        // Same guard as showBottomBar. Visibility changes right after the out animation starts.
        if(currentAnimation == null || currentAnimation.hasEnded())
        {
            if(this.bottomToolbar.getVisibility() == View.VISIBLE)
            {
                this.bottomToolbar.startAnimation(this.outAnimation);
                this.bottomToolbar.setVisibility(View.GONE);
            }
        }
    }

    // scroll distance by scroll level
    public final int computeScrollStep()
    {
        // The scroll level is stored as a string and read as an int, 1 by default. The font size
        // defaults to 14.
        int scrollLevel = this.userConfig.getIntFromString(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL, 1);
        int fontSize = this.userConfig.getInt(UserConfigParam.SP1_FONT_SIZE, 14);
        int displayHeight =  this.context.getResources().getDisplayMetrics().heightPixels;
        // Duration grows with the level; for example, level 2 animates for 200 ms.
        this.scrollDuration = scrollLevel * 100;
        // Level 1 moves six lines' worth (14 sp gives dpToPx(84)). Level 2 moves 30% of the screen
        // height (a 2000 px display gives 600). Level 3 moves half the screen. Level 4 moves a
        // screen minus four lines. Any other level moves 100 px, with a duration of level × 100
        // ms.
        switch(scrollLevel)
        {
            case 1:
                return ViewUnitConverter.dpToPx(6 * fontSize, this.context);
            case 2:
                return (int)((double)displayHeight * 0.3);
            case 3:
                return (int)((double)displayHeight * 0.5);
            case 4:
                return  displayHeight - ViewUnitConverter.dpToPx(4 * fontSize, this.context);
            default:
                return 100;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // The overall percent is truncated to an int, for example 60.9 becomes 60.
        int line = (int)this.getScrollPercent();
        // saveItem returns the row id whose line column is then updated with the percent.
        int jid = this.databaseHelper.saveItem(this.currentItem, Boolean.FALSE);
        SQLiteStatement statement = this.databaseHelper.writeDatabase.compileStatement("UPDATE cache SET line = ? WHERE jid = ?");
        statement.bindLong(1, line);
        statement.bindLong(2, jid);
        statement.execute();
    }

    @Override
    public final void onStop()
    {
        if(this.articleSubscription != null)
        {
            // Unsubscribing here drops the results of a load still running when the fragment
            // stops.
            this.articleSubscription.unsubscribe();
        }
        super.onStop();
    }

    public final float getScrollPercent()
    {
        if(this.articleData == null)
            return 0.0F;

        // pagePercent is the scroll within the current page as a fraction of the view's bottom
        // position.
        float pagePercent = this.articleView.getScrollY() / this.articleView.getBottomY();
        // Inverse of onScrollPercent: page 3 of 4 scrolled 0.4 gives (0.4 + 2) / 4 × 100 = 60.
        return (pagePercent + (this.articleData.count - 1))
                / this.articleData.size() * 100.0F;
    }

    /**
     * Repeats the same line save as onSaveInstanceState, then also hides progress.
     */
    @Override
    public final void onPause()
    {
        // Uses the same truncated percent and the same statement as onSaveInstanceState.
        int line = (int)this.getScrollPercent();
        int jid = this.databaseHelper.saveItem(this.currentItem, Boolean.FALSE);
        SQLiteStatement statement = this.databaseHelper.writeDatabase.compileStatement("UPDATE cache SET line = ? WHERE jid = ?");
        statement.bindLong(1, line);
        statement.bindLong(2, jid);
        statement.execute();
        this.hideProgress();
        super.onPause();
    }

    public final void executeJavascript(String command)
    {
        // Prefixing "javascript:" makes loadUrl run the command inside the current page instead of
        // navigating.
        String JAVASCRIPT_PROTOCOL = "javascript:";
        command = JAVASCRIPT_PROTOCOL + command;
        this.articleView.loadUrl(command);
    }

    public final void handleVolumeScroll(int direction)
    {
        // flipPage when pages ends
        if(this.articleView.isAtBottom(0) && direction == 1)
        {
            this.nextPage();
        }
        else if(this.articleView.isAtTop(0) && direction == -1)
        {
            this.previousPage();
        }
        else
        {
            // mini scale
            if(this.miniScale)
            {
                // In mini scale the view is flung by three steps instead of animated.
                this.articleView.flingScroll(0, direction * this.scrollStep * 3);
            }
            else
            {
                ArticleView view = this.articleView;
                int scrollY = view.getScrollY();
                // Animates scrollY from its current value by one step over scrollDuration.
                ObjectAnimator.ofInt(view, "scrollY", new int[]{scrollY, direction * this.scrollStep + scrollY})
                        .setDuration(this.scrollDuration).start();
                // Casts the view's callback back to ArticleFragment to hide the bookmark and mark
                // scrollState as 3.
                ArticleFragment fragment = (ArticleFragment) view.callback;
                if(fragment.scrollState != 3)
                {
                    fragment.updateBookmark(false);
                    fragment.scrollState = 3;
                }
            }
        }
    }

    public final void loadContent()
    {
        // start loading
        this.updateProgress(0);

        String url = this.currentItem.content;
        // The WebView stays invisible and the progress bar visible while loading.
        this.articleView.setVisibility(View.INVISIBLE);
        this.bookmarkView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.updateProgress(0);
        this.progressBar.setProgress(10);

        // Any earlier load is unsubscribed first, so only one load delivers results.
        if(this.articleSubscription != null)
            this.articleSubscription.unsubscribe();

        // loadObservable runs on an IO thread and these callbacks run on the main thread, where
        // the views can be touched.
        this.articleSubscription = Observable.create(loadObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String result)
                    {
                    }
                    @Override
                    public void onError(Throwable e)
                    {
                        // On any failure in loading, a network error message is shown with code
                        // -99, and reload and open-in-browser actions are offered.
                        defaultTitle = getString(R.string.mess_data_zero);
                        messageText = getString(R.string.mess_net_error);
                        // fall back to error when connection problem
                        showError(-99);
                        setReloadAction();
                        setBrowserUrl(currentItem.content);
                        articleSubscription.unsubscribe();
                    }
                    @Override
                    public void onCompleted()
                    {
                        // A status code above 400 is shown as an error with that value, and reload and
                        // browser fallback are offered.
                        if(articleData.statusCode > 400)
                        {
                            showError(articleData.statusCode);
                            setReloadAction();
                            setBrowserUrl(currentItem.content);
                        }
                        else
                        {
                            // The current page must be non-empty before it is rendered; an empty
                            // or null page is handled like a load error.
                            String page = articleData.items.get(articleData.count -1);
                            if(!(page == null ? "" : page).isEmpty())
                            {
                                loadArticle(0);
                                updateProgress(100);
                            }
                            else
                            {
                                defaultTitle = getString(R.string.mess_data_zero);
                                messageText = getString(R.string.mess_net_error);
                                showError(-99);
                                setReloadAction();
                                setBrowserUrl(currentItem.content);
                            }
                        }
                        // Unsubscribes after either outcome, so the subscription is finished
                        // before a reload replaces it.
                        articleSubscription.unsubscribe();
                    }
                });
    }

    /**
     * Fills articleData on the IO thread by one of two routes. When a cache entry exists for the
     * item's key, it reads the stored content. Otherwise it opens the archive record, then fetches
     * and parses the page, or reuses a fresh cache file. Either route publishes the text through a
     * YaruoPublisher and then calls onCompleted.
     */
    public final Observable.OnSubscribe<String> loadObservable = new Observable.OnSubscribe<String>()
    {
        @Override
        public final void call(Subscriber<? super String> subscriber)
        {
            Context context = ArticleFragment.this.getContext();
            Client client = new Client(context);
            int sourceId = currentItem.sourceId;
            // The cache key is the URL when sourceId is 0, else the sourceId as text. reload
            // deletes the cache by the same key.
            client.userAgentString = sourceId == 0 ? client.url : String.valueOf(sourceId);
            updateProgress(20);
            String cacheKey = client.userAgentString;
            // A null key counts as not cached.
            boolean cached = cacheKey == null ? false : new Cache(context, cacheKey).isCached().booleanValue();
            String s = "";
            Publisher publisher;
            if(cached)
            {
                // The cached route emits an empty string; loadContent's subscriber ignores every
                // onNext.
                subscriber.onNext("");
                client.decorator = new NoDecorator();

                // Pages are split according to the user's split-page setting.
                YaruoPublisher yaruoPublisher = new YaruoPublisher(ArticleFragment.this.context);
                yaruoPublisher.splitPages = ArticleFragment.this.splitPages;
                client.publisher = yaruoPublisher;
                client.broadCast.sendStatus(101);

                String key = client.userAgentString;
                if(key == null)
                {
                    client.cache = new Cache(context, client.url);
                }
                else
                {
                    client.cache = new Cache(context, key);
                }
                String cachedContent = client.cache.readContent();
                Decorator decorator = client.decorator;
                if(decorator != null)
                {
                    s = decorator.decorate(cachedContent);
                }
                Publisher clientPublisher = client.publisher;
                if (clientPublisher != null)
                {
                    clientPublisher.publish(s);
                    client.publisher.article.getClass();
                    publisher = client.publisher;
                }
                else
                {
                    publisher = new Publisher();
                }
            }
            else
            {
                // init decorator and parser
                DataManager dataManager = new DataManager(ArticleFragment.this.getContext());
                // The archive replaces currentItem's description and content, so the fields below
                // use the archived values. reload re-reads currentItem from the arguments before
                // loading again.
                currentItem.description = dataManager.openArchive(currentItem).description;
                currentItem.content = dataManager.openArchive(currentItem).content;

                subscriber.onNext(currentItem.description);
                updateProgress(30);

                Context clientContext = ArticleFragment.this.getContext();
                // The second client does the network work: fetch, parse and cache.
                Client client2 = new Client(clientContext);
                client2.enabled = true;
                client2.delay = 31536000;
                Boolean cacheValid = Boolean.TRUE;
                Locale locale = Locale.getDefault();
                client2.userAgent = String.format("%s_%s (Linux; U; Esedroid %s; %s-%s; %s Build/%s)", "YaruoRSS",
                        Util.getVersionName(clientContext), Build.VERSION.RELEASE, locale.getLanguage(), locale.getCountry().toLowerCase(), "tanuki", Build.ID);
                client2.url = currentItem.content;
                int itemSourceId = currentItem.sourceId;
                client2.userAgentString = itemSourceId == 0 ? client2.url : String.valueOf(itemSourceId);
                client2.referer = "https://reader.example/feed/";
                Parser parser = new YaruoParser(ArticleFragment.this.context);
                // The parser gets the item's description as selector, its parentId as position,
                // and the current color set.
                parser.selector = currentItem.description;
                parser.position = currentItem.parentId;
                parser.colorSet = ArticleFragment.this.colorSet;
                client2.parser = parser;
                client2.decorator = new NoDecorator();
                YaruoPublisher publisher2 = new YaruoPublisher(ArticleFragment.this.context);
                publisher2.splitPages = ArticleFragment.this.splitPages;
                client2.publisher = publisher2;
                LocalBroadCast broadCast = client2.broadCast;
                broadCast.sendStatus(101);

                String key = client2.userAgentString;
                if(key == null)
                {
                    client2.cache = new Cache(clientContext, client2.url);
                }
                else
                {
                    client2.cache = new Cache(clientContext, key);
                }

                String content;
                // enabled is set to true just above, so this reduces to "not cached": the fetch
                // path runs only without a cache entry, and the cache is read otherwise.
                if((!client2.enabled || !client2.cache.isCached()) && (Util.isNetworkConnected(clientContext) || !client2.cache.isCached()))
                {
                    Cache cache = client2.cache;
                    int period = client2.delay;
                    // delay is taken as minutes: now minus delay × 60 × 1000 ms gives the cutoff
                    // before which a cache file counts as expired.
                    long expireTime = System.currentTimeMillis() - period * 60L * 1000;
                    File cacheFile = cache.cacheFile;
                    // A cache named "tmpfile" is always deleted, so it is always fetched again.
                    if(cache.hashName.equals("tmpfile"))
                    {
                        cacheFile.delete();
                    }
                    // missing or expired cache file
                    if(cacheFile.lastModified() == 0L || cacheFile.lastModified() <= expireTime)
                    {
                        if(cacheFile.lastModified() != 0L)
                        {
                            cacheFile.delete();
                        }
                        cacheValid = Boolean.FALSE;
                    }
                    if(!cacheValid)
                    {
                        String response = client2.fetch();
                        content = client2.parser.selectHtml(response);
                        // An empty parse result causes one retry after the HTTP cache is cleared;
                        // if the retry is empty too, the empty content goes on and later shows as
                        // an error.
                        if(content.isEmpty())
                        {
                            // retry once with a cleared http cache
                            okhttp3.Cache httpCache = ClientCacheHelper.getCache(clientContext);
                            try
                            {
                                httpCache.delete();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            String retryResponse = client2.fetch();
                            content = client2.parser.selectHtml(retryResponse);
                        }
                        try
                        {
                            // The cache file is deleted and rewritten with the parsed content,
                            // encoded with the platform default charset.
                            File file = client2.cache.cacheFile;
                            file.delete();
                            try (FileOutputStream stream = new FileOutputStream(file))
                            {
                                stream.write(content.getBytes());
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                                // A missing file is rethrown as IOException for the outer catch,
                                // so a failed write is only logged and the content is still
                                // published.
                                throw new IOException();
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        broadCast.sendStatus(101);
                    }
                    else
                    {
                        content = client2.cache.readContent();
                    }
                }
                else
                {
                    content = client2.cache.readContent();
                }

                // NoDecorator is set just above, so the content is passed to the publisher through
                // it.
                Decorator decorator = client2.decorator;
                if(decorator != null)
                {
                    s = decorator.decorate(content);
                }
                broadCast.sendStatus(101);

                Publisher clientPublisher = client2.publisher;
                if (clientPublisher != null)
                {
                    clientPublisher.publish(s);
                    client2.publisher.article.getClass();
                    broadCast.sendStatus(101);
                    publisher = client2.publisher;
                }
                else
                {
                    publisher = new Publisher();
                }
            }

            // Both routes set a YaruoPublisher, so the cast reads the paged result from article2
            // before completion is signalled.
            ArticleFragment.this.articleData = ((YaruoPublisher)publisher).article2;
            subscriber.onCompleted();
        }
    };

    public final void reload()
    {
        // Clears the HTTP cache and this item's cache file before loading again, so both cache
        // layers are skipped on the next load.
        okhttp3.Cache httpCache = ClientCacheHelper.getCache(this.context);
        try
        {
            httpCache.delete();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(this.currentItem != null)
        {
            // Uses the same key rule as loadObservable: the URL when sourceId is 0, otherwise
            // sourceId as text.
            new Cache(
                    ArticleFragment.this.context,
                    this.currentItem.sourceId == 0 ? this.currentItem.content : String.valueOf(this.currentItem.sourceId)
            ).cacheFile.delete();
            this.articleView.loadData("<html><body><br></body></html>", "text/html", null);
        }
        Bundle bundle = this.getArguments();
        if (bundle != null) {
          // Restores currentItem from the arguments, since loadObservable overwrote its
          // description and content with archive values.
          this.currentItem = (Item) bundle.getParcelable("item");
        }
        this.loadContent();
    }
}
