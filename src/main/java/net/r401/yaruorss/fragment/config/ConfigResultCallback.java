/*
 * Handles the results of activity launches made from a ConfigFragment, with requestType choosing
 * the action: 0 writes a backup to the returned URI, 1 imports through the ImportV3 classes, and
 * any other value imports through the ImportV2 classes. Each branch acts only when the result is
 * RESULT_OK and carries a non-null Intent. The export runs synchronously through BackupV3 and
 * reports through the activity's snackbar. Both imports show the fragment's progress, cancel any
 * import already held in fragment.importSubscription, and store the new one there. Each new import
 * therefore replaces the one that subscription tracked.
 */
package net.r401.yaruorss.fragment.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.OutputStream;

import net.r401.yaruorss.mark.BackupV3;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the raw ActivityResultCallback, so every branch casts its argument to ActivityResult;
 * any other argument type throws ClassCastException.
 */
public final class ConfigResultCallback implements ActivityResultCallback {
    /**
     * Fixed at construction and selects the switch branch.
     */
    public final int requestType;
    public final ConfigFragment fragment;

    public ConfigResultCallback(ConfigFragment fragment, int requestType) {
        this.requestType = requestType;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object o) {
        switch (requestType) {
            case 0: {
                final ActivityResult result = (ActivityResult) o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    final Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        // try-with-resources closes the stream after the export or on failure;
                        // when openOutputStream returns null, nothing is exported and no snackbar
                        // appears.
                        try (final OutputStream os = fragment.activity.getContentResolver().openOutputStream(uri)) {
                            if (os != null) {
                                String message;
                                final BackupV3 backup = new BackupV3(fragment.activity);
                                // exportBackup's boolean only selects the message; a false result
                                // and a thrown exception show the same failure text.
                                if (backup.exportBackup(os)) {
                                    message = "バックアップを作成しました。";
                                } else {
                                    message = "バックアップの作成に失敗しました。ファイルを作成できませんでした。";
                                }
                                fragment.activity.showSnackbar(message);
                            }
                        } catch (Exception e) { // OutputStreamの例外
                            e.printStackTrace();
                            fragment.activity.showSnackbar("バックアップの作成に失敗しました。ファイルを作成できませんでした。");
                        }
                    }
                }
                break;
            }
            case 1: {
                final ActivityResult result = (ActivityResult) o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    final Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        // Progress is shown before the work starts; hiding it is left to the
                        // subscriber.
                        fragment.setProgressVisible(true);
                        ImportV3OnSubscribe onSubscribe = new ImportV3OnSubscribe(fragment, uri);
                        // Unsubscribing the earlier import first keeps its subscriber from
                        // delivering results after the new import has started.
                        if (fragment.importSubscription != null) {
                            fragment.importSubscription.unsubscribe();
                        }
                        // subscribeOn(io) runs the OnSubscribe off the main thread wherever it
                        // sits in the chain; observeOn moves delivery to the subscriber back onto
                        // the main thread.
                        fragment.importSubscription = Observable.create(onSubscribe)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new ImportV3Subscriber(fragment));
                    }
                }
                break;
            }
            // Catches every requestType other than 0 and 1, for example 2, and runs the older
            // ImportV2 import.
            default: {
                final ActivityResult result = (ActivityResult) o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    final Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        fragment.setProgressVisible(true);
                        ImportV2OnSubscribe onSubscribe = new ImportV2OnSubscribe(fragment, uri);
                        if (fragment.importSubscription != null) {
                            fragment.importSubscription.unsubscribe();
                        }
                        fragment.importSubscription = Observable.create(onSubscribe)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new ImportV2Subscriber(fragment));
                    }
                }
            }
        }
    }
}
