/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves:
 * a small working replacement written from this app's calls. Google's services and push servers are
 * not here either: the REGISTER / UNREGISTER requests sent below are what they would answer, with
 * the REGISTRATION and RECEIVE intents that GCMBroadcastReceiver and GCMBaseIntentService handle.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String GSF_PACKAGE = "com.google.android.gsf";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {}

    /** Google's services framework is not here, so only the SDK level is checked. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Refuses an app that does not declare its own C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permissionName = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permissionName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        // Kept across app updates here. The GCM library returns "" once the app version changes.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = newRequest(context, ACTION_REGISTER);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(newRequest(context, ACTION_UNREGISTER));
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Never expires here. The GCM library treats the flag as false once its lifespan has
        // passed.
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** A request to Google's services, naming this app by a PendingIntent as they expect. */
    private static Intent newRequest(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
