package handler;

import android.content.DialogInterface;

/**
 * Listener for a dialog's OK button. The dialog closes itself when the button is pressed, so
 * there is nothing else to do here.
 */
public class LauncherResultHandler implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
