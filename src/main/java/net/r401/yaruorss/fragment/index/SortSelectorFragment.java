/*
 * Lets the user choose one of four sort keys for a Base's list and sends the changed Base to the
 * main activity. onCreateView inflates the layout and wires the buttons; onActivityCreated runs
 * after it, reads the "base" argument, maps its column and layout pair to a key from 0 to 3,
 * checks the matching radio button and then listens for changes. OK maps the key back to a column
 * and layout pair, sets count to 1 and dispatches an action chosen from base.type. The pair-to-key
 * mapping in onActivityCreated and the key-to-pair mapping in the OK handler must stay inverse of
 * each other.
 */
package net.r401.yaruorss.fragment.index;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.fragment.BaseFragment;

public class SortSelectorFragment extends BaseFragment {
  public Base base;
  public RadioGroup sortGroup;
  public TextView titleView;
  /**
   * Starts at the key of the button shown checked and changes when the user checks a button, so OK
   * without a change keeps the current sort.
   */
  public int selectedSortKey = 0;
  
  public static final int DEFAULT_VALUE = 0;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle bundle = getArguments();

    if (bundle != null) {
      base = bundle.getParcelable("base");
    }

    if (base == null) {
      return;
    }

    titleView.setText(getString(R.string.button_sort));

    RadioButton key0 = sortGroup.findViewById(R.id.sort_key0);
    RadioButton key1 = sortGroup.findViewById(R.id.sort_key1);
    RadioButton key2 = sortGroup.findViewById(R.id.sort_key2);
    RadioButton key3 = sortGroup.findViewById(R.id.sort_key3);

    int sort = 0;

    // Pairs map as col2/d to 0, col2/a to 1, col1/d to 2 and col1/a to 3; any other pair falls
    // back to 0, so the first button shows checked.
    if (base.column.equals("col2") && base.layout.equals("d")) {
      sort = 0;
    } else if (base.column.equals("col2") && base.layout.equals("a")) {
      sort = 1;
    } else if (base.column.equals("col1") && base.layout.equals("d")) {
      sort = 2;
    } else if (base.column.equals("col1") && base.layout.equals("a")) {
      sort = 3;
    } else {
      sort = 0;
    }
    
    // sort is 0 to 3 here, so one case checks one button, and the RadioGroup unchecks the rest.
    switch (sort) {
      case 0:
        key0.setChecked(true);
        break;
      case 1:
        key1.setChecked(true);
        break;
      case 2:
        key2.setChecked(true);
        break;
      case 3:
        key3.setChecked(true);
        break;
      default:
        key0.setChecked(true);
        break;
    }
    selectedSortKey = sort;

    // This is set after the initial check, so the programmatic setChecked above is not reported
    // here; selectedSortKey was set from it directly.
    sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int id) {
        int key = 0;
        // An id that is not one of the four buttons leaves key at 0.
        switch (id) {
          case R.id.sort_key0:
            key = 0;
            break;
          case R.id.sort_key1:
            key = 1;
            break;
          case R.id.sort_key2:
            key = 2;
            break;
          case R.id.sort_key3:
            key = 3;
            break;
        }

        selectedSortKey = key;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_sort_selector, container, false);

    titleView = root.findViewById(R.id.menu_title);
    sortGroup = root.findViewById(R.id.sort_key);

    RelativeLayout designOuter = root.findViewById(R.id.design_outer);
    // Taps on the outer area close the selector without touching base.
    designOuter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SortSelectorFragment.this.removeFragment();
      }
    });

    LinearLayout okButton = root.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The key comes from the field, which already holds the shown key if the user changed
        // nothing.
        int sort = selectedSortKey;

        String column = base.column;
        String layout = base.layout;
        // These start from base's own values, but each of the four cases replaces all three and
        // sets count to 1, so pressing OK, even on the unchanged sort, returns the list to its
        // first page.
        int count = base.count;

        switch (sort) {
          case 0:
            column = "col2";
            layout = "d";
            count = 1;
            break;
          case 1:
            column = "col2";
            layout = "a";
            count = 1;
            break;
          case 2:
            column = "col1";
            layout = "d";
            count = 1;
            break;
          case 3:
            column = "col1";
            layout = "a";
            count = 1;
            break;
        }

        base.column = column;
        base.layout = layout;
        base.count = count;
        // base is changed in place, so the handler gets the new column, layout and count on the
        // same object.
        mainActivity.handleBaseAction(ActionID.fromListType(base.type), base);

        removeFragment();
      }
    });
    LinearLayout closeButton = root.findViewById(R.id.cancel);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeFragment();
      }
    });

    LinearLayout designInner = root.findViewById(R.id.design_inner);
    // The inner panel takes its own clicks so taps inside it do not reach the outer area's
    // listener and close the selector.
    designInner.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Do nothing here, intercepting click event
      }
    });

    return root;
  }
}
