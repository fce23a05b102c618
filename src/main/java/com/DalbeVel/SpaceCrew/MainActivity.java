/*
 * Creates the screen, the wake lock, the push registration and a repeating one-second
 * background-download tick in onCreate, and tears down the tick in onDestroy. Every static method
 * goes through m_this, the instance stored by the latest onCreate, so none of them may be called
 * before an activity has been created. ShowKeyboard and FitScreen post their work to the UI
 * thread, while HideKeyboard and the wake-lock methods act on the calling thread. Results of HTTP
 * requests and push registration come back through the static native methods.
 */
package com.DalbeVel.SpaceCrew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.DalbeVel.SpaceCrew.push.GCMManager;

/**
 * The game's activity: hosts the GL view and its edit text, and is the Java side that the native
 * engine calls for the keyboard, the wake lock, full screen and its HTTP and push results.
 */
public class MainActivity extends Activity
{
	/**
	 * Runs once when the class is initialized, so the library is loaded before any of the static
	 * native methods below can be called; calling one without it throws UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("Moderato");
	}

	// ==========================================================================
	// Lifecycle
	// ==========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored before anything else so the static entry points can reach this instance; a later
		// onCreate replaces it.
		m_this = this;
		// sourceDir is the APK's path, which MainActivityTest expects to be passed on to
		// nativeInit.
		m_apkPath = getApplicationInfo().sourceDir;

		// The display's full pixel size goes to the view; MainActivityTest expects nativeInit to
		// receive these widthPixels and heightPixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		m_glView = new DemoGLSurfaceView(this);
		m_glView.SetAssetManager(getAssets());
		m_glView.SetSize(metrics.widthPixels, metrics.heightPixels);

		// The edit text is added first and the GL view second, so the FrameLayout draws the GL
		// view on top of it, and the view is handed the edit text only after both are in the
		// layout.
		ModeratoEditText editText = new ModeratoEditText(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(m_glView);
		setContentView(layout);
		m_glView.setEditText(editText);

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Only created here; it is taken and dropped through AcquireWakeLock and ReleaseWakeLock,
		// and the tests find it held after start and released on pause.
		m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Moderato");

		GCMManager.getInstance().register(this, false);

		// The first tick comes one interval after creation, and each tick then schedules the next.
		m_handler.postDelayed(m_backgroundDownloadTick, BACKGROUND_DOWNLOAD_INTERVAL_MS);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_glView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_glView.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Removed before super.onDestroy, so the self-reposting tick stops and no longer calls
		// into the view after the activity is gone.
		m_handler.removeCallbacks(m_backgroundDownloadTick);
		super.onDestroy();
	}

	// ==========================================================================
	// Called by the view and the engine
	// ==========================================================================

	public static void AcquireWakeLock()
	{
		// A wake lock is reference-counted by default, so checking isHeld keeps at most one hold,
		// and a single ReleaseWakeLock frees it.
		if (!m_this.m_wakeLock.isHeld())
		{
			m_this.m_wakeLock.acquire();
		}
	}

	public static void ReleaseWakeLock()
	{
		// Releasing a reference-counted lock that is not held throws, which the isHeld check
		// avoids.
		if (m_this.m_wakeLock.isHeld())
		{
			m_this.m_wakeLock.release();
		}
	}

	public static void HideKeyboard()
	{
		m_this.m_glView.hideKeyboard();
	}

	public static void ShowKeyboard()
	{
		// Focus and the input method manager are used on the UI thread; runOnUiThread runs the
		// block at once when the caller is already on it.
		m_this.runOnUiThread(new Runnable() {
			public void run() {
				m_this.m_glView.requestFocus();
				InputMethodManager imm = (InputMethodManager)m_this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(m_this.m_glView, 0);
				// Set only after the keyboard was asked to show; the tests expect it false again
				// after pause, Enter and Done.
				m_keyboardInputValid = true;
			}});
	}

	public static void SetInputDialogTextInDraft(String text)
	{
		nativeSetInputDialogTextInDraft(text);
	}

	public static void CommitInputDialogText()
	{
		nativeCommitInputDialogText();
	}

	public static void FitScreen()
	{
		m_this.runOnUiThread(new Runnable() {
			public void run() {
				// Fullscreen hides the status bar, hide-navigation hides the navigation bar, and
				// immersive-sticky lets a swipe show them only for a moment.
				m_this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}});
	}

	// ==========================================================================
	// Native Methods
	// ==========================================================================

	public static native void nativeSetInputDialogTextInDraft(String text);

	public static native void nativeCommitInputDialogText();

	/**
	 * The handle ties the answer to its request, and length is the body's byte count, for example
	 * 10 for "space crew"; a finished binary download reports "" and 0.
	 */
	public static native void nativeOnReceivedHttpRequest(int handle, String content, int length);

	public static native void nativeOnFailedToReceiveHttpRequest(int handle);

	public static native void nativeOnReceivePushToken(String token);

	// ==========================================================================
	// Fields
	// ==========================================================================

	public static MainActivity m_this;
	public static String m_apkPath;
	/**
	 * Written from the UI thread and read from other code.
	 */
	public static boolean m_keyboardInputValid = false;

	/**
	 * Milliseconds between calls to UpdateBackgroundDownload.
	 */
	private static final long BACKGROUND_DOWNLOAD_INTERVAL_MS = 1000;

	/**
	 * Package-private, so code in the same package, such as the tests, can reach the view.
	 */
	DemoGLSurfaceView m_glView;
	private PowerManager.WakeLock m_wakeLock;
	/**
	 * Bound to the main looper, so the ticks always run on the UI thread, whatever thread posts
	 * them.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final Runnable m_backgroundDownloadTick = new Runnable() {
		public void run() {
			m_glView.UpdateBackgroundDownload();
			// Rescheduled after the update, so an exception from UpdateBackgroundDownload ends the
			// chain of ticks.
			m_handler.postDelayed(this, BACKGROUND_DOWNLOAD_INTERVAL_MS);
		}};
}
