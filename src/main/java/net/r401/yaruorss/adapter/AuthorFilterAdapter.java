/*
 * Shows each stored author filter as a list row with a remove button, and deletes that filter when
 * the button is pressed. getView builds a fresh row for a position and attaches an
 * OnBtClickListener that holds the author and that position. On click, the listener deletes the
 * author row by jid through the shared writable database. It then removes the entry at that index
 * from the fragment's authors list, calls notifyDataSetChanged on the fragment's adapter and sets
 * refreshPending on the main activity.
 */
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
import net.r401.yaruorss.data.model.Author;
import net.r401.yaruorss.fragment.config.AuthorFilterFragment;

public class AuthorFilterAdapter extends ArrayAdapter<Author> {

    public final AuthorFilterFragment fragment;
    public final DatabaseHelper databaseHelper;
    public final ArrayList<Author> authors;
    public final LayoutInflater inflater;

    public AuthorFilterAdapter(AuthorFilterFragment fragment, ArrayList<Author> authors) {
        super(fragment.requireActivity(), 0, authors);
        this.fragment = fragment;
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.databaseHelper = DatabaseHelper.getInstance(fragment.requireContext());
        this.authors = authors;
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A null entry returns convertView unchanged, which may itself be null.
        Author authorFilter = authors.get(position);
        if (authorFilter == null) {
            return convertView;
        }
        // A new row is inflated on every call, so convertView is never reused here.
        convertView = this.inflater.inflate(R.layout.list_item_author_filter, null);
        // The label is the localized author_trip string, a colon, a space and the author's name;
        // for example a prefix "T" and name "abc" give "T: abc".
        String authorName = String.format("%s: %s", this.getContext().getString(R.string.author_trip), authorFilter.name);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(authorName);
        Button buttonRemove = convertView.findViewById(R.id.button_item_filter_remove);
        if (buttonRemove != null) {
            // The position is fixed when the row is bound, and onClick later uses it as the index
            // into the fragment's list.
            buttonRemove.setOnClickListener(new OnBtClickListener(authorFilter, position));
        }
        return convertView;
    }

    public class OnBtClickListener implements View.OnClickListener {
        public final int position;
        public final Author author;

        public OnBtClickListener(Author authorFilter, int position) {
            this.author = authorFilter;
            this.position = position;
        }

        @Override
        public final void onClick(View v) {

            int authorJid = this.author.jid;

            SQLiteDatabase db = AuthorFilterAdapter.this.databaseHelper.writeDatabase;
            SQLiteStatement stmt = db.compileStatement("DELETE FROM author WHERE jid = ?");
            // The jid is bound as a long parameter to the first placeholder rather than built into
            // the SQL text.
            stmt.bindLong(1, authorJid);
            stmt.execute();

            // Because position is an int, List.remove(int) is chosen, which removes the element at
            // that index and not a matching object.
            AuthorFilterAdapter.this.fragment.authors.remove(this.position);
            AuthorFilterAdapter.this.fragment.adapter.notifyDataSetChanged();
            AuthorFilterAdapter.this.fragment.mainActivity.refreshPending = true;
        }
    }
}
