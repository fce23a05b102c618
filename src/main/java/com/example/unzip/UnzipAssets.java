package com.example.unzip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssets {

	/**
	 * Writes each entry of the zip asset under outputDirectory; an existing file is written again
	 * only when isReWrite is true. A missing asset or one that is not a zip throws IOException.
	 */
	public static void unZip(Context context, String assetName,
			String outputDirectory, boolean isReWrite) throws IOException {
		File outDir = new File(outputDirectory);
		// The directory is created even if the archive turns out to be empty.
		outDir.mkdirs();
		ZipInputStream zipInputStream = new ZipInputStream(context.getAssets().open(assetName));
		try {
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// ZipInputStream returns null when no entry header is found, which happens for an
			// empty stream and for a stream that is not a zip.
			if (zipEntry == null) {
				throw new IOException(assetName + " is not a zip archive");
			}
			// The buffer is reused for every entry.
			byte[] buffer = new byte[4096];
			for (; zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
				File file = new File(outDir, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else if (isReWrite || !file.exists()) {
					// Archives can list files without separate directory entries, so each file
					// creates its own parents.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						int count;
						// read stops at the end of the current entry, so each file gets only its
						// own bytes.
						while ((count = zipInputStream.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			// Closing the zip stream also closes the asset stream it wraps, even when an exception
			// is thrown.
			zipInputStream.close();
		}
	}
}
