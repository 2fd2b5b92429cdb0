/*
 * Runs the main screen: a toolbar spinner picks which list (a Base) an IndexFragment shows, and
 * item taps, menus and the back key open articles, context menus, pickers and settings as tagged
 * fragments. Fragment references are cached fields that findFragments refreshes by tag before each
 * decision, so they are null whenever that fragment is absent. Choosing a list goes selectBase,
 * then the spinner listener, then showIndex, with pendingBase carrying a list across a spinner
 * move. iceAction and iceItem record whether an index, an article or settings is showing, and
 * onResume uses them with the session and launch intent to choose what to rebuild. Back first pops
 * overlays, then walks list history, then needs a second press to exit.
 */
package net.r401.yaruorss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import icepick.Icepick;
import icepick.State;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.UserAgent.ClientCacheHelper;
import net.r401.android.common.Util;
import net.r401.yaruorss.adapter.ToolbarSpinner;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.SessionManager;
import net.r401.yaruorss.data.model.Action;
import net.r401.yaruorss.data.model.BIConverter;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.Picker;
import net.r401.yaruorss.fragment.article.ArticleFragment;
import net.r401.yaruorss.fragment.article.ModeSettingFragment;
import net.r401.yaruorss.fragment.config.AuthorFilterFragment;
import net.r401.yaruorss.fragment.config.CategoryFilterFragment;
import net.r401.yaruorss.fragment.config.ConfigFragment;
import net.r401.yaruorss.fragment.config.MessageFragment;
import net.r401.yaruorss.fragment.config.SiteFilterFragment;
import net.r401.yaruorss.fragment.index.ContextBlockMenuFragment;
import net.r401.yaruorss.fragment.index.ContextMarkMenuFragment;
import net.r401.yaruorss.fragment.index.ContextMenuFragment;
import net.r401.yaruorss.fragment.index.History;
import net.r401.yaruorss.fragment.index.IndexFragment;
import net.r401.yaruorss.fragment.index.PagePickerFragment;
import net.r401.yaruorss.fragment.index.SortSelectorFragment;
import net.r401.yaruorss.servise.UpdateCheckerService;
import net.r401.yaruorss.servise.model.Queue;
import net.r401.yaruorss.servise.model.QueueType;

import okhttp3.Cache;

public class MainActivity extends MainBaseActivity implements Picker, FragmentManager.OnBackStackChangedListener, SearchView.OnQueryTextListener {
    /**
     * Spinner position meant as the default selection.
     */
    public static final int DEFAULT_SELECTION = 0;

    /**
     * Cached by findFragments; null when no fragment with that tag exists in the manager.
     */
    public IndexFragment indexFragment = null;
    public ArticleFragment articleFragment = null;
    public ContextMenuFragment contextMenuFragment = null;
    public ContextMarkMenuFragment contextMarkMenuFragment = null;
    public ContextBlockMenuFragment contextBlockMenuFragment = null;
    public PagePickerFragment pagePickerFragment = null;
    public SortSelectorFragment sortSelectorFragment = null;
    public ModeSettingFragment modeSettingFragment = null;
    public ConfigFragment configFragment = null;
    public SiteFilterFragment siteFilterFragment;
    public AuthorFilterFragment authorFilterFragment;
    public CategoryFilterFragment categoryFilterFragment;
    public MessageFragment messageFragment = null;

    public DatabaseHelper databaseHelper;  // SQLite

    public FragmentManager fragmentManager;
    public ToolbarSpinner toolbarSpinner;
    public Spinner spinner;
    /**
     * A list waiting to be shown once the spinner fires its next selection; the listener consumes
     * and clears it.
     */
    public Base pendingBase;
    /**
     * Saved scroll positions of earlier lists, walked back by the back key.
     */
    public History history;

    /**
     * Spinner position of the list to open on start, taken from settings in applySettings.
     */
    public int startIndex = 0;
    /**
     * When true, the next dismissOverlays clears and reloads the index list, then resets it.
     */
    public Boolean refreshPending = Boolean.FALSE;

    /**
     * Screen name ("index", "article" or "empty") saved and restored through Icepick; null until
     * restored or until onResume creates it, and several methods write its value without a null
     * check.
     */
    @State public Action iceAction;
    /**
     * The item shown or the list's base in item form, saved with iceAction for rebuilding the
     * screen.
     */
    @State public Item iceItem;

