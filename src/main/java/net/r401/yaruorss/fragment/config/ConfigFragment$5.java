package net.r401.yaruorss.fragment.config;

import net.r401.yaruorss.R;

import rx.Subscriber;

/**
 * Receives the V2 import outcome and behaves like the V3 subscriber.
 */
class ConfigFragment$5 extends Subscriber {
    public final ConfigFragment fragment;

    public ConfigFragment$5(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCompleted() {
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_succeed));

        this.fragment.k0(false);
        // Same rule as for V3: the field is set before this callback runs, and onDestroyView
        // unsubscribes before clearing it.
        this.fragment.importSubscription.unsubscribe();
    }

    @Override
    public final void onError(Throwable e) {
        this.fragment.activity.showSnackbar(this.fragment.getString(R.string.import_failed));

        this.fragment.k0(false);
        this.fragment.importSubscription.unsubscribe();
    }

    @Override
    public final void onNext(Object value) {
        String s = (String) value;
        int ignored = ConfigFragment.NO_RESULT;
    }
}
