package net.r401.yaruorss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.r401.yaruorss.R;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.fragment.config.SiteFilterFragment;

/**
 * Lists the sites with a checkbox each, where a checked box means the site's id is absent from the
 * stored filter set. getView inflates a row, shows the site title and sets the box from
 * SiteFilterHash.filterSet. Clicking the box flips that id's membership through updateFilter and
 * sets refreshPending on the main activity.
 */
public class SiteFilterAdapter extends ArrayAdapter<Item> {

    public final LayoutInflater inflater;
    public final SiteFilterFragment fragment;
    public final SiteFilterHash hash;

    public SiteFilterAdapter(SiteFilterFragment fragment, ArrayList<Item> sites) {
        super(fragment.requireActivity(), 0, sites);
        this.inflater = (LayoutInflater) fragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
        // One SiteFilterHash is shared by all rows, so every row reads and updates the same set.
        this.hash = new SiteFilterHash(fragment.requireActivity());
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    public final View getView(int position, View convertView, ViewGroup parent) {

        Item siteItem = this.getItem(position);
        if (siteItem == null) {
            return convertView;
        }

        convertView = this.inflater.inflate(R.layout.list_item_site_filter, null);

        TextView textViewTitle = convertView.findViewById(R.id.item_name);
        // The title view is used without a null check, so the layout must contain item_name.
        textViewTitle.setText(siteItem.title);

        CheckBox checkBox = convertView.findViewById(R.id.item_site_filter_check);
        if (checkBox != null) {
            int id = siteItem.sourceId;
            // Ids are kept as strings; for example sourceId 7 with "7" in the set leaves the box
            // unchecked.
            checkBox.setChecked(!hash.filterSet.contains(String.valueOf(id)));
            checkBox.setOnClickListener(new OnCbClickListener(siteItem));
        }
        return convertView;
    }

    public class OnCbClickListener implements View.OnClickListener {
        public final Item item;

        public OnCbClickListener(Item item) {
            this.item = item;
        }

        @Override
        public final void onClick(View v) {

            // The new state is the opposite of current membership: an id not in the set passes
            // enable=true and is added, while one already present is removed.
            SiteFilterAdapter.this.hash.updateFilter(this.item.sourceId, !SiteFilterAdapter.this.hash.filterSet.contains(String.valueOf(this.item.sourceId)));
            SiteFilterAdapter.this.fragment.mainActivity.refreshPending = true;
        }
    }
}
