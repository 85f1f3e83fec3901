package com.SollaNia.IQRecorder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
	/**
	 * Stays null until enableLogToFile runs. log only reads it after logWriter is set, which
	 * happens after this is assigned.
	 */
	private static SimpleDateFormat timeFormat;	// Time format
	private static PrintWriter logWriter;
	
	
	/**
	 * Turn on writing log to a file, instead of just printing
	 * to standard output
	 */
	public static void enableLogToFile() {
		// Get current date to identify file for session-based debug
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		String dateStr = sdf.format(new Date());
		
		timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		// One file per calendar day in the working directory, opened in append mode, so restarts
		// on the same day add to the same file.
		String logPath = "IQmediaPlayer " + dateStr + ".log";
		try {
			// Open a print writer at end of stream in file. Automatic flush turned on
			// to flush after every log write.
			logWriter = new PrintWriter(new FileWriter(logPath, true), true);
		} catch (IOException e) {
			// If opening fails, logWriter is not assigned, so output stays on standard output
			// only.
			e.printStackTrace();
		
		}	
	}
	
	/**
	 * Print the msg string to standard output and, if enabled, to the log file
	 * @param msg
	 */
	public static synchronized void log(String msg) {
		System.out.println("*******" + msg);
		if (logWriter != null) {
			logWriter.println(getCurrentTime() + msg);
		}
	}
	
	private static String getCurrentTime() {
		return timeFormat.format(new Date());
	}
}
