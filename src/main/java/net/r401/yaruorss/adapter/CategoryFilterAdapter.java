package net.r401.yaruorss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.r401.yaruorss.R;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Category;
import net.r401.yaruorss.fragment.config.CategoryFilterFragment;

/**
 * Lists the category filters, showing each one's name and ID, and removes a filter when its button
 * is pressed. getView inflates a new row per position, fills the name and ID views if the layout
 * has them, and gives the remove button an OnBtClickListener bound to that category and position.
 * The listener deletes the category row whose jid matches, then removes the element at the stored
 * index from the fragment's categories list. It refreshes the fragment's adapter and sets
 * refreshPending on the main activity. The row shows the category's id, while the delete matches
 * on its jid.
 */
public class CategoryFilterAdapter extends ArrayAdapter<Category> {

    public final CategoryFilterFragment fragment;
    public final DatabaseHelper databaseHelper;
    public final ArrayList<Category> categories;
    public final LayoutInflater inflater;

    public CategoryFilterAdapter(CategoryFilterFragment fragment, ArrayList<Category> categories) {
        super(fragment.requireActivity(), 0, categories);
        this.fragment = fragment;
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.databaseHelper = DatabaseHelper.getInstance(fragment.requireContext());
        this.categories = categories;
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Entries come from this.categories, the list given to the constructor and also passed to
        // the ArrayAdapter superclass.
        Category category = this.categories.get(position);
        if (category == null) {
            return convertView;
        }

        // A row is always inflated anew, so any recycled convertView is discarded.
        convertView = this.inflater.inflate(R.layout.list_item_category_filter, null);

        TextView textViewName = convertView.findViewById(R.id.category_filter_item_name);
        if (textViewName != null) {
            // The name and ID views are optional; a layout without one of them just leaves that
            // text unset.
            textViewName.setText(category.name);
        }

        TextView textViewId = convertView.findViewById(R.id.category_filter_item_id);
        if (textViewId != null) {
            // The ID line prints the id, for example 12 gives "ID:12".
            textViewId.setText(String.format("ID:%s", category.id));
        }

        Button buttonRemove = convertView.findViewById(R.id.button_item_filter_remove);
        if (buttonRemove != null) {
            // The listener keeps the position this row had when it was drawn.
            buttonRemove.setOnClickListener(new OnBtClickListener(category, position));
        }

        return convertView;
    }

    public class OnBtClickListener implements View.OnClickListener {
        public final int position;
        public final Category category;

        public OnBtClickListener(Category category, int position) {
            this.category = category;
            this.position = position;
        }

        @Override
        public final void onClick(View view) {

            // The jid, not the id shown in the row, selects which database row is deleted.
            int categoryJid = this.category.jid;

            SQLiteDatabase db = CategoryFilterAdapter.this.databaseHelper.writeDatabase;
            SQLiteStatement stmt = db.compileStatement("DELETE FROM category WHERE jid = ?");
            stmt.bindLong(1, categoryJid);
            stmt.execute();

            // remove(int) drops the element at this index of the fragment's list, and
            // notifyDataSetChanged then redraws the rows with the remaining entries.
            CategoryFilterAdapter.this.fragment.categories.remove(this.position);
            CategoryFilterAdapter.this.fragment.adapter.notifyDataSetChanged();
            // Setting refreshPending on the main activity records that the filters changed.
            CategoryFilterAdapter.this.fragment.mainActivity.refreshPending = true;
        }
    }
}
