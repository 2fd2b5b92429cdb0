package net.r401.yaruorss.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.r401.yaruorss.R;
import net.r401.yaruorss.adapter.model.ToolbarItem;
import net.r401.yaruorss.data.model.Base;

/**
 * Spinner adapter for the toolbar's list choices, where the closed view and the dropdown rows are
 * drawn in the same way. Each call reuses convertView when one is given, otherwise it inflates
 * toolbar_spinner_item. For an item whose data is non-null it sets the label, a 14dp or 12dp font,
 * the icon, and a dark or normal background with white or black text. getCount and getItem read
 * the items list directly, and the row id is just the position.
 */
class ToolbarAdapter extends ArrayAdapter implements SpinnerAdapter {

    public final ArrayList<ToolbarItem> items;
    /**
     * dark picks the dark selector and white text; otherwise the normal selector and black text
     * are used.
     */
    public final boolean dark;
    public final LayoutInflater inflater;
    public final int itemLayoutRes;

    public ToolbarAdapter(Context context, ArrayList<ToolbarItem> items, boolean dark) {
        super(context, R.layout.toolbar_spinner_item, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutRes = R.layout.toolbar_spinner_item;
        this.items = items;
        this.dark = dark;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row id is the position itself, so ids are 0 to getCount minus 1.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused here, so every field below is set again on each call to overwrite
        // what the recycled view showed.
        if (convertView == null) {
            convertView = this.inflater.inflate(this.itemLayoutRes, null);
        }
        ToolbarItem item = this.items.get(position);
        if (item == null) {
            return convertView;
        }

        Base data = item.data;
        // An item whose data is null is returned as inflated or reused, with no label, icon or
        // colors set.
        if (data != null) {
            String label = item.label;

            // フォントサイズを変更
            int fontSize = 14;
            // Labels over seven characters shrink to 12dp; a seven-character label stays at 14dp
            // and an eight-character one gets 12dp.
            if (label.length() > 7) {
                fontSize = 12;
            }

            TextView textViewLabel = convertView.findViewById(R.id.textViewSpinner);
            textViewLabel.setText(label);
            ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            ((ImageView) convertView.findViewById(R.id.imageViewSpinner)).setImageResource(item.iconRes);

            // ビューの背景とテキストの色を変更
            if (this.dark) {
                convertView.setBackgroundResource(R.drawable.selector_toolbar_item_dark);
                ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                convertView.setBackgroundResource(R.drawable.selector_toolbar_item_normal);
                ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }

        return convertView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(this.itemLayoutRes, null);
        }

        ToolbarItem item = this.items.get(position);
        if (item == null) {
            return convertView;
        }

        Base data = item.data;
        if (data != null) {
            String label = item.label;

            // フォントサイズを変更
            int fontSize = 14;
            // The same seven-character cutoff as in getView applies to dropdown rows.
            if (label.length() > 7) {
                fontSize = 12;
            }

            TextView textViewLabel = convertView.findViewById(R.id.textViewSpinner);
            textViewLabel.setText(label);
            ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            ((ImageView) convertView.findViewById(R.id.imageViewSpinner)).setImageResource(item.iconRes);

            // ビューの背景とテキストの色を変更
            if (this.dark) {
                // The dark selector and white text match the closed view, so the dropdown looks
                // the same as the selected row.
                convertView.setBackgroundResource(R.drawable.selector_toolbar_item_dark);
                ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                convertView.setBackgroundResource(R.drawable.selector_toolbar_item_normal);
                ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }
        return convertView;
    }
}
