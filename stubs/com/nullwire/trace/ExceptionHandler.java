/*
 * Stand-in for the crash-report library's ExceptionHandler, which no package registry serves.
 * It installs an uncaught-exception handler that writes the stack trace to a file in the app's
 * files folder and then hands on to the handler that was there before. It never contacts the
 * crash-report server: that server can't be had.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;
	private final File folder;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous, File folder) {
		this.previous = previous;
		this.folder = folder;
	}

	/**
	 * Installs the handler once per process; the url is where the real library would send the
	 * traces.
	 */
	public static boolean register(Context context, String url) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ExceptionHandler) {
			return false;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, context.getFilesDir()));
		return true;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		File trace = new File(folder, System.currentTimeMillis() + ".stacktrace");
		try (PrintWriter writer = new PrintWriter(new FileWriter(trace))) {
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			Log.e("ExceptionHandler", "Could not write " + trace, e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
