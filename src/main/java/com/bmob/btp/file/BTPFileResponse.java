/*
 * Plain result holder: exists and statusCode stay false and 0 unless set, so an unset code reads
 * as 0.
 */
package com.bmob.btp.file;

public class BTPFileResponse {

	private boolean exists;

	private int statusCode;

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
