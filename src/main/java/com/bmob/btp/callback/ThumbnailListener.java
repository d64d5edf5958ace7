/*
 * Callback for a server thumbnail, receiving its name and URL.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {

	void onSuccess(String thumbnailName, String thumbnailUrl);
}
