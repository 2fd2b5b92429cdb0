/*
 * Lets the user pick a page number for a Base shown in an overlay panel, then hands the changed
 * Base to the main activity. onCreateView inflates the layout, keeps the title and picker views
 * and wires the click handlers; onActivityCreated runs after it and needs those views to read the
 * "base" argument and set up the picker. Tapping outside the inner panel or pressing cancel closes
 * the fragment with no change. OK writes the chosen page into base.count, dispatches an action
 * chosen from base.type, then closes.
 */
package net.r401.yaruorss.fragment.index;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;

import net.r401.yaruorss.ActionID;
import net.r401.yaruorss.R;
import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.fragment.BaseFragment;

public class PagePickerFragment extends BaseFragment {
  public Base base;
  public TextView titleView;
  public NumberPicker numberPicker;
  /**
   * Starts at the page the picker shows and changes through the picker listener, so pressing OK
   * without touching the picker keeps the current page.
   */
  public int selectedPage = 1;
  
  public static final int DEFAULT_VALUE = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_page_picker, container, false);

    titleView = root.findViewById(R.id.menu_title);
    numberPicker = root.findViewById(R.id.number_picker);

    RelativeLayout designOuter = root.findViewById(R.id.design_outer);
    // Taps on the outer area close the picker without touching base.
    designOuter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PagePickerFragment.this.removeFragment();
      }
    });

    LinearLayout okButton = root.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The Base from the arguments is changed in place before dispatch, so the handler reads
        // the new page from count.
        base.count = selectedPage;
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
    // listener and close the picker.
    designInner.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Do nothing here, intercepting click event
      }
    });

    // Replace the picker's selection divider drawable via reflection
    for (Field field : NumberPicker.class.getDeclaredFields()) {
      // Fields are scanned by name because the divider field is private; the loop stops at the
      // first match, and if no field has that name the picker keeps its usual divider.
      if (field.getName().equals("mSelectionDivider")) {
        field.setAccessible(true);

        try {
          field.set(numberPicker, ResourcesCompat.getDrawable(getResources(), R.drawable.numberpicker_divider, null));
        } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
          // A failed set is only printed, leaving the usual divider in place.
          e.printStackTrace();
        }

        break;
      }
    }
    
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle bundle = getArguments();

    if (bundle != null) {
      base = bundle.getParcelable("base");
    }

    // Without a Base argument the title, range and value listener are never set up.
    if (base == null) {
      return;
    }

    titleView.setText(getString(R.string.button_jump));
    numberPicker.setMinValue(1);
    // The range runs from 1 to base.version, e.g. a version of 12 gives pages 1 to 12.
    numberPicker.setMaxValue(base.version);
    // Shows the current page, and OK sends it until the picker moves.
    numberPicker.setValue(base.count);
    // Read back from the picker rather than taken from base.count, so selectedPage matches
    // whatever value the picker accepted from setValue.
    selectedPage = numberPicker.getValue();
    numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        selectedPage = newVal;
      }
    });
  }
}
