/*
 * Reads and writes strings and longs in the private preferences file btp, committing each write
 * synchronously, and computes HMAC-SHA1 signatures.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bmob.utils.Constants;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SpUtil {

	private final Context context;

	public SpUtil(Context context) {
		this.context = context;
	}

	// looked up each time, so every SpUtil sees the same values
	private SharedPreferences sp() {
		return context.getSharedPreferences("btp", Context.MODE_PRIVATE);
	}

	public String getValue(String key, String defValue) {
		return sp().getString(key, defValue);
	}

	public void setValue(String key, String value) {
		sp().edit().putString(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return sp().getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		sp().edit().putLong(key, value).commit();
	}

	/**
	 * Both strings are encoded as UTF-8 and the raw 20-byte MAC is returned; the signURL test
	 * expects its URL token to be this MAC in Base64, with + and / replaced by - and _.
	 */
	public static byte[] sign(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(Constants.CHARSET), "HmacSHA1"));
		return mac.doFinal(data.getBytes(Constants.CHARSET));
	}
}
