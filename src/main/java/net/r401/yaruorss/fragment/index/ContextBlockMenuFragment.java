/*
 * Shows a popup menu for one list item that offers to block the item's author, its site or its
 * category, and writes the chosen block before closing itself. onCreateView inflates the panel,
 * keeps its rows in fields and wires the click handlers. onActivityCreated runs afterwards: it
 * reads the item from the "item" argument, fills in the texts and shows only the rows whose ids
 * are non-zero. Item fields are reused for each row: position and link for the author, parentId
 * and author for the site, and rank and summary (archive lists) or sourceId and title (category
 * lists) for the category. Each block ends by showing a snackbar, setting the activity's
 * refreshPending flag and removing the fragment.
 */
package net.r401.yaruorss.fragment.index;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.yaruorss.R;
import net.r401.yaruorss.adapter.SiteFilterHash;
import net.r401.yaruorss.data.DatabaseHelper;
import net.r401.yaruorss.data.model.Author;
import net.r401.yaruorss.data.model.Category;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;
import net.r401.yaruorss.fragment.BaseFragment;

public class ContextBlockMenuFragment extends BaseFragment {
    /**
     * Zero marks an id the item does not carry; a row whose id equals it is not made visible here
     * and keeps whatever visibility the layout gave it.
     */
    public final static int DEFAULT_VALUE = 0;
    public DatabaseHelper databaseHelper;
    /**
     * Set from the "item" argument in onActivityCreated and read again by every click handler to
     * build the blocked author, site or category.
     */
    public Item item;

    public TextView titleText;
    public LinearLayout blockByAuthorLayout;
    public TextView blockByAuthorText;
    public LinearLayout blockBySiteLayout;
    public TextView blockBySiteText;
    public LinearLayout blockByCategoryLayout;
    public TextView blockByCategoryText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The click handlers use this field rather than a fresh lookup, so it has to be set here.
        databaseHelper = DatabaseHelper.getInstance(getContext());
        Bundle args = getArguments();
        if(args != null) {
            item = args.getParcelable("item");
        }
        // Without an item, or for list types other than archive and category, the method stops
        // here and no title, text or row visibility is changed.
        if(item == null) {
            return;
        }
        if(item.type != ListType.ARCHIVE && item.type != ListType.CATEGORY) {
            return;
        }

        if(titleText != null) {
            titleText.setText(item.title);
        }

        if(blockByAuthorLayout != null) {
            // The author row is shown only when position holds a non-zero author id.
            if(item.position != DEFAULT_VALUE) {
                blockByAuthorLayout.setVisibility(View.VISIBLE);
            }
        }
        if(blockByAuthorText != null) {
            if(item.position != DEFAULT_VALUE) {
                String title;
                // When link holds no author name the label falls back to the id alone: with
                // position 42 and an empty link the text reads "<label> : ID[42]", and with a name
                // it reads "<label> : name [42]".
                if(item.link.isEmpty()) {
                    title = String.format("%s : ID[%s]", getString(R.string.context_menu_block_by_author), item.position);
                } else {
                    title = String.format("%s : %s [%s]", getString(R.string.context_menu_block_by_author), item.link, item.position);
                }
                blockByAuthorText.setText(title);
            }
        }

        if(blockBySiteLayout != null) {
            // The site row is shown only when parentId holds a non-zero site id; its text uses the
            // author field as the site name and is left unchanged when that field is empty.
            if(item.parentId != DEFAULT_VALUE) {
                blockBySiteLayout.setVisibility(View.VISIBLE);
            }
        }

        if(blockBySiteText != null) {
            if(!item.author.isEmpty()) {
                String title = String.format("%s : %s", getString(R.string.context_menu_block_by_site), item.author);
                blockBySiteText.setText(title);
            }
        }

