package net.r401.yaruorss.fragment.config;

import net.r401.yaruorss.R;

import rx.Subscriber;

/**
 * Receives the V3 import outcome, shows a snackbar, hides progress and unsubscribes.
 */
class ConfigFragment$3 extends Subscriber {
    public final ConfigFragment fragment;

    public ConfigFragment$3(ConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void c() {
        this.fragment.activity.showSnackbar(this.fragment.t(R.string.import_succeed));

        this.fragment.k0(false);
        // importSubscription is set only after r() returns. If the work completes synchronously,
        // or the view has been destroyed, this is still null.
        this.fragment.importSubscription.b();
    }

    @Override
    public final void onError(Throwable e) {
        this.fragment.activity.showSnackbar(this.fragment.t(R.string.import_failed));

        this.fragment.k0(false);
        this.fragment.importSubscription.b();
    }

    @Override
    public final void d(Object value) {
        String s = (String) value;
        int ignored = ConfigFragment.NO_RESULT;
    }
}
