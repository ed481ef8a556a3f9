/*
 * Installed as the default handler, it keeps the handler that was default at construction. On an
 * uncaught exception it cancels all notifications when a manager exists, logs the stack trace to
 * SD, then passes the exception to that earlier handler.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;
    private Context c;
	
	public MyUncaughtExceptionHandler(Context c)
	{
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.c = c;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		if(awc.getNotificationManager() != null)
			awc.getNotificationManager().cancelAll();
		
		e.printStackTrace();
		Logger.dumpStacktraceToSD(c, e);
        defaultUEH.uncaughtException(t, e);
	}
}
