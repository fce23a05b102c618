/*
 * Runs native rendering from the GLSurfaceView callbacks. A size set before the surface exists
 * goes to native init along with the APK path. Later surface changes resize the native side and
 * refit the screen. Each frame renders under a lock that is shared with the background download
 * update, so those two native calls never overlap. Once ms_isAlive is false, the next frame calls
 * native shutdown once, and no further frames render.
 */
package com.DalbeVel.SpaceCrew;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer
{
	public void SetAssetManager(AssetManager _assetManager)
	{
		m_assetManager = _assetManager;
	}

	public void SetSize(int _w, int _h)
	{
		m_w = _w;
		m_h = _h;
		Log.i("Moderato", "DemoRenderer SetSize w= " + m_w + ", h= " + m_h);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The width and height stay 0 if SetSize was never called.
		Log.i("Moderato", "nativeInit m_w= " + m_w + ", m_h= " +  m_h);
		nativeInit(m_w, m_h, MainActivity.m_apkPath);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		m_w = w;
		m_h = h;
		nativeResize(m_w, m_h);
		
		// FitScreen is skipped until the activity instance is set.
		if (MainActivity.m_this != null)
		{
		     MainActivity.FitScreen();
		}
	}

	public void  UpdateBackgroundDownload()
	{
		synchronized (m_mainLoopSyncObject)
		{
			nativeUpdateBackgroundDownload();
		}
	}

	public void onDrawFrame(GL10 gl)
	{
		if (!ms_isAlive)
		{
			// The destroyed flag makes nativeDone run only on the first frame after the alive flag
			// is cleared.
			if (!ms_isDestroied)
			{
				ms_isDestroied = true;
				nativeDone();
			}
		}
		else
		{
			synchronized (m_mainLoopSyncObject)
			{
				nativeRender();
			}
		}
	}

	// ==========================================================================
	// Native Methods
	// ==========================================================================

	private static native void nativeInit(int w, int h, String path);

	private static native void nativeResize(int w, int h);

	private static native void nativeRender();

	private static native void nativeDone();

	private static native void nativeUpdateBackgroundDownload();


	// ==========================================================================
	// Fields
	// ==========================================================================

	AssetManager m_assetManager;
	int m_w;
	int m_h;

	public static boolean ms_isAlive = true;
	public static boolean ms_isDestroied = false;

	private final Object m_mainLoopSyncObject = new Object();

}
