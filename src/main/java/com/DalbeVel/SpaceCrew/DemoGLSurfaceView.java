/*
 * Turns touch and soft-keyboard input on a GL surface into native calls, and keeps a text buffer
 * that is mirrored into an input dialog. Touch handling reads pointer data on the UI thread,
 * updates the static first and second touch state, and queues Runnables so that native touch,
 * pinch, pause and resume calls run on the GL rendering thread. A pinch starts when a second
 * pointer goes down. Each move then reports the change in distance between the two tracked
 * pointers, and lifting a pointer ends the pinch. Keyboard text flows through the nested input
 * connection, whose buffer is pushed to MainActivity after each change. Enter commits that text
 * and closes the keyboard through a Handler.
 */
package com.DalbeVel.SpaceCrew;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

class DemoGLSurfaceView extends GLSurfaceView
{

	// ==========================================================================
	// Constants
	// ==========================================================================

	public static int NONE = 0;
	/**
	 * Values of mode: DRAG after the first finger goes down, ZOOM while a second finger is down,
	 * and NONE after any finger lifts or the gesture is cancelled.
	 */
	public static int ZOOM = 1;
	public static int DRAG = 2;
	/**
	 * Pointer ids start at 0, so a reset touch matches no finger.
	 */
	public static int INVALID_POINTER_ID = -1;

	// ==========================================================================
	// Fields
	// ==========================================================================

	public static int mode = NONE;

	/**
	 * The second pinch finger. Its id is set inside a queued Runnable on the GL thread, but it is
	 * reset on the UI thread when a finger lifts.
	 */
	public static int secondTouchID    = INVALID_POINTER_ID;
	public static  float secondTouchX  = 0.0f;
	public static  float secondTouchY  = 0.0f;

	/**
	 * Position and id of the first finger. They are set on down, moved to the remaining finger
	 * when one lifts, and updated during pinch moves.
	 */
	public static  float firstTouchX   = 0.0f;
	public static  float firstTouchY   = 0.0f;
	public static  int firstTouchID    = INVALID_POINTER_ID;

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public DemoGLSurfaceView(final Context _context)
	{
		super(_context);
		// Focus in touch mode lets the view receive key events and offer an input connection to
		// the soft keyboard.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		// Static field, so constructing another view replaces the wrapper used by every instance.
		sTextInputWraper = new ModeratoTextInputWraper(this);
		mRenderer = new DemoRenderer();
		// setRenderer creates the GL thread, and every queueEvent call in this class relies on
		// that thread.
		this.setRenderer(mRenderer);
		// The Handler binds to the looper of the thread running the constructor, so a message sent
		// from any thread is handled on that thread.
		sHandler        = new Handler()
		{
			@Override
			public void handleMessage(final Message _msg)
			{
				switch (_msg.what)
				{
					case HANDLER_CLOSE_IME_KEYBOARD:
						Log.i("Moderato", "Hide Keyboard");		
						MainActivity.HideKeyboard();
						break;
					case HANDLER_OPEN_IME_KEYBOARD:
						// The open message is accepted but does nothing.
						break;
				}
			}
		};
	}

	public void hideKeyboard()
	{
		Log.i("Moderato", "Keyboard input invalid");
		InputMethodManager imm = (InputMethodManager)MainActivity.m_this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		// onPause reads this flag to decide whether the keyboard still needs hiding.
		MainActivity.m_keyboardInputValid = false;
		clearText();
	}

	// Posts to the UI handler so the keyboard is hidden on the main thread
	public void closeKeyboard()
	{
	    final Message message = new Message();
		message.what = HANDLER_CLOSE_IME_KEYBOARD;
		sHandler.sendMessage(message);
	}

	public void SetAssetManager(AssetManager _assetManager)
	{
		mRenderer.SetAssetManager(_assetManager);
	}

	public void SetSize(int _w, int _h)
	{
		mRenderer.SetSize(_w, _h);
	}

