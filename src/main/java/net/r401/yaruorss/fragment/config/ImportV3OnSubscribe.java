package net.r401.yaruorss.fragment.config;

import android.net.Uri;

import java.io.InputStream;

import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.mark.BackupV3;

import rx.Observable;
import rx.Subscriber;

/**
 * Reads the chosen V3 backup and reports the outcome. A failed restore or an exception ends in
 * onError, and the onCompleted after it is dropped. A null stream ends in onCompleted.
 */
class ImportV3OnSubscribe implements Observable.OnSubscribe<String> {
    public final ConfigFragment fragment;
    public final Uri uri;

    public ImportV3OnSubscribe(ConfigFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public final void call(Subscriber suscriber) {
        MainActivity activity = this.fragment.activity;
        // Same steps as the V2 reader, with importBackup in place of restore.
        final BackupV3 backup = new BackupV3(activity);
        try {
            InputStream is = activity.getContentResolver().openInputStream(this.uri);
            if (is != null) {
                try {
                    // A false result, not an exception, becomes the IllegalStateException passed
                    // to onError.
                    if (backup.importBackup(is)) {
                        suscriber.onNext("");
                    } else {
                        suscriber.onError(new IllegalStateException("restore failed"));
                    }
                } catch (Throwable e) {
                    // Closes the stream before rethrowing; a close failure is attached as
                    // suppressed to the first exception.
                    try {
                        is.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    // An Error thrown by importBackup escapes the Exception catch below, so
                    // neither terminal callback is sent.
                    throw e;
                }
            }
            if (is != null) {
                is.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            suscriber.onError(e2);
        }
        // Completion is always signalled; after an error it is dropped, and onError takes the
        // progress row down.
        suscriber.onCompleted();
    }
}
