/*
 * Batch upload callback that reports names and URLs so far, plus per-file and overall percent.
 */
package com.bmob.btp.callback;

public interface UploadBatchListener extends BaseListener {

	void onSuccess(boolean isFinish, String[] fileNames, String[] urls);

	void onProgress(int curIndex, int curPercent, int total, int totalPercent);
}
