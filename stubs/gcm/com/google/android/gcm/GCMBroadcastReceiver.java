/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves:
 * receives the REGISTRATION and RECEIVE intents that Google's services would send and hands each to
 * the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the GCM library, this takes no wake lock.
        context.startService(intent);
    }

    /** The class name of the app's GCMBaseIntentService. */
    protected abstract String getGCMIntentServiceClassName(Context context);
}
