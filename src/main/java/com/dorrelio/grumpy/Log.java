/*
 * Static front for the game's logging at the debug, verbose and error levels. Each call checks
 * s_logger at that moment, so setLogger can redirect output at any time, and setting it back to
 * null returns it to android.util.Log.
 */
package com.dorrelio.grumpy;

/**
 * The game's log. Output goes to the Logger that was set, else to android.util.Log.
 */
public class Log
{
	/**
	 * Null until setLogger is called; read on every log call.
	 */
	private static Logger s_logger;

	public static void setLogger(Logger logger)
	{
		s_logger = logger;
	}

	public static void d(String tag, String message)
	{
		if ( s_logger != null ) s_logger.d(tag, message); else android.util.Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable t)
	{
		if ( s_logger != null ) s_logger.d(tag, message, t); else android.util.Log.d(tag, message, t);
	}

	public static void v(String tag, String message)
	{
		if ( s_logger != null ) s_logger.v(tag, message); else android.util.Log.v(tag, message);
	}

	public static void v(String tag, String message, Throwable t)
	{
		if ( s_logger != null ) s_logger.v(tag, message, t); else android.util.Log.v(tag, message, t);
	}

	public static void e(String tag, String message)
	{
		if ( s_logger != null ) s_logger.e(tag, message); else android.util.Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable t)
	{
		if ( s_logger != null ) s_logger.e(tag, message, t); else android.util.Log.e(tag, message, t);
	}
}
