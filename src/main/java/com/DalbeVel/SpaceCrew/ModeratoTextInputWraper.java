package com.DalbeVel.SpaceCrew;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Listens to the edit text's editor actions: Done commits the input dialog's text and closes the
 * keyboard, as Enter does on the GL view.
 */
class ModeratoTextInputWraper implements TextView.OnEditorActionListener
{
	public ModeratoTextInputWraper(final DemoGLSurfaceView _view)
	{
		m_view = _view;
	}

	@Override
	public boolean onEditorAction(final TextView _textView, final int _actionId, final KeyEvent _event)
	{
		// Only Done commits; Next and the other actions return false and leave the text as it is.
		if (_actionId == EditorInfo.IME_ACTION_DONE)
		{
			// The commit comes before closeKeyboard, because closing clears the edit text.
			MainActivity.CommitInputDialogText();
			m_view.closeKeyboard();
			// Returning true consumes Done, so the editor's own handling of that action does not
			// run.
			return true;
		}
		// Other actions are left to the edit text.
		return false;
	}

	// ==========================================================================
	// Fields
	// ==========================================================================

	private final DemoGLSurfaceView m_view;
}
