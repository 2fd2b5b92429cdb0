/*
 * Base fragment that stores its host as context on attach and asks the host, which must implement
 * Picker, for the MainActivity. Attaching to any other host throws IllegalArgumentException.
 * removeFragment relies on that MainActivity.
 */
package net.r401.yaruorss.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.r401.yaruorss.MainActivity;

public class BaseFragment extends Fragment {

    public MainActivity mainActivity;
    public Context context;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;
        if (activity instanceof Picker) {
            mainActivity = ((Picker) activity).getMainActivity();
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        if (activity instanceof Picker) {
            mainActivity = ((Picker) activity).getMainActivity();
        } else {
            throw new IllegalArgumentException();
        }
        this.context = context;
    }

    public final void removeFragment() {
        // commitNow removes the fragment synchronously, so it is gone before the overlays are
        // dismissed.
        FragmentTransaction t = getParentFragmentManager().beginTransaction();
        t.remove(this);
        t.commitNow();
        mainActivity.dismissOverlays();
    }
}
