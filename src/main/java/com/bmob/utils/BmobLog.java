/*
 * Logs at info level under the tag btp, optionally prefixed with a class's simple name.
 */
package com.bmob.utils;

import android.util.Log;

public class BmobLog {

	public static void i(String msg) {
		Log.i("btp", msg);
	}

	public static void i(Class<?> cls, String msg) {
		Log.i("btp", cls.getSimpleName() + ": " + msg);
	}
}