	/**
	 * The renderer runs the native download update under the same lock it uses for rendering.
	 */
	public void  UpdateBackgroundDownload()
	{
		mRenderer.UpdateBackgroundDownload();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{	
		// Pointer data is copied into arrays now because the queued Runnables read it later on the
		// GL thread. The MotionEvent itself is not meant to be used after onTouchEvent returns.
		final int pointerNumber = event.getPointerCount();
		final int[] ids = new int[pointerNumber];
		final float[] xs = new float[pointerNumber];
		final float[] ys = new float[pointerNumber];

		for (int i = 0; i < pointerNumber; ++i) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}


		int action = event.getAction();
		// Masking strips the pointer-index bits, so a down or up of any extra finger matches the
		// POINTER cases.
		int maskedAction = action & MotionEvent.ACTION_MASK;

		switch (maskedAction)
		{
			case MotionEvent.ACTION_DOWN:
			{
				mode = DRAG;
				final int idDown = event.getPointerId(0);
				final float xDown = xs[0];
				final float yDown = ys[0];

				firstTouchX = xDown;
				firstTouchY = yDown; 
				firstTouchID = idDown;

				// The first touch fields are set on the UI thread before this Runnable is queued,
				// so a later pinch measures from this finger.
				this.queueEvent(new Runnable() {
					public void run() {
						nativeTouchDown(idDown, xDown, yDown);
					}});
			}
			break;

			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// Shifting the raw action drops the low action byte and leaves the pointer index.
				// For example, a second finger down gives 0x0105, and shifting by 8 gives index 1.
				final int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int idPointerDown = event.getPointerId(indexPointerDown);
				final float xPointerDown = event.getX(indexPointerDown);
				final float yPointerDown = event.getY(indexPointerDown);

				// mode is set here on the UI thread, while the second-touch fields are written
				// later inside the Runnable.
				mode = ZOOM;
				this.queueEvent(new Runnable() {
					public void run() {

						secondTouchID = idPointerDown;
						secondTouchX = xPointerDown;
						secondTouchY = yPointerDown;

						// Sets the starting pinch distance. For example, a first finger at
						// (100,100) and a new finger at (400,500) give dx -300, dy -400 and a
						// distance of 500.
						final float x = DemoGLSurfaceView.firstTouchX - xPointerDown;
						final float y = DemoGLSurfaceView.firstTouchY - yPointerDown;
						final float dist = (float) Math.sqrt(x * x + y * y);
						mPinchingDistance = dist;

						nativeTouchDown(idPointerDown, xPointerDown, yPointerDown);
					}});
			}
			break;

			case MotionEvent.ACTION_MOVE:
				this.queueEvent(new Runnable() {
					public void run() {

						boolean isNeedPinch = false;

						// mode is read on the GL thread, so it reflects whatever the UI thread
						// last stored.
						if (mode == ZOOM)
						{
							for (int i = 0; i < pointerNumber; ++i) 
							{
								if (ids[i] == firstTouchID) 
								{
									DemoGLSurfaceView.firstTouchX = xs[i];
									DemoGLSurfaceView.firstTouchY = ys[i];
									isNeedPinch = true;
								}

								// The two checks are independent, so one event carrying both
								// tracked ids updates both positions.
								if (ids[i] == secondTouchID) 
								{
									DemoGLSurfaceView.secondTouchX = xs[i];
									DemoGLSurfaceView.secondTouchY = ys[i];
									isNeedPinch = true;
								}
							}

							if (isNeedPinch == true)
							{
								final float x = DemoGLSurfaceView.firstTouchX - DemoGLSurfaceView.secondTouchX;
								final float y = DemoGLSurfaceView.firstTouchY - DemoGLSurfaceView.secondTouchY;
								final float dist = (float) Math.sqrt(x * x + y * y);
								// The native side gets only the change since the last pinch event.
								// Going from 500 to 520 passes +20, and storing 520 makes the next
								// delta relative to it.
								nativePinch( DemoGLSurfaceView.firstTouchX, DemoGLSurfaceView.firstTouchY, dist - mPinchingDistance);
								mPinchingDistance = dist;

							}
						}

						// When not zooming, or when neither tracked id appears in the event, every
						// pointer is forwarded as a plain move.
						if (isNeedPinch == false)
						{
							for (int i = 0; i < pointerNumber; ++i) {
								nativeTouchMove(ids[i], xs[i], ys[i]);
							}
						}

					}});
				break;

			case MotionEvent.ACTION_POINTER_UP:

				{
					// Lifting any finger ends the pinch. Later moves are plain moves until another
					// finger goes down.
					secondTouchID   = INVALID_POINTER_ID;
					mode = NONE;

					final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					// A finger that stays down becomes the first touch, so a new finger pinches against it.
					final int indexStaying = (indexPointUp == 0) ? 1 : 0;
					// For example, lifting index 0 keeps index 1, and lifting index 2 of three
					// fingers keeps index 0.
					firstTouchID    = ids[indexStaying];
					firstTouchX     = xs[indexStaying];
					firstTouchY     = ys[indexStaying];
					final int idPointerUp = event.getPointerId(indexPointUp);
					final float xPointerUp = event.getX(indexPointUp);
					final float yPointerUp = event.getY(indexPointUp);

					this.queueEvent(new Runnable() {
						public void run() {
							nativeTouchUp(idPointerUp, xPointerUp, yPointerUp);
						}});
				}
				break;

			case MotionEvent.ACTION_UP:
			{
				// Clearing both ids keeps stale ids from matching pointers in the next gesture.
				firstTouchID    = INVALID_POINTER_ID;
				secondTouchID   = INVALID_POINTER_ID;
				mode = NONE;

				final int idUp = event.getPointerId(0);
				final float xUp = xs[0];
				final float yUp = ys[0];
				this.queueEvent(new Runnable() {
					public void run() {
						nativeTouchUp(idUp, xUp, yUp);
					}});
			}
			break;

			case MotionEvent.ACTION_CANCEL:
				// A cancel reports every pointer as lifted, so the native side drops all touches
				// of the gesture.
				firstTouchID    = INVALID_POINTER_ID;
				secondTouchID   = INVALID_POINTER_ID;
				mode = NONE;
				this.queueEvent(new Runnable() {
					public void run() {
						for (int i = 0; i < pointerNumber; ++i)
						{
							nativeTouchUp(ids[i], xs[i], ys[i]);
						}
					}});

				break;

		}

		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
    
