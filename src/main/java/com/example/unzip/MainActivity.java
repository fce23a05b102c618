/*
 * Launcher that unpacks the bundled data.zip asset onto external storage once, then starts the
 * activity named by classname. A private preference flag records a finished unzip, so later
 * launches jump straight to the target activity.
 */
package com.example.unzip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//关键是这里更改路径
		StartToUnzip("com.DalbeVel.SpaceCrew.MainActivity",
				"/Android/data/com.DalbeVel.SpaceCrew");//解压到sd卡上的目标目录
	}

	public void StartToUnzip(final String classname, final String targetDirectory) {
		// The target directory is appended to the storage root as is, so it must begin with a
		// slash.
		final String OUTPUT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ targetDirectory;
		
		final SharedPreferences sp = getSharedPreferences("sp_demo",
				Context.MODE_PRIVATE);
		final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		if (sp.getBoolean("isUnzip", false)) {
			Log.e("已经解压", "isUnzip");
			Intent intent = new Intent();
			intent.setClassName(MainActivity.this, classname);
			startActivity(intent);
			finish();
		} else {
			dialog.setTitle("提示");
			dialog.setMessage("正在解压文件，请稍后！");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// Unzipping runs off the main thread while the non-cancelable dialog blocks input.
			new Thread() {
				public void run() {
					try {
						UnzipAssets.unZip(MainActivity.this, "data.zip",
								OUTPUT_DIRECTORY, false);
						SharedPreferences.Editor et = sp.edit();
						et.putBoolean("isUnzip", true);
						et.commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 取消ProgressDialog
					dialog.cancel();
					Log.e("MainActivity", "当前线程" + Thread.currentThread().getName());

					Intent intent = new Intent();
					intent.setClassName(MainActivity.this, classname);
					startActivity(intent);
					finish();
				};
			}.start();
		}
	}
}
