/*
 * Error codes 1000 to 1009 passed to BaseListener.onError; getValue gives the number and the
 * static getMessage gives the text, and checkConnection pairs the two for the network case.
 */
package constant;

public enum ErrorCode {

	SDK_ERROR_NETWORK(1000, "no connection"),
	SDK_ERROR_FILE_NOT_EXIST(1001, " does not exist"),
	SDK_ERROR_FILE_UPLOADED(1002, " is uploaded"),
	SDK_ERROR_FILE_SIZE_LIMIT(1003, " is too large"),
	SDK_ERROR_FILE_DOWNLOADED(1004, " is downloaded"),
	SDK_ERROR_THUMBNAIL_FILE_NAME_NULL(1005, "no file name"),
	SDK_ERROR_THUMBNAIL_MODEL_ID_0(1006, "mode id is not 1 to 6"),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL(1007, "no scale mode"),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST(1008, "no such scale mode"),
	SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT(1009, "not a picture");

	private final int value;

	private final String message;

	ErrorCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	public static String getMessage(ErrorCode code) {
		return code.message;
	}
}
