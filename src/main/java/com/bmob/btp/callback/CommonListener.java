/*
 * Callback with no result, which checkConnection calls on its background thread.
 */
package com.bmob.btp.callback;

public interface CommonListener extends BaseListener {

	void onSuccess();
}
