/*
 * Error callback that every listener shares; the post helpers deliver it on the main thread.
 */
package com.bmob.btp.callback;

public interface BaseListener {

	void onError(int statuscode, String errormsg);
}
