/*
 * Exercises GCMManager's registration, unregistration and message handling under Robolectric.
 * deliver plays the push server's side: it hands an intent to GCMReceiver, checks that the
 * receiver started GCMIntentService, runs that command, and then idles every looper so the results
 * reach the engine, GCMRegistrar's stored state and the status listeners. GCMManager is reached
 * through getInstance, so the listener is added before each test and removed after it, which keeps
 * listeners from piling up across tests. Registration results are read back from
 * ShadowDemoRenderer's recorded nativeOnReceivePushToken calls.
 */
package com.DalbeVel.SpaceCrew.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.DalbeVel.SpaceCrew.MainActivity;
import com.DalbeVel.SpaceCrew.ShadowDemoRenderer;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();
	/**
	 * Status values in the order the listeners were told them.
	 */
	private final List<Boolean> m_statuses = new ArrayList<Boolean>();
	private final GCMManager.IStatusListener m_listener = new GCMManager.IStatusListener() {
		public void onStatusChanged(boolean isRegistered)
		{
			m_statuses.add(isRegistered);
		}};

	@Before
	public void listen()
	{
		GCMManager.getInstance().addListener(m_listener);
	}

	@After
	public void stopListening()
	{
		GCMManager.getInstance().removeListener(m_listener);
	}

	/** Plays Google's push servers: sends the intent to the receiver and runs the service it starts. */
	private void deliver(Intent intent)
	{
		new GCMReceiver().onReceive(m_app, intent);
		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Runs the started service with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		// Work the service handed to other loopers runs here, and the main looper is idled again
		// afterwards to run anything that work posted back.
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void registerWith(String token)
	{
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
	}

	// ==========================================================================
	// Registration
	// ==========================================================================

	@Test
	public void registerAsksGoogleAndItsAnswerReachesTheEngineAndTheListeners()
	{
		// Registering without a stored token is expected to start a REGISTER request carrying the
		// sender id.
		GCMManager.getInstance().register(m_app, false);
		Intent request = shadowOf(m_app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(CommonUtilities.SENDER_ID, request.getStringExtra("sender"));

		registerWith("token-1");
		assertEquals(List.of("nativeOnReceivePushToken(token-1)"), ShadowDemoRenderer.calls("nativeOnReceivePushToken"));
		assertEquals("token-1", GCMRegistrar.getRegistrationId(m_app));
		assertTrue(GCMRegistrar.isRegisteredOnServer(m_app));
		assertEquals(List.of(true), m_statuses);
	}

	@Test
	public void registerAgainSkipsWhenOnServerAndPassesAStoredTokenOnOtherwise()
	{
		registerWith("token-2");
		// Already marked as registered on the server, so no request is sent and no second token
		// reaches the engine.
		GCMManager.getInstance().register(m_app, false);
		assertNull(shadowOf(m_app).getNextStartedService());
		assertEquals(1, ShadowDemoRenderer.calls("nativeOnReceivePushToken").size());

		// With the server mark cleared, register is expected to pass the stored token-2 to the
		// engine again without asking the server, and to set the mark back to true.
		GCMRegistrar.setRegisteredOnServer(m_app, false);
		GCMManager.getInstance().register(m_app, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(m_app).getNextStartedService());
		assertEquals(List.of("nativeOnReceivePushToken(token-2)", "nativeOnReceivePushToken(token-2)"), ShadowDemoRenderer.calls("nativeOnReceivePushToken"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(m_app));
	}

	@Test
	public void emptyTokenChangesNothing()
	{
		// An empty token is ignored: no engine call, no server mark and no status change.
		GCMManager.getInstance().registerKakaoPush(m_app, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDemoRenderer.calls("nativeOnReceivePushToken").isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(m_app));
		assertTrue(m_statuses.isEmpty());
	}

	@Test
	public void unregisterAsksGoogleAndItsAnswerTakesTheTokenOffTheServer()
	{
		registerWith("token-3");
		GCMManager.getInstance().unregister(m_app);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(m_app).getNextStartedService().getAction());

		// The "unregistered" answer clears the stored id to "" and the server mark, so the
		// listeners see true and then false.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.DalbeVel.SpaceCrew"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(m_app));
		assertEquals("", GCMRegistrar.getRegistrationId(m_app));
		assertEquals(List.of(true, false), m_statuses);
	}

	// ==========================================================================
	// Messages
	// ==========================================================================

	@Test
	public void messageShowsAnInboxNotificationThatOpensTheGame()
	{
		// The blank line splits the message into two inbox lines, and the first line becomes the
		// ticker.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Crew ready\n\nLaunch at dawn"));

		NotificationManager manager = (NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Space Crew", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Crew ready\n\nLaunch at dawn", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[Crew ready, Launch at dawn]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("Crew ready", notification.tickerText.toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messageWithoutTextShowsNothing()
	{
		// An intent without a "message" extra posts no notification.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x"));

		NotificationManager manager = (NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
