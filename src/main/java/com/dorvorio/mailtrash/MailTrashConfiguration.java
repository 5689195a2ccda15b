package com.dorvorio.mailtrash;

public class MailTrashConfiguration {

	/**
	 * When false, onCreate starts Crashlytics.
	 */
	public static final boolean isDebug = false;
	
	/**
	 * Connect and read timeout of the providers' requests, in milliseconds.
	 */
	public static final int netTimeout = 2 * 1000;
	
}
