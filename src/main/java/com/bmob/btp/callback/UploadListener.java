/*
 * Single-upload callback that reports whole-percent progress, then the server's file name and URL.
 */
package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {

	void onSuccess(String fileName, String url);

	void onProgress(int progress);
}
