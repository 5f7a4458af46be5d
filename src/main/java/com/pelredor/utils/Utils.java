/*
 * Formats a millisecond duration as minutes and zero-padded seconds, for example 65000 ms gives
 * 1:05.
 */
package com.pelredor.utils;

public class Utils {
	public static String msToMMSS(long ms)
	{
		//convert to seconds:
		long seconds = ms/1000L; 
		int mins  = seconds >= 60 ? (int) Math.floor(seconds/60L) : 0;
		int secs  = (int) (seconds % 60L);
		return secs < 10? mins+":0"+secs : mins+":"+secs;
	}
}
