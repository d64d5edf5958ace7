/*
 * Tells pictures apart by extension; getSuffixInfo returns null, not some other type, for anything
 * else.
 */
package constant;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileSuffix {

	private static final int TYPE_PICTURE = 1;

	private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

	public static SuffixInfo getSuffixInfo(String path) {
		// Takes the text after the last dot and lowercases it, so "x/A.PNG" gives "png"; with no
		// dot, the whole path is compared.
		String suffix = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return PICTURES.contains(suffix) ? new SuffixInfo(TYPE_PICTURE) : null;
	}

	public static boolean isPicture(int type) {
		return type == TYPE_PICTURE;
	}

	public static class SuffixInfo {

		public final int type;

		SuffixInfo(int type) {
			this.type = type;
		}
	}
}
