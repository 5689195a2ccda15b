/*
 * Static helpers that share no state except one Random: a platform test, a network test, an
 * in-place shuffle, a same-day test, a string join, a local address lookup and the http user
 * agent. Each method stands alone, so they can be called in any order.
 */
package com.dorvorio.mailtrash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

/**
 * Small helpers shared by the activity, the fragments, the adapters and the providers.
 */
public class MailTrashUtils {

	private static final Random random = new Random();

	/**
	 * Test if the app runs on a BlackBerry, whose Android runtime reports QNX as its system
	 * @return true on a BlackBerry
	 */
	public static Boolean isBB(){
		// Comparing from the literal means a null os.name or manufacturer gives false instead of
		// throwing, and either match alone is enough.
		return "qnx".equalsIgnoreCase(System.getProperty("os.name")) || "blackberry".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	/**
	 * Test if a network connection is up
	 * @param context
	 * @return true when the active network is connected
	 */
	public static Boolean isOnline(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both leave netInfo null, which ends as false.
		NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * Shuffle an array in place (Fisher-Yates)
	 * @param array
	 */
	public static void shuffleArray(String[] array){
		// Walks down from the end: in a five-item array, i = 4 swaps with any j in 0..4, then i =
		// 3 with 0..3, and so on; i stops at 1 because slot 0 could only swap with itself. An
		// empty or one-item array is left unchanged.
		for (int i = array.length - 1; i > 0; i--){
			int j = random.nextInt(i + 1);
			String tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
		}
	}
	
	/**
	 * Test if a date falls on the current day
	 * @param date
	 * @return true for a date of today
	 */
	public static Boolean isDateToday(Date date){
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Year and day-of-year must both match, so the same day number in another year is false;
		// both calendars use the default time zone.
		return today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Join the items of an array with a separator
	 * @param array
	 * @param separator
	 * @return the joined items, "" for a null array
	 */
	public static String arrayToString(String[] array, String separator){
		StringBuilder sb = new StringBuilder();
		if (array != null){
			for (int i = 0; i < array.length; i++){
				// The separator goes before every item but the first, so a one-item array gets
				// none.
				if (i > 0) sb.append(separator);
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Get the device's first IPv4 address that is not a loopback one
	 * @return the address, or "" when there is none
	 */
	public static String getIPaddress(){
		try {
			// The first IPv4, non-loopback address in interface order wins; any exception from the
			// lookup ends in "".
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())){
				for (InetAddress addr : Collections.list(intf.getInetAddresses())){
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address){
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Get the user agent the system gives to http requests
	 * @return the user agent
	 */
	public static String getUserAgent(){
		return System.getProperty("http.agent", "Android " + Build.VERSION.RELEASE);
	}
}
