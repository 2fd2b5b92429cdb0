package net.r401.yaruorss.fragment.config;

import net.r401.yaruorss.R;

import rx.Subscriber;

/**
 * Receives the V3 import outcome, shows a snackbar, hides progress and unsubscribes.
 */
class ImportV3Subscriber extends Subscriber {
    public final ConfigFragment fragment;

    public ImportV3Subscriber(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCompleted() {
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_succeed));

        this.fragment.setProgressVisible(false);
        // importSubscription is set once subscribe() returns, before this main-thread callback
        // runs; onDestroyView unsubscribes before clearing it, so no callback arrives after that.
        this.fragment.importSubscription.unsubscribe();
    }

    @Override
    public final void onError(Throwable e) {
        // Both endings hide progress and unsubscribe, so the progress row never stays up after
        // either one.
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_failed));

        this.fragment.setProgressVisible(false);
        this.fragment.importSubscription.unsubscribe();
    }

    /**
     * Nothing to do per value; the outcome is judged only from the terminal callback.
     */
    @Override
    public final void onNext(Object value) {
    }
}
