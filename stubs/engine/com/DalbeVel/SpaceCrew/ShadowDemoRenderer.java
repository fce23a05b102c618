/*
 * Stand-in for the native engine, which is not rebuilt here: Robolectric shadows take the place of
 * the native methods and log each call with its arguments under the tag "Engine", so a run or a
 * test can read what the engine received.
 */
package com.DalbeVel.SpaceCrew;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@Implements(DemoRenderer.class)
public class ShadowDemoRenderer
{
	public static final String TAG = "Engine";

	/** Logs "name(arg, arg, ...)" under TAG. */
	static void log(String _name, Object... _args)
	{
		StringBuilder line = new StringBuilder(_name).append('(');
		for (int i = 0; i < _args.length; ++i)
		{
			line.append(i == 0 ? "" : ", ").append(_args[i]);
		}
		Log.i(TAG, line.append(')').toString());
	}

	/** The calls the engine has received so far whose names start with one of the prefixes, oldest first. */
	public static List<String> calls(String... _prefixes)
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG))
		{
			for (String prefix : _prefixes)
			{
				if (item.msg.startsWith(prefix))
				{
					calls.add(item.msg);
				}
			}
		}
		return calls;
	}

	@Implementation
	protected static void nativeInit(int w, int h, String path)
	{
		log("nativeInit", w, h, path);
	}

	@Implementation
	protected static void nativeResize(int w, int h)
	{
		log("nativeResize", w, h);
	}

	@Implementation
	protected static void nativeRender()
	{
		log("nativeRender");
	}

	@Implementation
	protected static void nativeDone()
	{
		log("nativeDone");
	}

	@Implementation
	protected static void nativeUpdateBackgroundDownload()
	{
		log("nativeUpdateBackgroundDownload");
	}
}
