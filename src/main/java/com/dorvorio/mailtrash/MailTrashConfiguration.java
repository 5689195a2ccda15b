package com.dorvorio.mailtrash;

public class MailTrashConfiguration {

	/**
	 * When false, onCreate starts Crashlytics.
	 */
	public static final boolean isDebug = false;
	
	/**
	 * Evaluates to 2000.
	 */
	public static final int netTimeout = 2 * 1000;
	
}
