/*
 * Download callback that receives the local path of the saved file.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {

	void onSuccess(String fullPath);
}
