/*
 * Static pass-through to java.sql.DriverManager's process-wide log writer, which may be null.
 */
package com.tortetec.nvtkit;

import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * Log of ChainedException, shared with java.sql: it writes to DriverManager's log writer, so
 * nothing is logged until someone sets one with DriverManager.setLogWriter.
 */
public class ErrorLog {

	public static PrintWriter getLogWriter() {
		return DriverManager.getLogWriter();
	}

	public static void log(String message) {
		DriverManager.println(message);
	}
}
