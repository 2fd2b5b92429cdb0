/*
 * Starts MainActivity without starting a feed, so the first list load fails. It checks what the
 * user still gets: a toolbar spinner with entries, the mark-index icon, the search menu item, and
 * an error message in IndexFragment in place of rows.
 */
package net.r401.yaruorss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.r401.yaruorss.fragment.index.IndexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

    @Test
    public void startShowsToolbarSpinnerAndErrorViewWhenTheListCannotLoad() {
        MainActivity activity = startMain();

        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertTrue(spinner.getAdapter().getCount() > 0);
        assertNotNull(activity.findViewById(R.id.menu_mark_index));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search));

        IndexFragment index = (IndexFragment) activity.getSupportFragmentManager().findFragmentByTag("IndexFragment");
        View message = index.getView().findViewById(R.id.message_view);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Error", ((TextView) index.getView().findViewById(R.id.message_title)).getText().toString());
        // Only the end of the description is asserted, so its leading text can change; -1 is the
        // status the failed load puts there.
        assertTrue(((TextView) index.getView().findViewById(R.id.message_description)).getText().toString().endsWith("STATUS CODE: -1"));
    }
}
