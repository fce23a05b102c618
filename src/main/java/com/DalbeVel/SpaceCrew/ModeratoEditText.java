/*
 * An EditText that, when the back key is pressed, gives input focus back to a DemoGLSurfaceView
 * set through setSurfaceView.
 */
package com.DalbeVel.SpaceCrew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

class ModeratoEditText extends EditText {
    private DemoGLSurfaceView mSurfaceView;

    public ModeratoEditText(final Context pContext) {
        super(pContext);
    }

    public ModeratoEditText(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public ModeratoEditText(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSurfaceView(DemoGLSurfaceView surfaceview) {
        mSurfaceView = surfaceview;
    }

    /**
     * The superclass handles the key first. A back press then moves focus to the surface view and
     * is consumed by returning true. setSurfaceView must be called before any back key arrives,
     * since mSurfaceView is used without a null check.
     */
    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        final boolean ret = super.onKeyDown(pKeyCode, pKeyEvent);
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            mSurfaceView.requestFocus();
            return true;
        }

        return ret;
    }
}