        // Archive and category lists keep the category in different fields, and the category click
        // handler picks the same pair again, so these two branches must stay in step with it.
        if(item.type == ListType.ARCHIVE) {
            if(blockByCategoryLayout != null) {
                if(item.rank != DEFAULT_VALUE) {
                    blockByCategoryLayout.setVisibility(View.VISIBLE);
                }
            }
            if(blockByCategoryText != null) {
                if(!item.summary.isEmpty()) {
                    String title = String.format("%s : %s", getString(R.string.context_menu_block_by_category), item.summary);
                    blockByCategoryText.setText(title);
                }
            }
        } else {
            if(blockByCategoryLayout != null) {
                // In category lists the category id comes from sourceId and its name from the item
                // title, which is also shown as the menu title.
                if(item.sourceId != DEFAULT_VALUE) {
                    blockByCategoryLayout.setVisibility(View.VISIBLE);
                }
            }
            if(blockByCategoryText != null) {
                if(!item.title.isEmpty()) {
                    String title = String.format("%s : %s", getString(R.string.context_menu_block_by_category), item.title);
                    blockByCategoryText.setText(title);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_context_block_menu, container, false);

        // Views are looked up once and kept in fields so that onActivityCreated can fill them
        // after inflation.
        titleText = (TextView)view.findViewById(R.id.context_menu_block);
        RelativeLayout designOuter = (RelativeLayout)view.findViewById(R.id.design_outer);
        // A tap on the area around the panel closes the menu without blocking anything.
        designOuter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment();
            }
        });

        blockByAuthorText = (TextView)view.findViewById(R.id.context_menu_block_by_author_text);
        blockByAuthorLayout = (LinearLayout)view.findViewById(R.id.context_menu_block_by_author);
        blockByAuthorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The author row is built from the item: id holds the author id taken from
                // position, and name holds link.
                Author blockedAuthor = new Author();
                blockedAuthor.id = item.position;
                blockedAuthor.name = item.link;

                DatabaseHelper dbh = databaseHelper;

                // findAuthorId serves as an existence check: zero means there is no author row
                // yet, so a new one is inserted; any other value is that row's jid, and the row is
                // overwritten with the same id and name.
                int authorId = dbh.findAuthorId(blockedAuthor);
                SQLiteDatabase db = dbh.writeDatabase;
                String sql;
                SQLiteStatement prepareStatement;
                if (authorId == 0) {
                    sql = "INSERT INTO author(id, name) VALUES(?,?)";
                    prepareStatement = db.compileStatement(sql);
                } else {
                    // Parameter 3 is bound only on this branch; parameters 1 and 2 are shared by
                    // both statements and are bound below.
                    sql = "UPDATE author SET id = ?, name = ? WHERE jid = ? ";
                    prepareStatement = db.compileStatement(sql);
                    prepareStatement.bindLong(3, authorId);
                }
                prepareStatement.bindLong(1, blockedAuthor.id);
                prepareStatement.bindString(2, blockedAuthor.name);
                prepareStatement.execute();
                authorId = dbh.findAuthorId(blockedAuthor);

                mainActivity.showSnackbar(getString(R.string.filterd));
                // the list behind reloads without the blocked rows when the menu closes
                mainActivity.refreshPending = true;

                removeFragment();
            }
        });

        blockBySiteText = (TextView)view.findViewById(R.id.context_menu_block_by_site_text);
        blockBySiteLayout = (LinearLayout)view.findViewById(R.id.context_menu_block_by_site);
        blockBySiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Site blocks do not go through the database helper; the site id from parentId is
                // passed to SiteFilterHash together with true.
                int siteId = item.parentId;

                SiteFilterHash siteFilterHash = new SiteFilterHash(getContext());
                siteFilterHash.updateFilter(siteId, true);

                mainActivity.showSnackbar(getString(R.string.filterd));
                mainActivity.refreshPending = true;
                removeFragment();
            }
        });

        blockByCategoryText = (TextView)view.findViewById(R.id.context_menu_block_by_category_text);
        blockByCategoryLayout = (LinearLayout)view.findViewById(R.id.context_menu_block_by_category);
        blockByCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Category blockedCategory = new Category();

                // These must be the same fields onActivityCreated used for the label, so that the
                // stored category matches what the user saw: rank and summary for archive lists,
                // sourceId and title otherwise.
                if(item.type == ListType.ARCHIVE) {
                    blockedCategory.id = item.rank;
                    blockedCategory.name = item.summary;
                } else {
                    blockedCategory.id = item.sourceId;
                    blockedCategory.name = item.title;
                }

                DatabaseHelper dbh = databaseHelper;

                // Same insert-or-update pattern as the author block: zero from findCategoryId
                // means insert, otherwise the row with that jid is rewritten.
                int categoryId = dbh.findCategoryId(blockedCategory);
                SQLiteDatabase db = dbh.writeDatabase;
                String sql;
                SQLiteStatement prepareStatement;
                if (categoryId == 0) {
                    sql = "INSERT INTO category(id, name) VALUES(?,?)";
                    prepareStatement = db.compileStatement(sql);
                } else {
                    sql = "UPDATE category SET id = ?, name = ? WHERE jid = ? ";
                    prepareStatement = db.compileStatement(sql);
                    prepareStatement.bindLong(3, categoryId);
                }
                prepareStatement.bindLong(1, blockedCategory.id);
                prepareStatement.bindString(2, blockedCategory.name);
                prepareStatement.execute();
                categoryId = dbh.findCategoryId(blockedCategory);

                mainActivity.showSnackbar(getString(R.string.filterd));
                mainActivity.refreshPending = true;

                removeFragment();
            }
        });

        LinearLayout designInner = (LinearLayout)view.findViewById(R.id.design_inner);
        // The empty listener makes the inner panel consume taps, so taps inside the menu do not
        // reach the outer layout's close handler.
        designInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }
}
