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
    public final void c() {
        this.fragment.activity.showSnackbar(this.fragment.t(R.string.import_succeed));

        this.fragment.k0(false);
        // Same rule as for V3: the field is null if completion arrives before assignment or after
        // the view has been destroyed.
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
