/*
 * Process-wide singleton that drives GCM registration and reports the outcome to the app. register
 * checks the device and manifest, then either asks GCM for a token or, when a token exists but was
 * never reported, hands it straight to registerKakaoPush. GCMIntentService calls registerKakaoPush
 * and unregisterKakaoPush when GCM answers. Both paths record the server-registered flag in
 * GCMRegistrar and then notify listeners through a posted Runnable.
 */
package com.DalbeVel.SpaceCrew.push;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.DalbeVel.SpaceCrew.MainActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class GCMManager {
    public interface IStatusListener {
    	void onStatusChanged(boolean isRegistered);
    }

	private static GCMManager instance = null;
	// 푸시 등록, 해제시 상태를 전달받는 리스너들
	private ArrayList<IStatusListener> listeners;

	public static GCMManager getInstance() {
		if (instance == null) {
			synchronized (GCMManager.class) {
				if (instance == null) {
					instance = new GCMManager();
				}
			}
		}
		return instance;
	}

	private GCMManager() {}

	public void addListener(IStatusListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IStatusListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(IStatusListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Posts to the Looper of the calling thread, so listeners run on that thread after the current
	 * call returns; callers must be on a thread that has a Looper, such as the main thread.
	 */
	private void notifyAllListeners(boolean registerd) {
		new Handler().post(new Runnable() {
            @Override
            public void run() {
		        if (listeners != null) {
		            for (IStatusListener l : listeners) {
		        		l.onStatusChanged(registerd);
		            }
		        }
            }
        });
	}

	public void register(Context context, boolean forceRegistration) {
		Log.i("Moderato", "register push token");

		// Make sure the device has the proper dependencies.
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty stored id means no token yet; forceRegistration requests a fresh one even when
		// a token already exists.
		if (regId.equals("") || forceRegistration) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
				Log.i("Moderato", "gcm already registerd.");
			} else {
				// Registered on GCM but not reported yet; pass the existing token on.
				registerKakaoPush(context, regId);
			}
		}
	}
	
	public void unregister(Context context) {
		// The UNREGISTERED answer arrives later through onUnregistered.
		GCMRegistrar.unregister(context);
	}
	
	void registerKakaoPush(Context context, String pushToken) {
		Log.i("Moderato", "registerKakaoPush regId");
		// An empty or null token stops here without setting the flag or notifying listeners, so a
		// later register call can try again.
		if (TextUtils.isEmpty(pushToken)) {
			Log.i("Moderato", "registerKakaoPush regId is null");
			// request fail
			return;
		}
		Log.i("Moderato", "registerKakaoPush regId is " + pushToken);
		
	    // 네이티브 코드에 토큰을 전달한다.
		MainActivity.nativeOnReceivePushToken(pushToken);
		
		// Setting the server flag lets the next register call skip reporting the same token.
		GCMRegistrar.setRegisteredOnServer(context, true);
		notifyAllListeners(true);
	}
	
	void unregisterKakaoPush(Context context, String pushToken) {
		if (!TextUtils.isEmpty(pushToken)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
			notifyAllListeners(false);
		} else {
			GCMRegistrar.setRegisteredOnServer(context, false);
			notifyAllListeners(false);
		}
	}
	
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name + " is null!!");
		}
	}
}
