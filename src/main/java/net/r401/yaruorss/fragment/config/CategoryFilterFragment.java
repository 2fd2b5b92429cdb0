/*
 * Lists every row of the category table, sorted by name and then id, in a ListView through a
 * CategoryFilterAdapter, or shows a no-categories message when the table is empty. onCreateView
 * must run first: it sets layoutId before the base class inflates the view, and it stores the
 * listView that onActivityCreated fills. The database read is synchronous inside onActivityCreated
 * and goes through the helper's readDatabase.
 */
package net.r401.yaruorss.fragment.config;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.r401.yaruorss.R;
import net.r401.yaruorss.adapter.CategoryFilterAdapter;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Category;
import net.r401.yaruorss.fragment.BaseLoaderFragment;

/**
 * カテゴリフィルタ選択フラグメント。
 */
public class CategoryFilterFragment extends BaseLoaderFragment {

    /**
     * Passed to updateProgress before the query starts; a filled list then moves progress to 100.
     */
    public static final int STATE_LOADING = 0;

    public ListView listView;
    public DatabaseHelper databaseHelper;
    public ArrayList<Category> categories;
    public CategoryFilterAdapter adapter;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        databaseHelper = DatabaseHelper.getInstance(context);

        this.updateProgress(STATE_LOADING);

        // An empty selection and empty argument array read all rows; ordering by "name, id" gives
        // same-named categories a stable order by id.
        Cursor cursor = databaseHelper.readDatabase.query("category", DatabaseHelper.CATEGORY_COLUMNS, "", new String[] {}, null, null, "name, id", null);
        ArrayList<Category> list = new ArrayList<>();
        // Indexes 0, 1, 2 assume CATEGORY_COLUMNS lists jid, id, name in that order.
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            Category category = new Category();
            category.jid = cursor.getInt(0);
            category.id = cursor.getInt(1);
            category.name = cursor.getString(2);
            list.add(category);
        }
        // Closed right after the loop, so the cursor is released whether or not any rows came
        // back.
        cursor.close();
        categories = list;
        // Zero rows means no adapter is created, so the categories field holds an empty list and
        // the adapter field stays null.
        if (categories.size() == 0) {
            this.defaultTitle = CategoryFilterFragment.this.getString(R.string.mess_title_no_item_category);
            this.messageText = CategoryFilterFragment.this.getString(R.string.mess_title_no_item_category_desc);
            this.showError(-100);
            this.noItem = false;
        } else {
            // The adapter is built on the same list object stored in categories.
            adapter = new CategoryFilterAdapter(this, categories);
            listView.setAdapter(adapter);
            this.updateProgress(100);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutId = R.layout.fragment_filter_list;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = v.findViewById(R.id.list);
        return v;
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
