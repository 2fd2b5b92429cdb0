/*
 * Shows a popup menu for one list item with up to six mark toggles, each made of a name, an icon
 * and a row. onCreateView creates the config and database helper, looks up the views and wires
 * each icon to toggle its mark. onActivityCreated then reads the item from the "item" argument and
 * sets the names from the user config. It shows rows 2 to 6 only when their show setting is on,
 * and draws each icon from the flags stored in the database. Tapping an icon flips that one mark
 * in the database, redraws the icon from the returned flags and refreshes the main list at once,
 * leaving the menu open.
 */
package net.r401.yaruorss.fragment.index;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.R;
import net.r401.yaruorss.UserConfig;
import net.r401.yaruorss.UserConfigParam;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.BaseFragment;

public class ContextMarkMenuFragment extends BaseFragment {
    public final static int DEFAULT_VALUE = 0;
    public DatabaseHelper databaseHelper;
    public UserConfig userConfig;
    /**
     * Item from the "item" argument; the toggle handlers pass it to toggleMark, while the icons in
     * onActivityCreated are drawn from the copy returned by findItem.
     */
    public Item item;
    public TextView titleText;
    /**
     * Only marks 2 to 6 have a row field, since mark 1's row is never hidden by this code.
     */
    public LinearLayout mark2Layout;
    public LinearLayout mark3Layout;
    public LinearLayout mark4Layout;
    public LinearLayout mark5Layout;
    public LinearLayout mark6Layout;
    public TextView mark1Text;
    public TextView mark2Text;
    public TextView mark3Text;
    public TextView mark4Text;
    public TextView mark5Text;
    public TextView mark6Text;
    public ImageView mark1Image;
    public ImageView mark2Image;
    public ImageView mark3Image;
    public ImageView mark4Image;
    public ImageView mark5Image;
    public ImageView mark6Image;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views and the config are already set up
        Bundle args = getArguments();
        if(args != null) {
            item = args.getParcelable("item");
        }

        if(item == null) {
            return;
        }

        // Unlike the block menu, views are used without null checks and for every list type; a
        // null item is the only early exit.
        titleText.setText(item.title);

        // Each name falls back to the same menu_mark string when the user has not set one, so
        // unnamed marks all read alike.
        mark1Text.setText(userConfig.getString(UserConfigParam.SP_MARK1_NAME, getString(R.string.menu_mark)));
        mark2Text.setText(userConfig.getString(UserConfigParam.SP_MARK2_NAME, getString(R.string.menu_mark)));
        mark3Text.setText(userConfig.getString(UserConfigParam.SP_MARK3_NAME, getString(R.string.menu_mark)));
        mark4Text.setText(userConfig.getString(UserConfigParam.SP_MARK4_NAME, getString(R.string.menu_mark)));
        mark5Text.setText(userConfig.getString(UserConfigParam.SP_MARK5_NAME, getString(R.string.menu_mark)));
        mark6Text.setText(userConfig.getString(UserConfigParam.SP_MARK6_NAME, getString(R.string.menu_mark)));

        // Show settings default to false, so with no saved settings only mark 1 appears; GONE also
        // frees the space the row would take.
        mark2Layout.setVisibility(userConfig.getBoolean(UserConfigParam.SP_MARK2_SHOW, false) ? View.VISIBLE : View.GONE);
        mark3Layout.setVisibility(userConfig.getBoolean(UserConfigParam.SP_MARK3_SHOW, false) ? View.VISIBLE : View.GONE);
        mark4Layout.setVisibility(userConfig.getBoolean(UserConfigParam.SP_MARK4_SHOW, false) ? View.VISIBLE : View.GONE);
        mark5Layout.setVisibility(userConfig.getBoolean(UserConfigParam.SP_MARK5_SHOW, false) ? View.VISIBLE : View.GONE);
        mark6Layout.setVisibility(userConfig.getBoolean(UserConfigParam.SP_MARK6_SHOW, false) ? View.VISIBLE : View.GONE);

        // Flags are read from the stored row found by findItem rather than from the parceled item,
        // so marks changed since the item was passed in are shown as they are now.
        Item actualItem = databaseHelper.findItem(item);
        mark1Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK1, actualItem.flags));
        mark2Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK2, actualItem.flags));
        mark3Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK3, actualItem.flags));
        mark4Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK4, actualItem.flags));
        mark5Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK5, actualItem.flags));
        mark6Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK6, actualItem.flags));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_context_mark_menu, container, false);

        // Created here because both the icon handlers and onActivityCreated rely on these fields.
        userConfig = new UserConfig(getContext());
        databaseHelper = DatabaseHelper.getInstance(getContext());

        titleText = (TextView)view.findViewById(R.id.context_mark_title);

        RelativeLayout designOuter = (RelativeLayout)view.findViewById(R.id.design_outer);
        designOuter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment();
            }
        });

        LinearLayout designInner = (LinearLayout)view.findViewById(R.id.design_inner);
        // The empty listener consumes taps inside the panel so that they do not fall through to
        // the outer close handler.
        designInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mark2Layout = (LinearLayout)view.findViewById(R.id.context_mark2);
        mark3Layout = (LinearLayout)view.findViewById(R.id.context_mark3);
        mark4Layout = (LinearLayout)view.findViewById(R.id.context_mark4);
        mark5Layout = (LinearLayout)view.findViewById(R.id.context_mark5);
        mark6Layout = (LinearLayout)view.findViewById(R.id.context_mark6);

        mark1Text = (TextView)view.findViewById(R.id.context_mark_text1);
        mark2Text = (TextView)view.findViewById(R.id.context_mark_text2);
        mark3Text = (TextView)view.findViewById(R.id.context_mark_text3);
        mark4Text = (TextView)view.findViewById(R.id.context_mark_text4);
        mark5Text = (TextView)view.findViewById(R.id.context_mark_text5);
        mark6Text = (TextView)view.findViewById(R.id.context_mark_text6);

        mark1Image = (ImageView)view.findViewById(R.id.context_mark_image1);
        mark2Image = (ImageView)view.findViewById(R.id.context_mark_image2);
        mark3Image = (ImageView)view.findViewById(R.id.context_mark_image3);
        mark4Image = (ImageView)view.findViewById(R.id.context_mark_image4);
        mark5Image = (ImageView)view.findViewById(R.id.context_mark_image5);
        mark6Image = (ImageView)view.findViewById(R.id.context_mark_image6);
        // The six handlers differ only in their ListType; toggleMark returns the new flags, which
        // drive the icon directly without reloading the item.
        mark1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK1);
                mark1Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK1, newMark));
                // The list is refreshed right away and the menu stays open, so several marks can
                // be toggled in one visit.
                mainActivity.refreshList();
            }
        });
        mark2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK2);
                mark2Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK2, newMark));
                mainActivity.refreshList();
            }
        });
        mark3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK3);
                mark3Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK3, newMark));
                mainActivity.refreshList();
            }
        });
        mark4Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK4);
                mark4Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK4, newMark));
                mainActivity.refreshList();
            }
        });
        mark5Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK5);
                mark5Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK5, newMark));
                mainActivity.refreshList();
            }
        });
        mark6Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper dbh = databaseHelper;
                int newMark = dbh.toggleMark(item, ListType.MARK6);
                mark6Image.setImageResource(MaskMark.getMarkIcon(ListType.MARK6, newMark));
                mainActivity.refreshList();
            }
        });

        return view;
    }
}