    @Override
    public final void onVersionUpgraded() {
        // clear http cache
        Context context = getApplicationContext();
        // Opens the HTTP cache in the app cache directory (60 * 1024 * 1024 = 62,914,560 bytes
        // cap) just to delete its stored responses, so pages fetched before the upgrade are
        // downloaded again.
        Cache mCache = new Cache(context.getCacheDir(), 60 * 1024 * 1024);
        try {
            mCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops only the topmost back-stack entry, so one call closes one overlay. Returns true if
     * something was popped; a pending refresh is run either way.
     */
    public final boolean dismissOverlays() {
        boolean dismissed = false;
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            fragmentManager.popBackStack();
            dismissed = true;
        }

        if (refreshPending) {
            IndexFragment indexFragment = this.indexFragment;
            if (indexFragment != null) {
                indexFragment.clearList();
                indexFragment.loadItems();
            }
        }
        refreshPending = false;
        return dismissed;
    }


    public final void deleteOldHistory() {
        // Setting values are in days and -1 turns pruning off. With 30 days the cutoff is now
        // minus 30 * 24 * 3600 * 1000 = 2,592,000,000 ms; the long literals keep this from
        // overflowing int, which tops out near 2,147,483,647.
        final int deleteDays = config.getIntFromString(UserConfigParam.SP_DELETE_HISTORY, 30);
        if (deleteDays != -1) {
            long timeMs = System.currentTimeMillis() - deleteDays * 24L * 3600L * 1000L;
            // Both the accessed-read records and the read states older than the cutoff are
            // removed.
            databaseHelper.deleteAccessedRead(timeMs);
            databaseHelper.deleteReadState(timeMs);
        }

        // Cached pages have their own retention setting, again with -1 meaning keep everything.
        final int deleteCacheDays = config.getIntFromString(UserConfigParam.SP_DELETE_CACHE, 30);
        if (deleteCacheDays != -1) {
            net.r401.android.UserAgent.worker.Cache cache = new net.r401.android.UserAgent.worker.Cache(getApplicationContext(), "");
            cache.deleteExpired(deleteCacheDays);
        }
    }

    /**
     * Dispatches an action from an item row: context and mark menus, history removal and article
     * viewing; any other action turns the item into a Base and opens it as a list.
     */
    public final void handleItemAction(final ActionID action, final Item item) {
        switch (action) {
            case CONTEXT_MENU_OPEN: {
                findFragments();
                // The context menu shows its extra menu entries only when no article is open.
                boolean showMenu = articleFragment == null;

                FragmentTransaction transaction = null;
                // A fresh ContextMenuFragment is built in both branches; an existing one is
                // replaced rather than stacked, and the back-stack entry lets back close it.
                if (contextMenuFragment == null) {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ContextMenuFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("item", item);
                    args.putBoolean("menu", showMenu);
                    fragment.setArguments(args);
                    transaction.add(R.id.root_container, fragment, "ContextMenuFragment");
                } else {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ContextMenuFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("item", item);
                    args.putBoolean("menu", showMenu);
                    fragment.setArguments(args);
                    transaction.replace(R.id.root_container, fragment, "ContextMenuFragment");
                }

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();

                logScreenView("contextMenu");
                break;
            }

            case CONTEXT_MENU_MARK_OPEN:
                showMarkMenu(item);
                break;

            case ITEM_DELETE_HISTORY:
                // Archive entries are unmarked at once; other entries affect a whole series, so
                // they need confirmation first.
                if (item.type == ListType.ARCHIVE) {
                    // Clearing the read flag and recording the access is how a read state is
                    // undone.
                    item.read = false;
                    databaseHelper.recordAccessWithCategory(item);
                    refreshList();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
                    builder.setTitle(getString(R.string.title_delete_history));
                    builder.setMessage(getString(R.string.title_delete_history_series_desc));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            item.read = false;
                            databaseHelper.recordAccessWithCategory(item);
                            refreshList();
                            showSnackbar(getString(R.string.mess_delete_history));
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.create().show();
                }
                break;

            case VIEW_ARTICLE:
                showArticle(item);
                break;

            default:
                openBase(BIConverter.toBase(item));
                break;
        }
    }

    /**
     * Requires indexFragment to be set, since it is dereferenced; only redraws rows and does not
     * reload data.
     */
    public final void refreshList() {
        if (indexFragment.indexAdapter != null) {
            indexFragment.indexAdapter.notifyDataSetChanged();
        }
    }

    public ImageView markIndexIcon;

    /**
     * Shows the star for the current list's own entry, hiding it on mark lists, the recent list,
     * the settings screen or when no list is loaded. The drawable comes from the stored item's
     * mark flags.
     */
    public final void updateMarkIcon(final Base base) {

        if (indexFragment == null
                || indexFragment.itemList.base == null
                || configFragment != null
                || base.type == ListType.MARK1
                || base.type == ListType.MARK2
                || base.type == ListType.MARK3
                || base.type == ListType.MARK4
                || base.type == ListType.MARK5
                || base.type == ListType.MARK6
                || base.type == ListType.RECENT) {
            markIndexIcon.setVisibility(View.GONE);
            return;
        }

        // The list's base is looked up as an item so its stored flags are read, not the ones
        // carried by the base.
        Item targetItem = BIConverter.toItem(indexFragment.itemList.base);
        targetItem = databaseHelper.findItem(targetItem);

        ListType listType = indexFragment.itemList.base.type;
        int target = targetItem.flags;
        int drawId;

        // Any flag value other than zero or a single bit means several marks are set. For example
        // flags 5 (bits 1 and 4) gives star7, while flags 4 alone gives star3.
        if (target != 0 && target != 1 && target != 2 && target != 4 && target != 8 && target != 16 && target != 32) {
            drawId = R.drawable.ic_star7_24dp;
        } else if ( MaskMark.isMarkType(listType) && (target & MaskMark.getMarkBit(listType)) != 0 ) {
            drawId = MaskMark.getStarIcon24(listType);
        } else if (target == 32) {
            drawId = R.drawable.ic_star6_24dp;
        } else if (target == 16) {
            drawId = R.drawable.ic_star5_24dp;
        } else if (target == 8) {
            drawId = R.drawable.ic_star4_24dp;
        } else if (target == 4) {
            drawId = R.drawable.ic_star3_24dp;
        } else if (target == 2) {
            drawId = R.drawable.ic_star2_24dp;
        } else if (target == 0) {
            drawId = R.drawable.ic_star0_24dp;
        } else {
            drawId = R.drawable.ic_star1_24dp;
        }
        markIndexIcon.setImageResource(drawId);
        markIndexIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The update check is offered only on mark lists and history removal only on the recent list;
     * each item is touched only if this menu contains it.
     */
    public final void updateMenuVisibility(Base base, Menu menu) {
        ListType type = base.type;

        if (menu.findItem(R.id.menu_check_update) != null)
            menu.findItem(R.id.menu_check_update).setVisible(type.isMark());

        if (menu.findItem(R.id.menu_history_delete) != null)
            menu.findItem(R.id.menu_history_delete).setVisible(type == ListType.RECENT);

        updateMarkIcon(base);

    }


    /**
     * Puts base into the spinner's latest slot and selects its entry. If that entry is already
     * selected, setSelection would not fire the listener, so the list is shown directly; otherwise
     * the base is parked and the listener shows it.
     */
    public final void selectBase(Base base) {
        // Read before the extras are trimmed, so the comparison below uses the position as it
        // stood.
        int selected = spinner.getSelectedItemPosition();

        toolbarSpinner.trimExtraItems();

        toolbarSpinner.updateLatestItem(getApplicationContext(), base);

        int selectedForNextTime = toolbarSpinner.indexOfType(base.type);
        if (selected == selectedForNextTime) {
            showIndex(base);
        } else {
            pendingBase = base;
            // The listener sees pendingBase and calls back into selectBase, where the positions
            // now match and showIndex runs.
            spinner.setSelection(selectedForNextTime);
        }
    }

    /**
     * Sub-screens pass hideSpinner true to swap the list spinner for an up arrow; false brings the
     * spinner back.
     */
    public final void setToolbarTitle(final String title, boolean hideSpinner) {

        if (hideSpinner) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            spinner.setVisibility(View.GONE);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            spinner.setVisibility(View.VISIBLE);
        }

        toolbar.setTitle(title);
    }

    /**
     * Opens currentItem in an ArticleFragment on the back stack, then logs the view and records it
     * for restore. If an article is already attached nothing happens, not even logging.
     */
    public final void showArticle(Item currentItem) {
        FragmentTransaction t;

        findFragments();
        if (articleFragment == null) {
            t = fragmentManager.beginTransaction();
            Fragment articleFragment = new ArticleFragment();
            Bundle args = new Bundle();
            args.putParcelable("item", currentItem);
            articleFragment.setArguments(args);
            // The first article goes on the root container, above the index, with the item passed
            // as an argument.
            t.add(R.id.root_container, articleFragment, "ArticleFragment");
        } else if (!articleFragment.isAdded()) {
            t = fragmentManager.beginTransaction();
            Fragment articleFragment = new ArticleFragment();
            Bundle args = new Bundle();
            args.putParcelable("item", currentItem);
            articleFragment.setArguments(args);
            // When a stale, detached ArticleFragment is found by tag, the new one replaces the
            // content container and the stale one is also queued for removal.
            t.replace(R.id.container, articleFragment, "ArticleFragment");
            t.remove(this.articleFragment);
        } else {
            return;
        }

        t.addToBackStack(null);
        t.commit();

        // The screen name carries the item's rank and the category its sourceId.
        String screen_view_name = String.format("viewArticle_%s", currentItem.rank);
        String screen_category = String.format("%s", currentItem.sourceId);

        Bundle b = new Bundle();
        b.putString("screen_name", screen_view_name);
        b.putString("index", screen_category);
        analytics.logEvent("screen_view", b);

        // iceAction must already exist here; it is set up in onResume or restored in onCreate.
        iceAction.value = "article";
        iceItem = currentItem;
    }

    /*
     * @fn void showMarkMenu(final Item source)
     * @brief show star pallet for long tap on star icon.
     */
    public final void showMarkMenu(final Item source) {
        // Same add-or-replace pattern as the context menu, with the item whose marks will be
        // edited.
        findFragments();

        FragmentTransaction transaction = null;
        if (contextMarkMenuFragment == null) {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new ContextMarkMenuFragment();
            Bundle args = new Bundle();
            args.putParcelable("item", source);
            fragment.setArguments(args);
            transaction.add(R.id.root_container, fragment, "ContextMarkMenuFragment");
        } else {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new ContextMarkMenuFragment();
            Bundle args = new Bundle();
            args.putParcelable("item", source);
            fragment.setArguments(args);
            transaction.replace(R.id.root_container, fragment, "ContextMarkMenuFragment");
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        logScreenView("contextMarkMenu");
    }

    /**
     * @fn void showIndex(final Base base)
     * @brief show item list about specified index or archived articles
     */
    public final void showIndex(final Base base) {
        // Refreshes fragment references first so an index the system recreated is reused instead
        // of a second one added.
        findFragments();
        if (base == null) { // abnormal case.
            return;
        }

        FragmentTransaction t = null;

        // The first list creates the IndexFragment in the content container with the base as its
        // argument; later lists reuse it by clearing it, swapping its base and loading again.
        if (indexFragment == null) {
            t = fragmentManager.beginTransaction();
            Fragment fragment = new IndexFragment();
            Bundle args = new Bundle();
            args.putParcelable("base", base);
            fragment.setArguments(args);
            t.add(R.id.container, fragment, "IndexFragment");
            // Committed without a back-stack entry, so back never removes the index itself.
            t.commit();
        } else {
            indexFragment.clearList();
            indexFragment.base = base;
            indexFragment.loadItems();
        }

        logScreenView(String.format("%s_%s", base.type.value, base.sourceId));

        // Recorded as an item so a later restore can park it in pendingBase.
        iceAction.value = "index";
        iceItem = BIConverter.toItem(base);
    }

    /**
     * Leaves the current list for base: the scroll position of the list being left is saved in
     * history before switching, then history is told which list type the spinner now shows.
     */
    public final void openBase(Base base) {
        // Looked up directly rather than via findFragments, so only the index reference is
        // refreshed.
        indexFragment = (IndexFragment) fragmentManager.findFragmentByTag("IndexFragment");
        if (indexFragment != null) {
            Base currentBase = indexFragment.itemList.base;
            if (currentBase != null) {   // backward
                int position = indexFragment.getTopPosition();
                history.save(position, currentBase);
            }
        }

        selectBase(base);
        // Reads the spinner position after selectBase, which may already have moved the spinner to
        // the new entry.
        history.update(toolbarSpinner.getListType(spinner.getSelectedItemPosition()));

    }

    /**
     * @fn void showPagePicker(final Base base)
     * @brief show context menu to feed next page preference
     */
    public final void showPagePicker(final Base base) {
        // Same add-or-replace pattern as the other overlays, with the list's base as argument.
        findFragments();

        FragmentTransaction transaction = null;
        if (pagePickerFragment == null) {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new PagePickerFragment();
            Bundle args = new Bundle();
            args.putParcelable("base", base);
            fragment.setArguments(args);
            transaction.add(R.id.root_container, fragment, "PagePickerFragment");
        } else {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new PagePickerFragment();
            Bundle args = new Bundle();
            args.putParcelable("base", base);
            fragment.setArguments(args);
            transaction.replace(R.id.root_container, fragment, "PagePickerFragment");
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        logScreenView("pageMenu");
    }

    /**
     * @fn void showSortSelector(final Base base)
     * @brief show context menu to change sort
     */
    public final void showSortSelector(final Base base) {
        // Same add-or-replace pattern as the page picker.
        findFragments();

        FragmentTransaction transaction = null;
        if (sortSelectorFragment == null) {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new SortSelectorFragment();
            Bundle args = new Bundle();
            args.putParcelable("base", base);
            fragment.setArguments(args);
            transaction.add(R.id.root_container, fragment, "SortSelectorFragment");
        } else {
            transaction = fragmentManager.beginTransaction();
            Fragment fragment = new SortSelectorFragment();
            Bundle args = new Bundle();
            args.putParcelable("base", base);
            fragment.setArguments(args);
            transaction.replace(R.id.root_container, fragment, "SortSelectorFragment");
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();

        logScreenView("sortMenu");
    }


    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The list is rebuilt from scratch so its rows are laid out again for the new
        // configuration.
        if (indexFragment != null) {
            indexFragment.clearList();
            indexFragment.loadItems();
        }
    }

    /**
     * @fn void onCreate(Bundle savedInstanceState)
     * @brief housekeeping and initialize activity
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first mark list is forced visible on every start.
        config.putBoolean(UserConfigParam.SP_MARK1_SHOW, Boolean.TRUE);

        // Restore all of the fields.  This call must occur after savedInstanceState has been restored
        // and before you attempt to use any @State fields.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The spinner's restored selection fires before onResume, so a saved list is parked for it here.
        if (iceItem != null && iceAction.value.equals("index")) pendingBase = BIConverter.toBase(iceItem);

        // Shared database helper for the app context; later handlers rely on it being set here.
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());

        history = new History();

        fragmentManager = getSupportFragmentManager();
        // Lets onBackStackChanged refresh title, orientation and menu whenever an overlay opens or
        // closes; removed again in onDestroy.
        fragmentManager.addOnBackStackChangedListener(this);

        // Must run before any spinner access; onResume and selectBase assume spinner and
        // toolbarSpinner exist.
        setupToolbarSpinner();

        markIndexIcon = (ImageView) findViewById(R.id.menu_mark_index);
        markIndexIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index is looked up at tap time because the cached reference may be stale.
                indexFragment = (IndexFragment) fragmentManager.findFragmentByTag("IndexFragment");
                if (indexFragment != null) {
                    Base base = indexFragment.itemList.base;
                    if (base != null) {
                        Item item = BIConverter.toItem(base);
                        item = databaseHelper.findItem(item);
                        // Works out which mark the tap applies to for this list, toggles it in the
                        // database, then redraws the star from the updated flags.
                        ListType status = MaskMark.resolveMarkType(indexFragment.itemList.base, item);
                        databaseHelper.toggleMark(item, status);
                        updateMarkIcon(indexFragment.itemList.base);
                    }
                }
            }
        });


        markIndexIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                indexFragment = (IndexFragment) fragmentManager.findFragmentByTag("IndexFragment");
                if (indexFragment != null) {
                    Base base = indexFragment.itemList.base;
                    if (base != null) {
                        showMarkMenu(BIConverter.toItem(base));
                    }
                }

                // Consuming the long press keeps the plain click from also toggling the mark.
                return true;
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }


    /**
     * @fn boolean onKeyDown(int keyCode, KeyEvent event)
     * @brief manage hardware / software specific event. device back key.
     * @param int keyCode : [in] key code
     * @param KeyEvent event : [in] key event. no use.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; every other key reports unhandled.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                // First step: close the topmost overlay, if any.
                if (dismissOverlays())
                    return false;

                // Second step: return to the previous list and drop its history entry.
                if (history.positions.size() > 0) {
                    Base base = history.getBase();
                    selectBase(base);
                    history.trim();
                    return false;
                }

                // A second back press within three seconds exits and prunes old history.
                // DoubleBackHandlerTask clears the flag after the delay.
                if (doubleBackArmed) {
                    deleteOldHistory();
                    finish();
                } else {
                    super.showSnackbar(getString(R.string.mess_exit));
                    doubleBackArmed = true;
                    new DoubleBackHandlerTask(this).start();
                }
                return true;

        }
        return false;
    }

    /**
     * @fn void onNewIntent(Intent intent)
     * @brief receive intent from other appl, and jump to desired index.
     * @param Intent intent : [in] intent to open this activity
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            Base base = new Base();
            // Reads the first "/digits" run as sourceId (0 if none), page=N as the page count (1
            // if none) and s= as a URL-decoded query ("" if none). For a path ending
            // "/123?page=2&s=a%20b" this gives sourceId 123, count 2 and query "a b". A digit run
            // beyond int range makes Integer.valueOf throw.
            Pattern p = Pattern.compile("/(\\d+)");
            Matcher m = p.matcher(url);
            base.sourceId = m.find() ? Integer.valueOf(m.group(1)) : 0;
            p = Pattern.compile("page=(\\d+)");
            m = p.matcher(url);
            base.count = m.find() ? Integer.valueOf(m.group(1)) : 1;
            p = Pattern.compile("[\\?&]s=([^&]*+)");
            m = p.matcher(url);
            base.query = m.find() ? Uri.decode(m.group(1)) : "";
            ListType listType = ListType.ARCHIVES;
            if (url != null) {
                // The id (a last "/digits" path part) and the query string are stripped and https
                // is mapped to http, so each path compares
                // against a single form. A URL that matches no case keeps ARCHIVES.
                final String cleanedUrl = Pattern.compile("(/\\d+)?(\\?.*+)?$").matcher(url).replaceAll("");
                String fixedUrl = Pattern.compile("https://").matcher(cleanedUrl).replaceFirst("http://");

                switch (fixedUrl){
                    case "http://rss.feedsite.example/yaruo/site_list":listType = ListType.SITES;break;
                    case "http://rss.feedsite.example/yaruo/":listType = ListType.ARCHIVES;break;
                    case "http://rss.feedsite.example/yaruo/site_list/archive_list":listType = ListType.CATEGORY;break;
                    case "http://rss.feedsite.example/yaruo/tag1":listType = ListType.TAGS;break;
                    case "http://rss.feedsite.example/yaruo/tag1/tag2":listType = ListType.TAG;break;
                    case "http://rss.feedsite.example/yaruo/author_list":listType = ListType.AUTHORS;break;
                }
            }
            base.type = listType;

            // An ARCHIVE type opens the article view directly; every other type goes through the
            // spinner via selectBase.
            if (listType == ListType.ARCHIVE) {
                Item item = BIConverter.toItem(base);
                showArticle(item);
            } else {
                selectBase(base);
            }
        }
    }

    public MenuItem searchMenuItem;
    @SuppressLint("NonConstantResourceId")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Fragment references are refreshed so the cases below act on what is really attached.
        findFragments();
        switch (id) {
            case android.R.id.home:
                // The toolbar up arrow behaves like one back press on an overlay.
                dismissOverlays();
                return true;

            case R.id.menu_check_update_all: {
                int queueID = 0;
                try {
                    // The queue row is saved first so the service can look it up by the returned
                    // ID; a RuntimeException from saving shows an error and starts nothing.
                    Queue queue = new Queue(getString(R.string.queue_check_all), QueueType.UPDATE_CHECKER_ALL, "mark1");
                    queueID = databaseHelper.saveQueue(queue);
                } catch (RuntimeException e) {
                    super.showSnackbar(getString(R.string.queue_error));
                    return true;
                }

                Intent updateServiceIntent = new Intent(this, UpdateCheckerService.class);
                updateServiceIntent.putExtra("ID", queueID);
                startService(updateServiceIntent);
                super.showSnackbar(getString(R.string.queue_start_check));
                return true;
            }

            case R.id.menu_check_update: {
                int selected = spinner.getSelectedItemPosition();
                // creat update queue
                int queueID = 0;
                try {
                    // The queue is named after the selected spinner entry's title and carries that
                    // entry's list type value.
                    Queue queue = new Queue(getString(R.string.queue_check) + toolbarSpinner.getBase(selected).title, QueueType.UPDATE_CHECKER_MARK, toolbarSpinner.getListType(selected).value);
                    queueID = databaseHelper.saveQueue(queue);
                } catch (RuntimeException e) {
                    super.showSnackbar(getString(R.string.queue_error));
                    return true;
                }
                Intent updateServiceIntent = new Intent(this, UpdateCheckerService.class);
                updateServiceIntent.putExtra("ID", queueID);
                startService(updateServiceIntent);
                super.showSnackbar(getString(R.string.queue_start_check));
                return true;
            }

            case R.id.menu_reload_index:
            {
                // Drops the HTTP cache so the reload fetches fresh pages; with no break, this case
                // then falls into the reload below.
                Cache cache = ClientCacheHelper.getCache(getApplicationContext());
                try {
                    cache.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (indexFragment != null) {
                indexFragment.clearList();
                indexFragment.loadItems();
            }
            return true;

            case R.id.menu_history_delete: {
                if (indexFragment != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
                    builder.setTitle(getString(R.string.title_delete_history));
                    builder.setMessage(getString(R.string.title_delete_history_all_desc));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (indexFragment != null) {
                                // Clears the read flag on every item currently loaded in the list,
                                // not on items of other pages.
                                for (Item item : indexFragment.itemList.items) {
                                    item.read = false;
                                    indexFragment.databaseHelper.recordAccess(item); // unset read state
                                }
                                indexFragment.loadItems();
                                indexFragment.clearList();
                                indexFragment.loadItems();
                            }

                            showSnackbar(getString(R.string.mess_delete_history));

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    builder.create().show();
                }
                return true;
            }

            case R.id.menu_search: {
                searchMenuItem = item;
                // A new SearchView is attached on each tap; losing focus collapses it.
                SearchView searchView = new SearchView(this);
                searchView.setOnQueryTextListener(this);
                searchView.setQueryHint(getString(R.string.search_hint));
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        searchMenuItem.collapseActionView();
                    }
                });

                item.setActionView(searchView);
                return true;
            }

            case R.id.menu_jump: {
                if (indexFragment != null) {
                    showPagePicker(indexFragment.itemList.base);
                }
                return true;
            }

            case R.id.menu_sort: {
                if (indexFragment != null) {
                    showSortSelector(indexFragment.itemList.base);
                }
                return true;
            }

            case R.id.menu_config: {
                // Settings open in the content container on the back stack; an existing settings
                // fragment is replaced and removed so only one stays attached.
                findFragments();

                // Create new fragment and transaction
                FragmentTransaction transaction = null;

                if (configFragment == null) {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ConfigFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    transaction.add(R.id.container, fragment, "ConfigFragment");
                } else {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ConfigFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    transaction.replace(R.id.container, fragment, "ConfigFragment");
                    transaction.remove(this.configFragment);
                }

                // Commit the transaction
                transaction.addToBackStack(null);
                transaction.commit();

                // Settings hide the spinner and show an up arrow.
                setToolbarTitle(getString(R.string.menu_config), true);
                logScreenView("empty");

                // "empty" matches neither restore branch in onResume, which then falls back to the
                // start list.
                iceAction.value = "empty";

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Searches the current list: the index's base with the query, from the first page, opened
     * like any other list so back returns to it.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The base is copied so the current list's own base stays unchanged; openBase saves its
        // scroll position in history first.
        findFragments();
        if (indexFragment != null && indexFragment.itemList.base != null) {
            Base base = indexFragment.itemList.base.copy();
            base.query = query;
            base.count = 1;
            openBase(base);
        }
        // Collapses even when no list is loaded and no search was run.
        searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; only submit triggers
        // a search.
        return false;
    }

    /**
     * Called by the index when a load ends, so the menu and the mark icon follow the loaded list.
     */
    public final void onListLoaded() {
        // Refreshes references so onCreateOptionsMenu sees which overlays are attached, then asks
        // for the menu to be rebuilt.
        findFragments();
        supportInvalidateOptionsMenu();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The full menu and star icon appear only while no article, settings or filter screen is
        // attached; otherwise an empty menu is used and the star is hidden.
        if (articleFragment == null && configFragment == null && siteFilterFragment == null && authorFilterFragment == null && categoryFilterFragment == null) {
            getMenuInflater().inflate(R.menu.main, menu);

            markIndexIcon.setVisibility(View.VISIBLE);

            // Initial visibility follows the start list type; onPrepareOptionsMenu then adjusts it
            // to the loaded list.
            Base base = new Base(toolbarSpinner.getListType(startIndex));
            updateMenuVisibility(base, menu);
        } else {
            getMenuInflater().inflate(R.menu.empty, menu);
            markIndexIcon.setVisibility(View.GONE);
        }
        return true;

    }


    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the cached reference, so visibility follows the index as last found.
        IndexFragment indexFragment = this.indexFragment;
        if (indexFragment != null) {
            Base base = indexFragment.itemList.base;
            if (base != null) {
                updateMenuVisibility(base, menu);
            }
        }
        return true;
    }


    @Override
    public final void onResume() {
        super.onResume();

        Intent intent = getIntent();
        final Base base = intent.getParcelableExtra("BASE");

        // A null iceAction means no saved state was restored, so this is a fresh start and the
        // launch intent is handled once here.
        if (iceAction == null) {
            iceAction = new Action();
            // The spinner is put back where it stood, so its first selection, not yet dispatched on a
            // fresh start, finds a parked link in pendingBase and moves on to the link's entry once.
            int selected = spinner.getSelectedItemPosition();
            onNewIntent(getIntent());
            spinner.setSelection(selected);
        }

        // Restore order is: a saved session article first, then a BASE intent extra (used only
        // once the spinner has items, and then dropped so a later resume keeps the user's list),
        // then the state saved in this instance.
        Item item = SessionManager.restoreSessionItem(config.prefs, databaseHelper);
        if (item != null) {
            Item base0 = SessionManager.restoreSessionItem(config.prefs, databaseHelper);
            if (base0 != null) {
                pendingBase = BIConverter.toBase(base0);
            }
            showArticle(item);
        } else if (base != null
                && toolbarSpinner.items != null && toolbarSpinner.items.size() > 0) {
            intent.removeExtra("BASE");
            selectBase(base);
        } else if (indexFragment == null || indexFragment.itemList.base == null) {
            if (iceAction != null && iceAction.value.equals("article")) {
                Item latest = iceItem;
                if (latest != null) {
                    String type = latest.type.value;
                    // Restores the article view directly and skips the rest of the fallbacks.
                    showArticle(latest);
                    return;
                }
            }
            if (iceAction != null && iceAction.value.equals("index")) {
                Item latest = iceItem;
                if (latest != null) {
                    String type = latest.type.value;
                    // A saved list is only parked; the spinner's next selection shows it.
                    pendingBase = BIConverter.toBase(latest);
                    return;
                }
            }
            // A positive restartState shows the message overlay once and is reset so later resumes
            // skip it; the overlay is not put on the back stack.
            if (restartState > 0) {
                restartState = 0;
                findFragments();

                // Create new fragment and transaction
                FragmentTransaction transaction = null;
                if (messageFragment == null) {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new MessageFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    transaction.add(R.id.root_container, fragment, "MessageFragment");
                } else {
                    transaction = fragmentManager.beginTransaction();
                    Fragment fragment = new MessageFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    transaction.replace(R.id.root_container, fragment, "MessageFragment");
                }

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

                logScreenView("messageView");
            } else {
                // unknown case
                String type = iceAction.value;
                int start = startIndex;
                // A link parked in pendingBase keeps the spinner where it was put back above.
                if (pendingBase == null) spinner.setSelection(start);
            }
        }

    }

    @Override
    public final void onStart() {
        super.onStart();

        // updater
        final Context context = getApplicationContext();
        // The update description file depends on whether the app has a valid signature, with
        // separate files for API 21 and older; the updater reports through a notification.
        String json_url = "https://api.feedsite.example/updatejson/update_free.json";
        if (Util.hasValidSignature(context)) {
            json_url = "https://api.feedsite.example/updatejson/update_original.json";
        }

        if (Build.VERSION.SDK_INT <= 21) {
            json_url = "https://api.feedsite.example/updatejson/update_free_api21.json";
            if (Util.hasValidSignature(context)) {
                json_url = "https://api.feedsite.example/updatejson/update_original_api21.json";
            }
        }

        AppUpdater appUpdater = new AppUpdater(context)
                .setUpdateFrom(UpdateFrom.JSON)
                .setDisplay(Display.NOTIFICATION)
                .setUpdateJSON(json_url)
                .setIcon(R.drawable.notification_icon);
        appUpdater.start();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void showSnackbar(final String string) {
        super.showSnackbar(string);
    }

    @Override
    public final void onFirstRun() {
        final int dbVersion = config.getInt(UserConfigParam.SP1_DB_VERSION, 0);
    }

    @Override
    public final void applySettings() {
        super.applySettings();

        // Unknown or missing settings fall back to the "archives" list type before the spinner
        // position is looked up.
        startIndex = toolbarSpinner.indexOfType(ListType.fromValue(config.getString(UserConfigParam.SP_INDEX_START_BASE, "archives")));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save all of your @State fields into the outState Bundle.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public final void onBackStackChanged() {
        // Runs after every back-stack change to bring toolbar title, orientation, menu and saved
        // screen state in line with the fragments now attached.
        findFragments();
        final boolean fragmentActive = (articleFragment != null);
        // Articles, or a rotate setting of 0, use the configured display orientation; lists
        // otherwise stay portrait.
        setOrientation(fragmentActive || rotateIndex == 0 ? rotateDisplay : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Filter screens are checked before settings, so a filter opened from settings gets its
        // own title.
        if (authorFilterFragment != null) {
            setToolbarTitle(getString(R.string.config_author_filter), true);
        } else if (categoryFilterFragment != null) {
            setToolbarTitle(getString(R.string.config_category_filter), true);
        } else if (siteFilterFragment != null) {
            setToolbarTitle(getString(R.string.config_site_filter), true);
        } else if (configFragment != null) {
            setToolbarTitle(getString(R.string.menu_config), true);
        } else {
            // TODO: reset or not?
            setToolbarTitle("", false);
        }

        supportInvalidateOptionsMenu();
        // A settings screen is recorded as "index" here, since only an article counts as
        // "article".
        iceAction.value = fragmentActive ? "article" : "index";

    }


    /**
     * Each lookup returns null when no fragment with that tag is in the manager, so every cached
     * field matches the current state after this call.
     */
    public final void findFragments() {

        indexFragment = (IndexFragment) fragmentManager.findFragmentByTag("IndexFragment");
        articleFragment = (ArticleFragment) fragmentManager.findFragmentByTag("ArticleFragment");

        configFragment = (ConfigFragment) fragmentManager.findFragmentByTag("ConfigFragment");

        contextMenuFragment = (ContextMenuFragment) fragmentManager.findFragmentByTag("ContextMenuFragment");
        contextMarkMenuFragment = (ContextMarkMenuFragment) fragmentManager.findFragmentByTag("ContextMarkMenuFragment");
        contextBlockMenuFragment = (ContextBlockMenuFragment) fragmentManager.findFragmentByTag("ContextBlockMenuFragment");
        pagePickerFragment = (PagePickerFragment) fragmentManager.findFragmentByTag("PagePickerFragment");
        sortSelectorFragment = (SortSelectorFragment) fragmentManager.findFragmentByTag("SortSelectorFragment");
        modeSettingFragment = (ModeSettingFragment) fragmentManager.findFragmentByTag("ModeSettingFragment");

        authorFilterFragment = (AuthorFilterFragment) fragmentManager.findFragmentByTag("AuthorFilterFragment");
        categoryFilterFragment = (CategoryFilterFragment) fragmentManager.findFragmentByTag("CategoryFilterFragment");
        siteFilterFragment = (SiteFilterFragment) fragmentManager.findFragmentByTag("SiteFilterFragment");

        messageFragment = (MessageFragment) fragmentManager.findFragmentByTag("MessageFragment");
    }

    @Override
    public final void onVolumeDownKey() {
        if (articleFragment != null) {
            // Volume down scrolls the article forward by one step and volume up back by one; with
            // no article both do nothing.
            articleFragment.handleVolumeScroll(1);
        }
    }

    @Override
    public final void onVolumeUpKey() {
        if (articleFragment != null) {
            articleFragment.handleVolumeScroll(-1);
        }
    }


    /**
     * Page and sort actions open their pickers over the list; any other action closes the top
     * overlay and opens base as a new list.
     */
    public final void handleBaseAction(ActionID action, Base base) {
        switch (action) {
            case PAGE_MENU_OPEN:
                showPagePicker(base);
                break;

            case SORT_MENU_OPEN:
                showSortSelector(base);
                break;

            default:
                dismissOverlays();
                openBase(base);
        }
    }

    public final void setupToolbarSpinner() {

        // Built with the current night mode, which the spinner entries use.
        toolbarSpinner = new ToolbarSpinner(getApplicationContext(), nightMode);

        spinner = (Spinner) toolbar.findViewById(R.id.toolbar_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MainActivity mainActivity = MainActivity.this;
                mainActivity.toolbarSpinner.items.size();
                mainActivity.toolbarSpinner.getListType(i);

                // pending...
                if (pendingBase != null) {
                    // pendingBase is copied and cleared before selectBase, which can park a base
                    // again and move the spinner; clearing first keeps the same base from being
                    // handled twice.
                    Base pendingCopy = pendingBase.copy();
                    pendingBase = null;
                    selectBase(pendingCopy);
                } else {
                    // A copy keeps the spinner's stored entry from being changed by the list.
                    Base fromSelected = toolbarSpinner.getBase(i).copy();
                    // Positions from defaultCount on are extra entries. Picking a default entry
                    // removes the extras.
                    Boolean isExtra = toolbarSpinner.defaultCount <= i;
                    if (!isExtra) {
                        toolbarSpinner.trimExtraItems();
                    }
                    showIndex(fromSelected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        // The adapter is set after the listener so the first selection made with items goes to
        // this listener.
        spinner.setAdapter(toolbarSpinner.createAdapter(getApplicationContext()));
    }


    @Override
    public final MainActivity getMainActivity() {
        return this;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 10 to 12 are ignored; for any other code an OK result does nothing and
        // anything else closes the top overlay.
        switch (requestCode) {
            case 10:
            case 11:
            case 12:
                return;

            default:

                if (resultCode == RESULT_OK) {
                    return;
                }
                dismissOverlays(); // or resultCode == RESULT_CANCELED
        }
    }


}
