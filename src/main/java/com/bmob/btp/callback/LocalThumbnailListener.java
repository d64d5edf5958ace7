/*
 * Callback for a locally scaled picture, receiving the cached thumbnail's path.
 */
package com.bmob.btp.callback;

public interface LocalThumbnailListener extends BaseListener {

	void onSuccess(String thumbnailPath);
}
