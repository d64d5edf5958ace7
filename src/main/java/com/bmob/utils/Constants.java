/*
 * Server address, read once from the system properties btp.host and btp.port, falling back to
 * localhost:7890.
 */
package com.bmob.utils;

public class Constants {

	public static final String CHARSET = "UTF-8";

	public static final String HOST = System.getProperty("btp.host", "localhost");

	public static final int PORT = Integer.getInteger("btp.port", 7890);
}
