/*
 * Shows the fragment_message layout and removes itself from its parent FragmentManager when the ok
 * view is tapped. The layout resource is fixed in the constructor and is inflated without being
 * attached to the container.
 */
package net.r401.yaruorss.fragment.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import net.r401.yaruorss.R;
import net.r401.yaruorss.fragment.BaseFragment;

public class MessageFragment extends BaseFragment {

    public static final int DEFAULT_STATE = 0;

    /**
     * Final, so it is set only by the no-argument constructor.
     */
    public final int layoutRes;

    public MessageFragment() {
        layoutRes = R.layout.fragment_message;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(this.layoutRes, container, false);
        LinearLayout ok = view.findViewById(R.id.ok);
        // commit() only schedules the removal, so the fragment is removed after the click handler
        // returns, not during it.
        ok.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction = MessageFragment.this.getParentFragmentManager().beginTransaction();
            fragmentTransaction.remove(MessageFragment.this);
            fragmentTransaction.commit();
        });

        return view;
    }

    @Override
    public final void onStop() {
        // Neither override does more than the super call.
        super.onStop();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
