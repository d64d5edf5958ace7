/*
 * Reports whether a path names a regular file; a null, missing or directory path gets the
 * file-not-exist code instead.
 */
package check;

import com.bmob.btp.file.BTPFileResponse;

import java.io.File;

import constant.ErrorCode;

public class FileChecker {

	public static BTPFileResponse checkFile(String path) {
		BTPFileResponse response = new BTPFileResponse();
		if (path != null && new File(path).isFile()) {
			response.setExists(true);
		} else {
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue());
		}
		return response;
	}
}
