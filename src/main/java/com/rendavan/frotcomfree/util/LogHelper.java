/*
 * Wraps Android's Log with a tag for each instance and a level threshold read from Configuration.
 * It also copies each line to an alternative log output obtained from Device. Each level method
 * returns 0 without logging when LOG_LEVEL is above its rank (verbose 0 up to wtf 5). Otherwise it
 * writes the file line first and then the logcat line.
 */
package com.rendavan.frotcomfree.util;

import android.content.ContextWrapper;
import android.util.Log;

import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogHelper
	{
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private String tag = "";

	public LogHelper(ContextWrapper o)
		{
		// Uses the runtime class of the wrapper as the tag.
		this.tag = o.getClass().getName();
		}

	public LogHelper(Class<?> cls)
		{
		this.tag = cls.getName();
		}

	public LogHelper(String tag)
		{
		this.tag = tag;
		}

	private void updateLogFile(String level, String msg, Object... args)
		{
		// File copying is off when no log file name is configured or when Device returns no
		// output.
		if (Configuration.getInstance().LOG_FILE_NAME == null)
			return;

		try
			{
			// Write to alternative log file
			OutputStreamWriter output = Device.getInstance().getAlternativeLogOutput();
			if (output == null)
				return;

			// File line: "[level] yyyy/MM/dd HH:mm:ss tag - message" ending in CRLF; any
			// formatting or write error is swallowed.
			// SimpleDateFormat is not thread-safe: threads share sdf one at a time.
			synchronized (LogHelper.sdf)
				{
				// String.format is applied even when there are no args, so the message is always
				// treated as a format string here.
				output.append(String.format("[%s] %s %s - %s\r\n", level, 
						LogHelper.sdf.format(new Date(System.currentTimeMillis())),
						this.tag,
						String.format(msg, args)));
				}
			}
		catch (Exception e)
			{
			// If we cannot write to a log file then we cannot do anything. Ignore this error
			}
		}
	
	public int verbose(String msg, Object... args)
		{
		// For example, with LOG_LEVEL 2, verbose and debug return 0, while info and the levels
		// above it are logged.
		if (Configuration.getInstance().LOG_LEVEL > 0)
			return 0;

		updateLogFile("V", msg, args);

		// Formatting is skipped when there are no args, so a literal % reaches logcat unchanged.
		if (args == null || args.length == 0)
			return Log.v(tag, msg);
		else
			return Log.v(tag, String.format(msg, args));
		}

	public int debug(String msg, Object... args)
		{
		if (Configuration.getInstance().LOG_LEVEL > 1)
			return 0;
		
		updateLogFile("D", msg, args);

		if (args == null || args.length == 0)
			return Log.d(tag, msg);
		else
			return Log.d(tag, String.format(msg, args));
		}

	public int info(String msg, Object... args)
		{
		if (Configuration.getInstance().LOG_LEVEL > 2)
			return 0;
		
		updateLogFile("I", msg, args);
		
		if (args == null || args.length == 0)
			return Log.i(tag, msg);
		else
			return Log.i(tag, String.format(msg, args));
		}

	public int warn(String msg, Object... args)
		{
		if (Configuration.getInstance().LOG_LEVEL > 3)
			return 0;
		
		updateLogFile("W", msg, args);
		
		if (args == null || args.length == 0)
			return Log.w(tag, msg);
		else
			return Log.w(tag, String.format(msg, args));
		}

	public int error(String msg, Object... args)
		{
		if (Configuration.getInstance().LOG_LEVEL > 4)
			return 0;
		
		updateLogFile("E", msg, args);
		
		if (args == null || args.length == 0)
			return Log.e(tag, msg);
		else
			return Log.e(tag, String.format(msg, args));
		}

	public int wtf(String msg, Object... args)
		{
		if (Configuration.getInstance().LOG_LEVEL > 5)
			return 0;
		
		updateLogFile("WTF", msg, args);
		
		if (args == null || args.length == 0)
			return Log.wtf(tag, msg);
		else
			return Log.wtf(tag, String.format(msg, args));
		}
	}
