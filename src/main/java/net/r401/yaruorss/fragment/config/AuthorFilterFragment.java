/*
 * Lists every row of the author table, sorted by name and then id, in a ListView through an
 * AuthorFilterAdapter, or shows a no-authors message when the table is empty. onCreateView must
 * run first: it sets layoutId before the base class inflates the view, and it finds the listView
 * that onActivityCreated later fills. The query runs synchronously inside onActivityCreated
 * through the helper's readDatabase.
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
import net.r401.yaruorss.adapter.AuthorFilterAdapter;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Author;
import net.r401.yaruorss.fragment.BaseLoaderFragment;

/**
 * 作者フィルタ選択フラグメント。
 */
public class AuthorFilterFragment extends BaseLoaderFragment {

    /**
     * Passed to updateProgress before the query runs; the filled-list path later passes 100.
     */
    public static final int STATE_LOADING = 0;

    public ListView listView;
    public DatabaseHelper databaseHelper;
    public ArrayList<Author> authors;
    public AuthorFilterAdapter adapter;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        databaseHelper = DatabaseHelper.getInstance(context);

        this.updateProgress(STATE_LOADING);

        // An empty selection with an empty argument array selects every row; "name, id" orders by
        // name and breaks ties by id, so rows (b,2), (a,5), (a,3) come out as a/3, a/5, b/2.
        Cursor cursor = databaseHelper.readDatabase.query("author", DatabaseHelper.AUTHOR_COLUMNS, "", new String[] {}, null, null, "name, id", null);
        ArrayList<Author> list = new ArrayList<>();
        // Column indexes 0, 1, 2 assume AUTHOR_COLUMNS lists jid, id, name in that order;
        // reordering that array breaks this mapping.
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            Author author = new Author();
            author.jid = cursor.getInt(0);
            author.id = cursor.getInt(1);
            author.name = cursor.getString(2);
            list.add(author);
        }
        // The cursor is closed before the size check, so it is released on both branches.
        cursor.close();
        authors = list;
        // With no rows the message path runs, the adapter field stays null and listView gets no
        // adapter.
        if (authors.size() == 0) {
            this.defaultTitle = AuthorFilterFragment.this.getString(R.string.mess_title_no_item_author);
            this.messageText = AuthorFilterFragment.this.getString(R.string.mess_title_no_item_author_desc);
            this.showError(-100);
            this.noItem = false;
        } else {
            // The adapter receives this fragment and the same list object held in authors.
            adapter = new AuthorFilterAdapter(this, authors);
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
