package net.r401.yaruorss.fragment.config;

import net.r401.yaruorss.R;

import rx.Subscriber;

/**
 * Receives the V2 import outcome and behaves like the V3 subscriber.
 */
class ImportV2Subscriber extends Subscriber {
    public final ConfigFragment fragment;

    public ImportV2Subscriber(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCompleted() {
        // Success is shown on completion, not per onNext, so a null stream also reports success.
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_succeed));

        this.fragment.setProgressVisible(false);
        // Same rule as for V3: the field is set before this callback runs, and onDestroyView
        // unsubscribes before clearing it.
        this.fragment.importSubscription.unsubscribe();
    }

    @Override
    public final void onError(Throwable e) {
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_failed));

        this.fragment.setProgressVisible(false);
        this.fragment.importSubscription.unsubscribe();
    }

    /**
     * The emitted value carries nothing; only the terminal callbacks matter.
     */
    @Override
    public final void onNext(Object value) {
    }
}
