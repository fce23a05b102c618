package com.DalbeVel.SpaceCrew.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.DalbeVel.SpaceCrew.MainActivity;
import com.DalbeVel.SpaceCrew.R;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;
import java.util.StringTokenizer;

/**
 * Receives GCM callbacks on a worker thread; registration work is posted to a Handler created with
 * this instance, so it runs on the thread that constructed the service.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private Handler handler = new Handler();
    /**
     * Set on each delivered message and used as the Context for the notification builder and
     * intents; it stays null until the first message carrying the "message" extra arrives.
     */
    private static GCMIntentService ms_this;

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Called when the device is (re-)registred with Google's servers.
     *
     * @param context      the Application context.
     * @param registrationId the new unique GCM registration id.
     */
    @Override
    protected void onRegistered(final Context context,  final String registrationId) {
        // Posting keeps the token handoff and the listener notification off the GCM worker thread.
        handler.post(new Runnable() {
			@Override
			public void run() {
		        GCMManager.getInstance().registerKakaoPush(context, registrationId);
			}
		});
    }

    /**
     * Called when the device is no longer registered with Google's servers.
     *
     * @param context      the Application context.
     * @param registrationId the previous GCM registration id.
     */
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {    	
        handler.post(new Runnable() {
			@Override
			public void run() {
				GCMManager.getInstance().unregisterKakaoPush(context, registrationId);
			}
		});
    }

    /**
     * Called when an error happens
     *
     * @param context the application context
     * @param errorId the error string code
     */
    @Override
    protected void onError(Context context, String errorId) {
    	Log.i("Moderato", "Received error: " + errorId);
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
        // Messages without the "message" extra are ignored entirely: no logging and no
        // notification.
        if (message != null) {
            // intent의 바디를 디버깅으로 뿌리기 위함
            Bundle bundle = intent.getExtras();
            Set<String> keys = bundle.keySet();
            Log.i("Moderato", "==========================================================");
            for (String key: keys) {
                // Every extra is read with getString, so a non-string value logs as null.
                Log.i("Moderato", key + " : " + bundle.getString(key));
            }
            Log.i("Moderato", "==========================================================");
            
            // Must be assigned before generateNotification, which dereferences ms_this
            // immediately.
            ms_this = this;
            // 노티피케이션 출력
            generateNotification(context, message);
        }
    }
    
    /**
     * 받은 푸시 메시지를 노티피케이션으로 표시한다.
     * @param context   the applicatio context
     * @param message   노티피케이션에 표시할 메시지
     */
    private static void generateNotification(Context context, String message) {
        // The millisecond timestamp, cast to int, serves both as the PendingIntent request code
        // and as the notification id, so two messages in the same millisecond replace each other.
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);
        
        // 노티피케이션 빌더 생성
        NotificationCompat.Builder mBuilder = 
        		new NotificationCompat.Builder(ms_this)	// 상태바위에 아이콘.
        		.setSmallIcon(R.drawable.ic_push)
        		.setContentTitle(title)
        		.setContentText(message);

        // 한번 탭 했을 시 펼쳐서 내용을 다 보여주는 스타일의 정의
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        
        // 한번 탭 했을 시 펼쳐서 내용을 다 보여주는 기능
        String delims = "\n";
        // Consecutive newlines produce no empty lines, and an empty message adds no lines and sets
        // no ticker.
        StringTokenizer st = new StringTokenizer(message, delims);	// 줄바꿈을 구분자로 하여 파싱
        String lineText;
        boolean isTicker = true;
        while (st.hasMoreElements()) {
        	lineText = st.nextElement().toString();
        	inboxStyle.addLine(lineText);
        	// 알림이 도착하여 상태바에 잠깐 보여주는 텍스트로 첫번째 줄을 대입
        	if (isTicker) {
        		mBuilder.setTicker(lineText);
        		isTicker = false;
        	}
        }
        
        // 터치시 자동으로 노티에서 취소 시킨다.
        mBuilder.setAutoCancel(true);
        
        // 스타일 대입 (푸시 메시지를 펼쳤을 경우 전체 줄 출력)
        mBuilder.setStyle(inboxStyle);
        
        // Creates an Intent for the Activity
		Intent notifyIntent = new Intent(ms_this, MainActivity.class);	// 푸시를 터치하면 MainActivity가 실행된다.

		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code
		// instead of reusing its extras.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(ms_this, (int) when, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 노티피케이션마다 고유한 아이디를 넣어 각각 따로 표시되게 한다.
		mNotificationManager.notify((int) when, mBuilder.build());
    }
}
