/*
 * Builds the rows of the index list and handles taps on their mark and menu buttons. getView picks
 * a row layout from the item's style type, sets the title and subtitle sizes from textSize and
 * wires the mark, more and next buttons. It then reads the stored copy of the item through
 * databaseHelper.findItem, and that copy's flags, date, timestamp and read fields choose the mark
 * icon and background color. A mark tap toggles the mark in the database, reads the item back and
 * redraws the icon. A long press on the mark, or a tap on more, passes the item to
 * mainActivity.handleItemAction with a context menu action ID.
 */
package net.r401.yaruorss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.MaskMark;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.data.model.Style;
import net.r401.yaruorss.fragment.index.IndexFragment;

public class IndexAdapter extends ArrayAdapter<Item> {

    public final IndexFragment fragment;
    public final Base base;
    /**
     * The title uses this size and the subtitle two less, so 16 gives a 16 title and a 14
     * subtitle.
     */
    public final int textSize;
    public final DatabaseHelper databaseHelper;
    public final LayoutInflater inflater;
    /**
     * The three row colors are resolved once here from resources, not on every getView call.
     */
    public final int colorNew;
    public final int colorRead;
    public final int colorNormal;

    public IndexAdapter(IndexFragment fragment, ArrayList<Item> items, Base base, int textSize) {
        super(fragment.requireActivity(), 0, items);

        this.fragment = fragment;
        this.base = base;
        this.textSize = textSize;
        this.inflater = (LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.databaseHelper = DatabaseHelper.getInstance(fragment.requireContext());
        this.colorNew = ContextCompat.getColor(this.getContext(), R.color.listColorNew);
        this.colorRead = ContextCompat.getColor(this.getContext(), R.color.listColorReed);
        this.colorNormal = ContextCompat.getColor(this.getContext(), R.color.listColorNormal);
    }

    @Override
    @SuppressLint("InflateParams")
    public final View getView(int position, View convertView, ViewGroup parent) {

        Item item = getItem(position);
        if (item == null) {
            return convertView;
        }
        Style style = item.style;

        // ビューIDの選択
        int layout;
        // FULL, SINGLE, MULTI_MINI and MULTI_MINI2 each have their own layout; any other style
        // type falls through to list_item_multi.
        switch (style.type) {
            case FULL:
                layout = R.layout.list_item_full;
                break;
            case SINGLE:
                layout = R.layout.list_item_single;
                break;
            case MULTI_MINI:
                layout = R.layout.list_item_multi_mini;
                break;
            case MULTI_MINI2:
                layout = R.layout.list_item_multi_mini2;
                break;
            default:
                layout = R.layout.list_item_multi;
                break;
        }

        // ビューの生成
        convertView = this.inflater.inflate(layout, null);

        // フォントサイズの変更
        TextView textViewTitle = convertView.findViewById(R.id.item_title);
        TextView textViewLine1 = convertView.findViewById(R.id.item_line1);
        int fontSize = this.textSize;
        // Layouts without a title or line1 view skip that text, so only the views present are set.
        if (textViewTitle != null) {
            textViewTitle.setText(style.title);
            textViewTitle.setTextSize(fontSize);
        }
        if (textViewLine1 != null) {
            textViewLine1.setText(style.subtitle);
            textViewLine1.setTextSize(fontSize - 2);
        }

        ImageView buttonMark = convertView.findViewById(R.id.item_mark);
        ImageView buttonMore = convertView.findViewById(R.id.item_more);
        ImageView buttonNext = convertView.findViewById(R.id.item_next);

        if (buttonMark != null) {
            buttonMark.setOnClickListener(new OnMarkClickListener(item));
            buttonMark.setOnLongClickListener(new OnMarkLongClickListener(item));
        }
        if (buttonMore != null) {
            buttonMore.setOnClickListener(new OnMoreClickListener(item));
            // More stays visible only for ARCHIVE, CATEGORY, SITE and AUTHOR items and is removed
            // from the layout for every other type.
            if (item.type != ListType.ARCHIVE && item.type != ListType.CATEGORY && item.type != ListType.SITE && item.type != ListType.AUTHOR) {
                buttonMore.setVisibility(View.GONE);
            }
        }
        if (buttonNext != null) {
            // Next is hidden only for ARCHIVE items, so an archive row shows More but no Next.
            buttonNext.setVisibility(item.type == ListType.ARCHIVE ? View.GONE : View.VISIBLE);
        }

        // The row's state comes from this stored copy and not from the item in the list, so marks
        // and read status reflect the database.
        Item dbItem = this.databaseHelper.findItem(item);

        // マークボタンのアイコンセット
        if (buttonMark != null) {
            // The icon depends on both the list's base type and the stored mark flags.
            buttonMark.setImageResource(MaskMark.getMarkIconForMask(this.base.type, dbItem.flags));
        }

        // 背景色の変更
        int bgColor;
        // The new color wins over the read color; for example flags 1, date 200 and timestamp 100
        // give colorNew even when read is true. With flags 0, the read flag alone picks colorRead
        // or colorNormal.
        if (dbItem.flags > 0 && (dbItem.date > dbItem.timestamp)) {
            bgColor = this.colorNew;
        } else if (dbItem.read) {
            bgColor = this.colorRead;
        } else {
            bgColor = this.colorNormal;
        }
        convertView.setBackgroundColor(bgColor);
        return convertView;
    }

    public class OnMoreClickListener implements View.OnClickListener {

        public final Item item;

        public OnMoreClickListener(Item item) {
            this.item = item;
        }

        @Override
        public final void onClick(View v) {
            final Item listItem = this.item;

            String type = listItem.type.value;
            String text = listItem.title;
            Item ii = IndexAdapter.this.databaseHelper.findItem(listItem);
            // Copies the stored read state onto the list item before the action runs, so the menu
            // sees the current value.
            listItem.read = ii.read;
            IndexAdapter.this.fragment.mainActivity.handleItemAction(ActionID.CONTEXT_MENU_OPEN, listItem);
        }
    }

    public class OnMarkClickListener implements View.OnClickListener {

        public final Item item;

        public OnMarkClickListener(Item item) {
            this.item = item;
        }

        @Override
        public final void onClick(View v) {

            ImageView buttonMark = (ImageView) v;
            Item listItem = this.item;

            String title = listItem.title;

            // The stored item is read before toggling, so resolveMarkType decides from the flags
            // as they are now.
            Item markedItem = fragment.databaseHelper.findItem(listItem);
            ListType markId = MaskMark.resolveMarkType(base, markedItem);
            fragment.databaseHelper.toggleMark(listItem, markId);

            // Reading the item back after toggleMark gives the new flags, which set the icon
            // without rebuilding the row.
            listItem = IndexAdapter.this.databaseHelper.findItem(listItem);

            buttonMark.setImageResource(MaskMark.getMarkIconForMask(base.type, listItem.flags));
        }
    }

    public class OnMarkLongClickListener implements View.OnLongClickListener {

        public final Item item;

        public OnMarkLongClickListener(Item item) {
            this.item = item;
        }

        @Override
        public final boolean onLongClick(View v) {
            final Item listItem = this.item;

            String text = listItem.title;
            IndexAdapter.this.fragment.mainActivity.handleItemAction(ActionID.CONTEXT_MENU_MARK_OPEN, listItem);
            // Returning true marks the long press as consumed, so the normal click handler does
            // not also fire.
            return true;
        }
    }
}
