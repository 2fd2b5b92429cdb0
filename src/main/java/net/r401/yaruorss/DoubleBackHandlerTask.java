/*
 * A CountDownTimer that does nothing on its 1000 ms ticks and writes FALSE into the held
 * activity's doubleBackArmed when the count ends; nothing runs until a caller starts it.
 */
package net.r401.yaruorss;

import android.os.CountDownTimer;

// Clears the activity's double-back flag after three seconds.
class DoubleBackHandlerTask extends CountDownTimer {

    public final MainBaseActivity activity;

    public DoubleBackHandlerTask(MainBaseActivity activity) {
        super(3000, 1000);
        this.activity = activity;
    }

    @Override
    public final void onTick(long l) {
    }

    @Override
    public final void onFinish() {
        activity.doubleBackArmed = Boolean.FALSE;
    }
}
