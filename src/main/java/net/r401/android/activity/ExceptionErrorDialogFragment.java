/*
 * Asks the user to send an error report and, on OK, opens a mail composer through UserSupportMail
 * with the report as the body description. Cancel only closes the dialog.
 */
package net.r401.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.r401.android.common.UserSupportMail;

public class ExceptionErrorDialogFragment extends DialogFragment {
    /**
     * The caller sets this before the dialog is shown. It is not saved in the instance state, so a
     * fragment the framework recreates holds null, and that null ends up in the mail body as the
     * text null.
     */
    public String errorReport;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ad2 = new AlertDialog.Builder(this.requireActivity());

        ad2.setMessage("前回強制終了したときのエラー情報を送信します。\n"
                + "もし、よろければご協力ください。");
        ad2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int w) {
                UserSupportMail sm = new UserSupportMail(ExceptionErrorDialogFragment.this.getContext());
                sm.recipient = "support@mail.example";
                sm.subject = "やる夫RSS: system error";
                sm.description = ExceptionErrorDialogFragment.this.errorReport;
                // The result for request code 11 is delivered back to this fragment's
                // onActivityResult.
                ExceptionErrorDialogFragment.this.startActivityForResult(sm.createSupportIntent(), 11);
            }
        });

        ad2.setNegativeButton("キャンセル", null);

        return ad2.create();
    }
}
