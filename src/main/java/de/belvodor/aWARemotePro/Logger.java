package de.belvodor.aWARemotePro;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends a stack trace, and any extra lines, to a log file in the app's folder on the SD card.
 * Nothing is written while the card is not mounted read-write.
 */
public class Logger
{
	public static void dumpStacktraceToSD(Context c, Throwable e)
	{
		dumpStacktraceToSD(c, e, new String[0]);
	}

	public static synchronized void dumpStacktraceToSD(Context c, Throwable e, String[] extra)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;
		try
		{
			File folder = new File(Environment.getExternalStorageDirectory() + MainActivity.DBFOLDER);
			folder.mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "stacktrace.txt"), true));
			out.println("---- " + new Date());
			e.printStackTrace(out);
			for (String line : extra)
				out.println(line);
			out.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