	@Override
	public void onPause()
	{
		this.isPaused = true;
		// The keyboard is hidden only if it was marked as valid input.
		if (MainActivity.m_keyboardInputValid)
		{
			MainActivity.HideKeyboard();
		}
		this.queueEvent(new Runnable() {
			public void run() {
				MainActivity.ReleaseWakeLock();
				nativePause();
			}});
		super.onPause();
	}
    
	@Override
	public void onResume()
	{
		this.isPaused = false;
		// super.onResume runs before queueing, so the wake lock and the native resume are handled
		// by a running GL thread.
		super.onResume();
		this.queueEvent(new Runnable() {
			public void run() {
				MainActivity.AcquireWakeLock();
				nativeResume();
			}});
	}

	public ModeratoEditText getEditText() {
		return mEditText;
	}
    
	/**
	 * The buffer belongs to the connection. onCreateInputConnection creates one connection per
	 * view and reuses it.
	 */
	public class EditableInputConnection extends BaseInputConnection 
	{
		private final View mView;
		private SpannableStringBuilder mEditable;
		String mText = new String();
		public EditableInputConnection(View createView) 
		{
			// The true argument makes this a full editor, so the base class edits whatever
			// getEditable returns.
			super(createView, true);
			Log.i("Moderato", "EditableInputConnection created");
			mView = createView;
			mEditable = (SpannableStringBuilder)Editable.Factory.getInstance().newEditable("");
		}

