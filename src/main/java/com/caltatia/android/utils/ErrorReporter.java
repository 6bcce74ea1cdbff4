package com.caltatia.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Default uncaught-exception handler: writes the stack trace to a file in the app's files folder,
 * then hands the exception on to the handler it replaced.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * The single instance is what Init compares against, so calling Init again never installs a
	 * second handler.
	 */
	private static final ErrorReporter instance = new ErrorReporter();

	private Thread.UncaughtExceptionHandler previousHandler;
	private File filesDir;

	public static ErrorReporter getInstance() {
		return instance;
	}

	/**
	 * Call this before any crash can happen: until filesDir is set, a report would be written
	 * relative to the working folder.
	 */
	public void Init(Context context) {
		filesDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second call would store this handler as its own predecessor, and
		// every crash would recurse into it.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The millisecond timestamp in the name keeps a new report from overwriting an older
			// one.
			PrintStream out = new PrintStream(new FileOutputStream(new File(filesDir, "stack-" + System.currentTimeMillis() + ".stacktrace")));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passing the exception on lets the platform's own crash handling still run after the
		// report is written.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
