/*
 * Reads an older-format backup from the picked URI on the thread it is subscribed on, and reports
 * to the subscriber: onNext when BackupV2.restore returns true, onError when it returns false or
 * anything throws, then onCompleted.
 */
package net.r401.yaruorss.fragment.config;

import android.net.Uri;

import java.io.InputStream;

import net.r401.yaruorss.MainActivity;
import net.r401.yaruorss.mark.BackupV2;

import rx.Observable;
import rx.Subscriber;

/**
 * V2 counterpart of the V3 reader. It follows the same completion rules, including onError with
 * an exception followed by onCompleted.
 */
class ImportV2OnSubscribe implements Observable.OnSubscribe<String> {
    public final ConfigFragment fragment;
    public final Uri uri;

    public ImportV2OnSubscribe(ConfigFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public final void call(Subscriber suscriber) {
        // The activity is read from the fragment when call runs on the IO thread, not when this
        // object is built.
        MainActivity activity = this.fragment.activity;
        final BackupV2 backup = new BackupV2(activity);
        try {
            InputStream is = activity.getContentResolver().openInputStream(this.uri);
            if (is != null) {
                try {
                    // A false return from restore is reported through onError as an
                    // IllegalStateException.
                    if (backup.restore(is)) {
                        suscriber.onNext("");
                    } else {
                        suscriber.onError(new IllegalStateException("restore failed"));
                    }
                } catch (Throwable e) {
                    try {
                        is.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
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
        suscriber.onCompleted();
    }
}
