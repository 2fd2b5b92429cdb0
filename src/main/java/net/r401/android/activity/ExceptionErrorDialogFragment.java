package net.r401.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.r401.android.common.UserSupportMail;

/**
 * Asks the user to mail the crash report saved on the previous run; errorReport must be set before
 * the dialog is shown.
 */
public class ExceptionErrorDialogFragment extends DialogFragment {
    public String errorReport;

    @Override
    public final Dialog e0() {
        AlertDialog.Builder ad2 = new AlertDialog.Builder(this.U());

        // The message text shown above the buttons.
        ad2.a.f = "前回強制終了したときのエラー情報を送信します。\n"
                + "もし、よろければご協力ください。";
        ad2.b("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int w) {
                // Builds the support mail with the saved report as its body.
                UserSupportMail sm = new UserSupportMail(ExceptionErrorDialogFragment.this.l());
                sm.recipient = "support@mail.example";
                sm.subject = "やる夫RSS: system error";
                sm.description = ExceptionErrorDialogFragment.this.errorReport;
                // Starts the mail intent for a result with request code 11.
                ExceptionErrorDialogFragment.this.c0(sm.createSupportIntent(), 11);
            }
        });

        // Negative button has no listener, so it only dismisses the dialog.
        ad2.a.i = "キャンセル";
        ad2.a.j = null;

        return ad2.a();
    }
}
