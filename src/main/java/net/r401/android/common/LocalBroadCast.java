/*
 * Sends an integer status within the process through LocalBroadcastManager, as action "LB_NAME"
 * with extra "LB_STATUS". Only receivers registered with the same manager for that action get it.
 */
package net.r401.android.common;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadCast {
    public final Context context;

    public LocalBroadCast(Context ctx) {
        this.context = ctx;
    }

    public final void sendStatus(int status) {
        Intent intent = new Intent("LB_NAME").putExtra("LB_STATUS", status);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