		/**
		 * This override makes the base class's commitText and setComposingText write into
		 * mEditable.
		 */
		public Editable getEditable()
		{
			return mEditable;
		}

		public void clearText()
		{
			mEditable.clear();
		}

		@Override
		public boolean beginBatchEdit() 
		{
			return false;
		}

		@Override
		public boolean endBatchEdit() 
		{
			return false;
		}

		@Override
		public boolean commitCompletion(final CompletionInfo text) 
		{
			Log.i("Moderato", "commitCompletion " + text);
			return true;
		}

		@Override
		public boolean finishComposingText()
		{
			Log.i("Moderato", "Finish Composing Text");
			// Clearing composition state lets a following backspace delete from the buffer.
			compositionText   = "";
			inComposition     = false;
			return super.finishComposingText();
		}
    
		@Override
		public boolean commitText(final CharSequence text, final int newCursorPosition) 
		{        
			// The composition is reset before the base class commits the text into mEditable.
			compositionText   = "";
			inComposition     = false;
			final boolean ret = super.commitText(text, newCursorPosition);
			Log.i("Moderato", "Current String " + mEditable.toString());
			getExtractedText(new ExtractedTextRequest(), 0);
			MainActivity.SetInputDialogTextInDraft(mEditable.toString());
			return ret;
		}
    
		@Override
		public boolean sendKeyEvent(KeyEvent event) 
		{
			Log.i("Moderato", "sendKeyEvent: " + event.toString());

			final boolean ret = super.sendKeyEvent(event);

			// Digit keys are appended only on key up, so one press adds one character. Other keys
			// reach the base class only.
			if (mView != null)
			{
				switch (event.getKeyCode())
				{
					case KeyEvent.KEYCODE_1:
					case KeyEvent.KEYCODE_2:
					case KeyEvent.KEYCODE_3:
					case KeyEvent.KEYCODE_4:
					case KeyEvent.KEYCODE_5:
					case KeyEvent.KEYCODE_6:
					case KeyEvent.KEYCODE_7:
					case KeyEvent.KEYCODE_8:
					case KeyEvent.KEYCODE_9:
					case KeyEvent.KEYCODE_0:
						{
							final int action = event.getAction();
							if (KeyEvent.ACTION_UP == action)
							{
								// For the digit keycodes this gives the characters '0' to '9'.
								final char pressedKey = (char)event.getUnicodeChar();
								mEditable.append(pressedKey);
								MainActivity.SetInputDialogTextInDraft(mEditable.toString());
							}
						}
					break;
				}
			}
			return ret;
		}
    
		@Override
		public boolean setComposingText(final CharSequence text, final int newCursorPosition) 
		{
			compositionText = text;
			// Non-empty composing text means a composition is active, and the view's backspace
			// then deletes nothing.
			if(text.length() > 0)
			{
				inComposition = true;
			} 
			else 
			{
				inComposition = false;
			}        
    
			final boolean ret = super.setComposingText(text, newCursorPosition);
			Log.i("Moderato", "Current Composing String " + mEditable.toString());
			MainActivity.SetInputDialogTextInDraft(mEditable.toString());
			return ret;
		}

		@Override
		public ExtractedText getExtractedText(final ExtractedTextRequest request, final int flags)
		{
			// Reports the whole buffer as a single line, with the selection taken from the
			// buffer's spans.
			final ExtractedText et = new ExtractedText();
			et.text = mEditable.toString();
			et.partialEndOffset = mEditable.length();
			et.selectionStart = Selection.getSelectionStart(mEditable);
			et.selectionEnd = Selection.getSelectionEnd(mEditable);
			et.flags = ExtractedText.FLAG_SINGLE_LINE;
    
			return et;
		}
	  
