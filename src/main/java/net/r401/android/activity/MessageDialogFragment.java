/*
 * Simple alert with an optional title, a message given either as text or as a string resource, and
 * an OK button that only dismisses it.
 */
package net.r401.android.activity;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
    public final String title;
    public String message;
    public int messageResId;
    public static final int NO_RES_ID = 0;

    public MessageDialogFragment() {
        title = "";
        message = "";
        messageResId = NO_RES_ID;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.requireActivity());

        String str = title;
        if (!str.isEmpty()) {
            alert.setTitle(str);
        }
        // Text takes priority over the resource. The resource id is used only when message is
        // empty and messageResId is not NO_RES_ID, and if both are unset the alert shows no
        // message.
        if (!message.isEmpty() || messageResId == NO_RES_ID) {
            if (!message.isEmpty()) {
                alert.setMessage(message);
            }
        } else {
            alert.setMessage(messageResId);
        }

        alert.setPositiveButton("OK", null);

        return alert.create();
    }
}
