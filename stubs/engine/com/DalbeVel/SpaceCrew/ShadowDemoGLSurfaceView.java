/*
 * Stand-in for the native engine, which is not rebuilt here: the GL view's native methods, logged
 * through ShadowDemoRenderer.log under the tag "Engine".
 */
package com.DalbeVel.SpaceCrew;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(DemoGLSurfaceView.class)
public class ShadowDemoGLSurfaceView extends ShadowGLSurfaceView
{
	@Implementation
	protected static void nativeTouchDown(final int _id, final float _x, final float _y)
	{
		ShadowDemoRenderer.log("nativeTouchDown", _id, _x, _y);
	}

	@Implementation
	protected static void nativeTouchMove(final int _id, final float _x, final float _y)
	{
		ShadowDemoRenderer.log("nativeTouchMove", _id, _x, _y);
	}

	@Implementation
	protected static void nativeTouchUp(final int _id, final float _x, final float _y)
	{
		ShadowDemoRenderer.log("nativeTouchUp", _id, _x, _y);
	}

	@Implementation
	protected static void nativePinch(final float _x, final float _y, final float _delta_distance)
	{
		ShadowDemoRenderer.log("nativePinch", _x, _y, _delta_distance);
	}

	@Implementation
	protected static void nativePause()
	{
		ShadowDemoRenderer.log("nativePause");
	}

	@Implementation
	protected static void nativeResume()
	{
		ShadowDemoRenderer.log("nativeResume");
	}
}
