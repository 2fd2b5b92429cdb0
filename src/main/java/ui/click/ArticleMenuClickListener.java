/*
 * Handles taps on the article screen's menu buttons, picking the behavior from the fixed action
 * code given at construction. Each instance holds the article fragment, so each branch can reach
 * its views and current item and, through it, the main activity. Code 0 jumps to the saved
 * position, 1 dismisses overlays, 2 opens the mode setting screen, and any other code opens the
 * item's context menu.
 */
package ui.click;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.R;
import net.r401.yaruorss.fragment.article.ArticleFragment;
import net.r401.yaruorss.fragment.article.ModeSettingFragment;

public final class ArticleMenuClickListener implements View.OnClickListener {
    final public int action;
    final public ArticleFragment fragment;
    public ArticleMenuClickListener(ArticleFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {

        switch (action) {
            case 0: // Scroll to the item's saved reading position
                // The current item's score is passed to onScrollPercent as the place to jump to,
                // and the bookmark view is hidden once the jump is made.
                fragment.onScrollPercent(fragment.currentItem.score);
                fragment.bookmarkView.setVisibility(View.GONE);
                return;

            case 1: // Dismiss overlays
                fragment.mainActivity.dismissOverlays();
                return;
            case 2: { // Rotation mode
                fragment.hideBottomBar();
                MainActivity mainActivity = fragment.mainActivity;
                // The scroll percent is read here and handed to the new mode setting fragment
                // under the "y" argument.
                float scrollY = fragment.getScrollPercent();
                // Runs before the null check on modeSettingFragment, whose value it may refresh.
                mainActivity.findFragments();
                FragmentTransaction transaction;
                // With no mode setting fragment known, the new one is added over the root
                // container; otherwise replace removes whatever fragments sit in root_container
                // before adding, so an earlier one is not left underneath.
                if (mainActivity.modeSettingFragment == null) {
                    transaction = mainActivity.fragmentManager.beginTransaction();
                    Fragment modeSetting = new ModeSettingFragment();
                    Bundle args = new Bundle();
                    args.putFloat("y", scrollY);
                    modeSetting.setArguments(args);
                    // Add the mode setting fragment on top
                    transaction.add(R.id.root_container, modeSetting, "ModeSettingFragment");
                } else {
                    transaction = mainActivity.fragmentManager.beginTransaction();
                    Fragment modeSetting = new ModeSettingFragment();
                    Bundle args = new Bundle();
                    args.putFloat("y", scrollY);
                    modeSetting.setArguments(args);
                    transaction.replace(R.id.root_container, modeSetting, "ModeSettingFragment");
                }
                // Fragment open transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Putting the transaction on the back stack lets the back button pop the mode
                // setting screen and return to the article.
                transaction.addToBackStack(null);
                transaction.commit();
                mainActivity.onBackStackChanged();
                mainActivity.logScreenView("RotationMode");
                return;
            }
            default: // Open context menu
                // Any action code other than 0, 1 or 2 lands here, passing the current item with
                // the context menu action.
                fragment.mainActivity.handleItemAction(ActionID.CONTEXT_MENU_OPEN, fragment.currentItem);
        }
    }
}
