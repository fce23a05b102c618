/*
 * Drives MainActivity and its DemoGLSurfaceView under Robolectric and checks the native calls that
 * ShadowDemoRenderer records, filtered by name prefix. Two helpers order the work: onGlThread
 * waits until everything the view has queued for its GL thread has run, and idleMain runs what is
 * posted to the main looper. No GL surface exists here, so the tests call the renderer's surface
 * and frame callbacks themselves, passing nulls. Touch events are built by touch from x, y pairs,
 * and keyboard visibility is read from the input method manager's shadow.
 */
package com.DalbeVel.SpaceCrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> m_controller;
	private MainActivity m_activity;
	private DemoGLSurfaceView m_view;

	@Before
	public void startGame() throws Exception
	{
		// setup takes the activity through create, start and resume, so the wake lock, push
		// registration and background tick already exist.
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
		m_view = m_activity.m_glView;
		// Lets the GL events queued during setup run before the test, so they don't mix with its
		// own calls.
		onGlThread();
	}

	/** Waits until the GL thread has run everything queued so far. */
	private void onGlThread() throws InterruptedException
	{
		// The GL thread runs queued events in order, so once this latch opens, every event queued
		// before it has run; the 10-second wait makes the assertion fail instead of hanging.
		final CountDownLatch latch = new CountDownLatch(1);
		m_view.queueEvent(new Runnable() { public void run() { latch.countDown(); } });
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	private void idleMain()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent touch(int action, float... xys)
	{
		// Each x, y pair becomes one pointer whose id equals its index, for example
		// touch(ACTION_MOVE, 0, 0, 150, 0) gives id 0 at (0, 0) and id 1 at (150, 0).
		int count = xys.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; ++i)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xys[2 * i];
			coords[i].y = xys[2 * i + 1];
		}
		// Down time and event time are 0, meta and button state are 0, precision is 1, and device,
		// edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private boolean keyboardShown()
	{
		InputMethodManager imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		return shadowOf(imm).isSoftInputVisible();
	}

	// ==========================================================================
	// Start and rendering
	// ==========================================================================

	@Test
	public void surfaceStartsTheEngineAndFramesRenderUntilItIsDone()
	{
		DisplayMetrics metrics = m_activity.getResources().getDisplayMetrics();
		DemoRenderer renderer = m_view.mRenderer;
		// Null GL arguments stand where no GL context exists; the 480 by 800 size is expected back
		// in nativeResize.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		idleMain();

		assertTrue(MainActivity.m_apkPath.endsWith(".apk"));
		assertEquals(Collections.singletonList("nativeInit(" + metrics.widthPixels + ", " + metrics.heightPixels
				+ ", " + MainActivity.m_apkPath + ")"), ShadowDemoRenderer.calls("nativeInit"));
		assertEquals(Collections.singletonList("nativeResize(480, 800)"), ShadowDemoRenderer.calls("nativeResize"));
		// The first frame has already applied FitScreen's flags, which is what the full-screen and
		// hide-navigation check reads.
		int flags = m_activity.getWindow().getDecorView().getSystemUiVisibility();
		assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		assertEquals(1, ShadowDemoRenderer.calls("nativeRender").size());

		// With ms_isAlive false, two frames give one nativeDone and no further nativeRender. Both
		// flags are static, so they are reset in finally to keep them from leaking into later
		// tests.
		DemoRenderer.ms_isAlive = false;
		try
		{
			renderer.onDrawFrame(null);
			renderer.onDrawFrame(null);
		}
		finally
		{
			DemoRenderer.ms_isAlive = true;
			DemoRenderer.ms_isDestroied = false;
		}
		assertEquals(1, ShadowDemoRenderer.calls("nativeDone").size());
		assertEquals(1, ShadowDemoRenderer.calls("nativeRender").size());
	}

	// ==========================================================================
	// Touch and pinch
	// ==========================================================================

	@Test
	public void touchDownMoveUpReachTheEngine() throws Exception
	{
		m_view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		m_view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
		m_view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
		onGlThread();

		assertEquals(List.of("nativeTouchDown(0, 10.0, 20.0)", "nativeTouchMove(0, 15.0, 25.0)",
				"nativeTouchUp(0, 15.0, 25.0)"), ShadowDemoRenderer.calls("nativeTouch"));
	}

	@Test
	public void twoFingersPinchWithTheChangeOfDistanceAndCancelLiftsEveryPointer() throws Exception
	{
		m_view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		// The pointer index is shifted into the action's high bits, so this is the second finger
		// going down at (100, 0) while the first stays at (0, 0).
		m_view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
		// The distance grows from 100 to 150, so nativePinch is expected to carry 50, with the
		// unmoved finger's (0, 0) before it.
		m_view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 150, 0));
		// The move reads the zoom mode on the GL thread, so it runs before the cancel clears it.
		onGlThread();
		// Cancel lifts each pointer at its last position and resets the static mode to NONE.
		m_view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0, 150, 0));
		onGlThread();

		assertEquals(List.of("nativeTouchDown(0, 0.0, 0.0)", "nativeTouchDown(1, 100.0, 0.0)",
				"nativePinch(0.0, 0.0, 50.0)", "nativeTouchUp(0, 0.0, 0.0)", "nativeTouchUp(1, 150.0, 0.0)"),
				ShadowDemoRenderer.calls("nativeTouch", "nativePinch"));
		assertEquals(DemoGLSurfaceView.NONE, DemoGLSurfaceView.mode);
	}

	@Test
	public void aNewFingerAfterOneLiftsPinchesAgainstTheFingerThatStayed() throws Exception
	{
		m_view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		m_view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
		// Without index bits the pointer-up lifts index 0, the finger at (0, 0).
		m_view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 100, 0));
		// The new finger takes the lifted finger's id 0, while id 1 stays down at 100.
		m_view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 300, 0, 100, 0));
		// The distance goes from 200 (300 to 100) to 300 (400 to 100), a change of 100, and the
		// finger that stayed at (100, 0) leads the call.
		m_view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400, 0, 100, 0));
		onGlThread();

		assertEquals(List.of("nativePinch(100.0, 0.0, 100.0)"), ShadowDemoRenderer.calls("nativePinch"));
	}

	// ==========================================================================
	// Pause and resume
	// ==========================================================================

	@Test
	public void pauseHidesTheKeyboardAndReleasesTheWakeLockAndResumeTakesItBack() throws Exception
	{
		// The lock created in onCreate, already held because setup resumed the activity.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Called on the main thread, so runOnUiThread shows the keyboard at once.
		MainActivity.ShowKeyboard();
		assertTrue(keyboardShown() && MainActivity.m_keyboardInputValid);

		m_controller.pause();
		onGlThread();
		assertFalse(keyboardShown() || MainActivity.m_keyboardInputValid);
		assertFalse(wakeLock.isHeld());
		assertEquals(List.of("nativePause()"), ShadowDemoRenderer.calls("nativePause"));

		m_controller.resume();
		onGlThread();
		assertTrue(wakeLock.isHeld());
		// Two nativeResume calls are expected: one from setup's resume and one from this resume.
		assertEquals(2, ShadowDemoRenderer.calls("nativeResume").size());
	}

	// ==========================================================================
	// Text entry
	// ==========================================================================

	@Test
	public void committedComposedTextAndDigitsReachTheDraft()
	{
		DemoGLSurfaceView.EditableInputConnection ic =
				(DemoGLSurfaceView.EditableInputConnection)m_view.onCreateInputConnection(new EditorInfo());
		// The three drafts ab, abc and abc5 are expected: commit, then the composing text, then
		// the digit key; the key-up adds no draft.
		ic.commitText("ab", 1);
		ic.setComposingText("c", 1);
		ic.finishComposingText();
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));

		assertEquals(List.of("nativeSetInputDialogTextInDraft(ab)", "nativeSetInputDialogTextInDraft(abc)",
				"nativeSetInputDialogTextInDraft(abc5)"), ShadowDemoRenderer.calls("nativeSetInputDialogTextInDraft"));
	}

	@Test
	public void backspaceRemovesTheLastCharacterButNotWhileComposingNorOnEmptyText()
	{
		DemoGLSurfaceView.EditableInputConnection ic =
				(DemoGLSurfaceView.EditableInputConnection)m_view.onCreateInputConnection(new EditorInfo());
		KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		// Trace: "ab" then DEL gives "a"; composing "x" shows "ax", and DEL is ignored while
		// composing; composing "" drops back to "a"; DEL gives ""; and a DEL on empty text sends
		// no draft.
		ic.commitText("ab", 1);
		m_view.onKeyDown(KeyEvent.KEYCODE_DEL, del);
		assertEquals("a", ic.getCurrentText());

		ic.setComposingText("x", 1);
		m_view.onKeyDown(KeyEvent.KEYCODE_DEL, del);
		assertEquals("ax", ic.getCurrentText());

		ic.setComposingText("", 1);
		m_view.onKeyDown(KeyEvent.KEYCODE_DEL, del);
		m_view.onKeyDown(KeyEvent.KEYCODE_DEL, del);
		assertEquals("", ic.getCurrentText());
		assertEquals(List.of("nativeSetInputDialogTextInDraft(ab)", "nativeSetInputDialogTextInDraft(a)",
				"nativeSetInputDialogTextInDraft(ax)", "nativeSetInputDialogTextInDraft(a)",
				"nativeSetInputDialogTextInDraft()"), ShadowDemoRenderer.calls("nativeSetInputDialogTextInDraft"));
	}

	@Test
	public void enterAndDoneCommitAndCloseTheKeyboardClearingTheText()
	{
		DemoGLSurfaceView.EditableInputConnection ic =
				(DemoGLSurfaceView.EditableInputConnection)m_view.onCreateInputConnection(new EditorInfo());
		MainActivity.ShowKeyboard();
		ic.commitText("crew", 1);
		m_view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Hiding the keyboard is posted to the main looper, so it has to be idled before the
		// keyboard reads as closed.
		idleMain();
		assertEquals(1, ShadowDemoRenderer.calls("nativeCommitInputDialogText").size());
		assertFalse(keyboardShown() || MainActivity.m_keyboardInputValid);
		assertEquals("", ic.getCurrentText());

		MainActivity.ShowKeyboard();
		ic.commitText("ship", 1);
		// Any action but Done is left to the edit text, so Next commits nothing.
		m_view.getEditText().onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(1, ShadowDemoRenderer.calls("nativeCommitInputDialogText").size());
		m_view.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleMain();
		assertEquals(2, ShadowDemoRenderer.calls("nativeCommitInputDialogText").size());
		assertFalse(keyboardShown() || MainActivity.m_keyboardInputValid);
		assertEquals("", ic.getCurrentText());
	}

	@Test
	public void closeKeyboardFromAnotherThreadHidesItAndBackGivesFocusToTheView() throws Exception
	{
		MainActivity.ShowKeyboard();
		// Called off the UI thread, closeKeyboard only posts the work, so the keyboard stays
		// visible until the main looper is idled.
		Thread engine = new Thread(new Runnable() { public void run() { m_view.closeKeyboard(); } });
		engine.start();
		engine.join();
		assertTrue(keyboardShown());
		idleMain();
		assertFalse(keyboardShown() || MainActivity.m_keyboardInputValid);

		ModeratoEditText editText = m_view.getEditText();
		// Back on the focused edit text is expected to hand focus back to the GL view.
		editText.requestFocus();
		assertFalse(m_view.hasFocus());
		editText.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m_view.hasFocus());
	}

	// ==========================================================================
	// Background download
	// ==========================================================================

	@Test
	public void backgroundDownloadTicksEverySecondUntilDestroyed()
	{
		// Two seconds cover the ticks at 1 s and 2 s, hence two updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ShadowDemoRenderer.calls("nativeUpdateBackgroundDownload").size());

		// Destroy removes the tick, so two more seconds add no update.
		m_controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ShadowDemoRenderer.calls("nativeUpdateBackgroundDownload").size());
	}
}
