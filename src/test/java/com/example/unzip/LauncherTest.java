/*
 * Tests, under Robolectric, a launcher activity that unpacks the bundled data.zip asset into the
 * game's folder on external storage and then starts the game's activity; they also call
 * UnzipAssets.unZip directly. launch() starts the launcher, waits for it to finish, and returns
 * the intent it sent. The "isUnzip" flag in the "sp_demo" preferences shows whether extraction has
 * run. Expected bytes are read from the same asset, so the tests do not depend on its content.
 */
package com.example.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final File m_dataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.DalbeVel.SpaceCrew");
	private final File m_image = new File(m_dataDir, "images/placeholder.png");

	/** Starts the launcher and returns the activity it opens, once its extraction thread is done. */
	private Intent launch() throws InterruptedException
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls at most 200 times 50 ms, about ten seconds. If the launcher has not finished by
		// then, no activity may have started, and the caller then fails at getComponent.
		for (int i = 0; i < 200 && !launcher.isFinishing(); ++i)
		{
			Thread.sleep(50);
		}
		return shadowOf(launcher).getNextStartedActivity();
	}

	private boolean isUnzip()
	{
		return m_app.getSharedPreferences("sp_demo", Context.MODE_PRIVATE).getBoolean("isUnzip", false);
	}

	private byte[] bundledImage() throws Exception
	{
		ZipInputStream zip = new ZipInputStream(m_app.getAssets().open("data.zip"));
		// getNextEntry returns null after the last entry, so an archive without this entry ends in
		// a NullPointerException here.
		while (!zip.getNextEntry().getName().equals("images/placeholder.png"))
		{
		}
		// readAllBytes stops at the end of the current entry, so it returns only the image's
		// bytes.
		byte[] image = zip.readAllBytes();
		zip.close();
		return image;
	}

	@Test
	public void firstLaunchInstallsTheDataThenOpensTheGame() throws Exception
	{
		Intent next = launch();

		// The launcher is com.example.unzip.MainActivity, and it must hand over to the game's own
		// MainActivity in the other package.
		assertEquals("com.DalbeVel.SpaceCrew.MainActivity", next.getComponent().getClassName());
		assertArrayEquals(bundledImage(), Files.readAllBytes(m_image.toPath()));
		assertTrue(isUnzip());
	}

	@Test
	public void laterLaunchOpensTheGameWithoutExtracting() throws Exception
	{
		// commit() writes synchronously, so the flag is already stored before the launcher reads
		// it.
		m_app.getSharedPreferences("sp_demo", Context.MODE_PRIVATE).edit().putBoolean("isUnzip", true).commit();

		Intent next = launch();

		assertEquals("com.DalbeVel.SpaceCrew.MainActivity", next.getComponent().getClassName());
		// The game's folder does not exist, which shows that extraction was skipped.
		assertFalse(m_dataDir.exists());
	}

	@Test
	public void existingFilesAreReplacedOnlyWhenRewriteIsAsked() throws Exception
	{
		m_image.getParentFile().mkdirs();
		// One byte that differs from the bundled image, so it is clear whether the file was
		// overwritten.
		Files.write(m_image.toPath(), new byte[] { 1 });

		// When rewrite is false, an existing file is kept.
		UnzipAssets.unZip(m_app, "data.zip", m_dataDir.getPath(), false);
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(m_image.toPath()));

		UnzipAssets.unZip(m_app, "data.zip", m_dataDir.getPath(), true);
		assertArrayEquals(bundledImage(), Files.readAllBytes(m_image.toPath()));
	}

	@Test
	public void missingAssetThrows()
	{
		// Opening an asset that does not exist makes unZip throw IOException.
		assertThrows(java.io.IOException.class, () -> UnzipAssets.unZip(m_app, "missing.zip", m_dataDir.getPath(), false));
	}
}
