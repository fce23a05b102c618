package com.DalbeVel.SpaceCrew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program in its host, Robolectric, as a user's tap on the launcher icon would, and prints
 * the log: the launcher's extraction, the game activity's start and the engine stand-in's calls.
 * Run it with: mvn -B test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		// Sends Robolectric's log to standard output, so the run prints it.
		ShadowLog.stream = System.out;

		Activity launcher = Robolectric.buildActivity(com.example.unzip.MainActivity.class).setup().get();
		// The launcher's extraction thread opens the game when it is done.
		for (int i = 0; i < 200 && !launcher.isFinishing(); ++i)
		{
			Thread.sleep(50);
		}
		File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.DalbeVel.SpaceCrew");
		System.out.println("Launcher installed " + Arrays.toString(data.list()) + " in " + data);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Launcher opens " + next.getComponent().getClassName());

		// The game starts from the launcher's own intent, as it would on a device.
		MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		// The GL thread's part: no surface comes under Robolectric.
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		DemoRenderer renderer = game.m_glView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		// The surface gets the display's size, so nativeResize matches the size given to
		// nativeInit.
		renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		for (int frame = 0; frame < 3; ++frame)
		{
			renderer.onDrawFrame(null);
		}
		// Runs the posts the frames made to the main thread, such as the full-screen request.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