		public void handleBackspace()
		{
			// For example, "abc" has length 3, so the range [2,3) is deleted and "ab" remains. An
			// empty buffer is left unchanged.
			final int stringLength = mEditable.length();
			Log.i("Moderato", "mEditable length " + stringLength);
			if (stringLength > 0)
			{
				final int start = stringLength - 1;
				mEditable.delete(start, stringLength);
				MainActivity.SetInputDialogTextInDraft(mEditable.toString());
			}
		}

		public String getCurrentText()
		{
		    return mEditable.toString();
		}
	}

	private void handleBackspace()
	{
		final int length = compositionText.length();
		Log.i("Moderato", "compositionText legnth " + length);

		// Deletes from the buffer only when no composition is active. While composing, nothing is
		// deleted here.
		if (length == 0 && !inComposition) 
		{
			Log.i("Moderato", "compositionText inComposition false");
			// The connection stays null until an input method has asked for one.
			if (mInputConnection != null)
			{
				mInputConnection.handleBackspace();
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		Log.i("Moderato", "keydown " + keyCode );
		// The result of super is ignored, and the method always reports the key as unhandled.
		super.onKeyDown(keyCode, event);
		// Enter on key down commits the dialog text, then hides the keyboard through the Handler
		// message.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		{
			MainActivity.CommitInputDialogText();
			this.closeKeyboard();
		}
		else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL))
		{
			Log.i("Moderato", "Delete character");
			this.handleBackspace();
		}
		return false;
	}
    
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) 
	{
		Log.i("Moderato", "Open Input Connection");
		// Asks for a plain text keyboard with a Done action.
		outAttrs.actionLabel = null;
		outAttrs.label = "InputConnection";
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		// The connection is created once and kept, so its buffer survives reopening the keyboard
		// until clearText or hideKeyboard empties it.
		if (mInputConnection == null) 
		{
			mInputConnection = new EditableInputConnection(this);
		}
		return mInputConnection;
	}

	public void clearText()
	{
		if (mInputConnection != null)
		{
			mInputConnection.clearText();
		}
	}

	public void setEditText(final ModeratoEditText _p_text) 
	{
		mEditText = _p_text;
		// The listener and the back-reference are set only when both the edit text and the static
		// wrapper exist.
		if ((mEditText != null) && (sTextInputWraper != null)) 
		{
			mEditText.setOnEditorActionListener(DemoGLSurfaceView.sTextInputWraper);
			mEditText.setSurfaceView(this);
			this.requestFocus();
		}
	}
    
	public void insertText(final String pText) 
	{
		this.queueEvent(new Runnable() { public void run() { } });
	}
    
	public void deleteBackward() 
	{
		this.queueEvent(new Runnable() { public void run() { } });
	}

	// ==========================================================================
	// Native Methods
	// ==========================================================================

	private static native void nativeTouchDown(final int _id, final float _x, final float _y);

	/**
	 * Each native method here is called only from a Runnable passed to queueEvent, so it runs on
	 * the GL thread.
	 */
	private static native void nativeTouchMove(final int _id, final float _x, final float _y);

	private static native void nativeTouchUp(final int _id, final float _x, final float _y);

	/**
	 * The delta is the change in finger distance since the last pinch event. It is positive when
	 * the fingers spread apart.
	 */
	private static native void nativePinch(final float _x, final float _y, final float _delta_distance);

	private static native void nativePause();

	private static native void nativeResume();
    
	// ==========================================================================
	// Fields
	// ==========================================================================

	DemoRenderer mRenderer;
	/**
	 * The input connection writes these composition fields, and the view's handleBackspace reads
	 * them.
	 */
	private CharSequence compositionText = "";
	private boolean inComposition = false;
	private EditableInputConnection mInputConnection;
	private boolean isPaused = false;

	public ModeratoEditText      mEditText = null;

	private static ModeratoTextInputWraper    sTextInputWraper = null;
	private static Handler    sHandler = null;

	private static final int HANDLER_CLOSE_IME_KEYBOARD = 1;
	private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
	/**
	 * Last distance between the pinch fingers. It is written only inside queued Runnables.
	 */
	public float mPinchingDistance = 0;
}
