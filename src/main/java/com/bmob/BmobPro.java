/*
 * Singleton that keeps the first Context it gets and maps names to files in the app cache's
 * thumbnail and download folders, creating the folder on each call.
 */
package com.bmob;

import android.content.Context;

import java.io.File;

public class BmobPro {

	private static BmobPro instance;

	private final Context context;

	private BmobPro(Context context) {
		this.context = context;
	}

	public static synchronized BmobPro getInstance(Context context) {
		if (instance == null) {
			instance = new BmobPro(context);
		}
		return instance;
	}

	public File getThumbnail(String name) {
		return file("thumbnail", name);
	}

	public File getDownload(String name) {
		return file("download", name);
	}

	private File file(String folder, String name) {
		File dir = new File(context.getCacheDir(), folder);
		dir.mkdirs();
		return new File(dir, name);
	}
}
