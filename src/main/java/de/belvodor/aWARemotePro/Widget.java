/*
 * Home-screen widget that controls a remote player through the host and port last saved in
 * preferences, exchanging UTF-16LE text lines over TCP. onUpdate points the widget's buttons at
 * broadcasts back to this class and schedules a RefreshThread for each widget id, and onDeleted
 * cancels those tasks. onReceive turns the button broadcasts into playpause, back or next, each
 * sent by a new MessageThread. Each RefreshThread run polls getTitleWidget and pushes artist,
 * title and play/pause visibility only when they differ from the values last stored in this
 * provider instance.
 */
package de.belvodor.aWARemotePro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Widget extends AppWidgetProvider 
{
	public static String ACTION_WIDGET_PLAY = "ActionWidgetPlay";
	public static String ACTION_WIDGET_PREVIOUS = "ActionWidgetPrevious";
	public static String ACTION_WIDGET_NEXT = "ActionWidgetNext";
	
	private String IPAdress = "0.0.0.0", Port = "0";
	private WifiManager wifi;
	private RefreshThread refreshThread = null;
	private SharedPreferences prefs; 
	private Socket socket = null;
	/**
	 * These are the last values pushed to the widget, and RefreshThread compares against them so
	 * updateAppWidget runs only on a change. lastState starts at 0, so a first reply of state 0
	 * leaves the button visibility untouched.
	 */
	private String lastInterpret = "", lastTitle = "";
	private int lastState = 0;
	
	/**
	 * Static like sFuture, so the provider instances that Android creates share one thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Maps each widget id to its scheduled refresh task, so onUpdate can cancel the task it
	 * replaces and onDeleted can cancel and drop it.
	 */
	private static HashMap<Integer, ScheduledFuture> sFuture = new HashMap<Integer, ScheduledFuture>();
	
	@Override
	public void onEnabled(Context context) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		IPAdress = prefs.getString("lastUsedIP", "0.0.0.0");
		Port = prefs.getString("lastUsedPort", "0");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;
		// Each pass pushes the same layout to all ids in appWidgetIds, not just appWidgetIds[i];
		// what differs per pass is the refresh task scheduled for that id.
		for (int i = 0; i < N; i++) 
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			IPAdress = prefs.getString("lastUsedIP", "0.0.0.0");
			Port = prefs.getString("lastUsedPort", "0");
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget);
			
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("de.belvodor.aWARemotePro", "de.belvodor.aWARemotePro.LicenseCheck");
			intent.setComponent(cn);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			
			PendingIntent myPI = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.WidgetRelativeLayout01, myPI);
			
			// The three broadcast intents share request code 0 but differ in action, so each gets
			// its own PendingIntent; play and pause share one because onReceive maps both to the
			// single playpause command.
			Intent playIntent = new Intent(context, Widget.class);
	        playIntent.setAction(ACTION_WIDGET_PLAY);
	        PendingIntent playPIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.bt_widget_play, playPIntent);
	        remoteViews.setOnClickPendingIntent(R.id.bt_widget_pause, playPIntent);
	        
	        Intent previousIntent = new Intent(context, Widget.class);
	        previousIntent.setAction(ACTION_WIDGET_PREVIOUS);
	        PendingIntent previousPIntent = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.bt_widget_previous, previousPIntent);
	        
	        Intent nextIntent = new Intent(context, Widget.class);
	        nextIntent.setAction(ACTION_WIDGET_NEXT);
	        PendingIntent nextPIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.bt_widget_next, nextPIntent);
	        
			
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
			
			refreshThread = new RefreshThread(context, remoteViews, appWidgetManager);
			// For each widget id, the first refresh runs after 1 s and then every 2 s on the
			// single scheduler thread, in place of the id's earlier one.
			ScheduledFuture earlier = sFuture.put(appWidgetIds[i], scheduler.scheduleAtFixedRate(refreshThread, 1000, 2000, TimeUnit.MILLISECONDS));
			if (earlier != null)
				earlier.cancel(true);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
	     super.onDeleted(context, appWidgetIds);
	     for (int appWidgetId : appWidgetIds)
	     {
	    	 ScheduledFuture future = sFuture.remove(appWidgetId);
	    	 if (future != null)
	    		 future.cancel(true);
	     }
	}  
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		IPAdress = prefs.getString("lastUsedIP", "0.0.0.0");
		Port = prefs.getString("lastUsedPort", "0");
		
		wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Button commands go out only when Wi-Fi is enabled or allowWidget3g is true; otherwise
		// the tap is dropped without feedback.
		boolean pref_allow3G = prefs.getBoolean("allowWidget3g", false);
		
		if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED || pref_allow3G)
		{
	        if (intent.getAction().equals(ACTION_WIDGET_PLAY)) 
			{
	        	MessageThread msg = new MessageThread("playpause");
	        	msg.start();
	        }
	        
	        if (intent.getAction().equals(ACTION_WIDGET_PREVIOUS)) 
			{
	        	MessageThread msg = new MessageThread("back");
	        	msg.start();
	        }
	        
	        if (intent.getAction().equals(ACTION_WIDGET_NEXT)) 
			{
	        	MessageThread msg = new MessageThread("next");
	        	msg.start();
	        }
		}
	}
	
	/**
	 * Sends one command line over a new connection and reads no reply, using the outer IPAdress
	 * and Port as they are when run starts.
	 */
	private class MessageThread extends Thread
	{
		private String message;
		
		public MessageThread (String Message)
		{
			message = Message;
		}
		
		@Override
		public void run() 
		{
			Socket socket = null;
			OutputStreamWriter os = null;
			PrintWriter out = null;
			
			if(!IPAdress.equals("0.0.0.0") && !Port.equals("0"))
			{
				try 
				{
					// A non-numeric Port throws here and is caught below like a connection
					// failure; unlike RefreshThread, this connect sets no explicit timeout.
					socket = new Socket(IPAdress, Integer.parseInt(Port));
					os = new OutputStreamWriter(socket.getOutputStream(), "UTF-16LE");
					out = new PrintWriter (os, true);
					
					out.println(message);
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace(); 
				}
				finally
				{
					try 
					{ 
						out.close();
						os.close();
						socket.close();
					} 
					catch (Exception e) { }
				}
			}
		}
	}
	
	/**
	 * Polling task handed to the scheduler rather than started as a thread. Wi-Fi state and
	 * allowWidget3g are read once in the constructor, so a later change applies only when onUpdate
	 * schedules a new task. Updates target every widget of this provider through thisWidget.
	 */
	private class RefreshThread implements Runnable
	{
		private RemoteViews remoteViews;
		private AppWidgetManager appWidgetManager;
		private ComponentName thisWidget;
		/**
		 * These values are kept between runs: after a failed or malformed reply they still hold
		 * the earlier values, so the text checks below see no change.
		 */
		private String interpret = "", title = ""; 
		private int isPlaying;
		private boolean wifiEnabled = true, pref_allow3G = false;
		
		public RefreshThread (Context context, RemoteViews remoteViews, AppWidgetManager appWidgetManager)
		{
			this.remoteViews = remoteViews;
			this.appWidgetManager = appWidgetManager;
			
			thisWidget = new ComponentName(context, Widget.class);
			
			wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiEnabled = (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			pref_allow3G = prefs.getBoolean("allowWidget3g", false);
		}
		
		public void run() 
		{
			OutputStreamWriter os = null;
			PrintWriter out = null;
			BufferedReader in = null;
			
			if(wifiEnabled || pref_allow3G)
			{
				//Aktuellen Titel und Wiedergabestatus abfragen
				if(!IPAdress.equals("0.0.0.0") && !Port.equals("0"))
				{
					// Every Exception is caught, so a failed poll never escapes run; an exception
					// escaping run would stop scheduleAtFixedRate from running the task again.
					try 
					{
						socket = new Socket();
						// The 500 ms connect timeout keeps an unreachable host, and the 2 s read
						// timeout a silent one, from holding the single scheduler thread for long.
						socket.connect(new InetSocketAddress(IPAdress, Integer.parseInt(Port)), 500);
						socket.setSoTimeout(2000);
						
						os = new OutputStreamWriter(socket.getOutputStream(), "UTF-16LE");
						out = new PrintWriter(os, true);
						in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-16LE"));
						
						// The reply is one line of three ~-separated fields: artist, title and an
						// integer play state, where 1 means playing; for example, Artist~Song~1
						// shows the pause button.
						out.println("getTitleWidget");
						
						String input = in.readLine();
						StringTokenizer st = new StringTokenizer(input, "~");
						
						// Other token counts are ignored. StringTokenizer skips empty fields, so
						// ~Song~1 yields two tokens and is dropped.
						if(st.countTokens() == 3)
						{
							interpret = st.nextToken();
							title = st.nextToken();
							// A non-integer third field throws after interpret and title were
							// already set, so the text below still refreshes while the buttons
							// stay as they are.
							isPlaying = Integer.parseInt(st.nextToken());
							
							// With lastState 0, a reply state of 1 swaps to the pause button, and
							// a repeated 1 then does nothing; any state other than 1 counts as not
							// playing.
							if(isPlaying == 1 && isPlaying != lastState)
							{
								lastState = isPlaying;
								
								remoteViews.setViewVisibility(R.id.bt_widget_play, View.INVISIBLE);
								remoteViews.setViewVisibility(R.id.bt_widget_pause, View.VISIBLE);
								
								appWidgetManager.updateAppWidget(thisWidget, remoteViews);
							}
							
							if(isPlaying != 1 && isPlaying != lastState)
							{
								lastState = isPlaying;
								
								remoteViews.setViewVisibility(R.id.bt_widget_pause, View.INVISIBLE);
								remoteViews.setViewVisibility(R.id.bt_widget_play, View.VISIBLE);
								
								appWidgetManager.updateAppWidget(thisWidget, remoteViews);
							}
						}
					} 
					catch (InterruptedIOException e)
					{
						e.printStackTrace();
					}
					catch (ConnectException e)
					{
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					} 
					finally
					{
						try 
						{ 
							in.close();
							out.close();
							os.close();
							socket.close();
						} 
						catch (Exception e) { e.printStackTrace(); }
					}
					
					if(!interpret.equals(lastInterpret))
					{
						remoteViews.setTextViewText(R.id.tv_widget_artist, interpret);
						lastInterpret = interpret;
						
						appWidgetManager.updateAppWidget(thisWidget, remoteViews);
					}
					
					if(!title.equals(lastTitle))
					{
						remoteViews.setTextViewText(R.id.tv_widget_title, title);
						lastTitle = title;
						
						appWidgetManager.updateAppWidget(thisWidget, remoteViews);
					}
				}
				else
				{
					// This text is pushed again on each run while no profile is saved;
					// lastInterpret and lastTitle are not touched.
					remoteViews.setTextViewText(R.id.tv_widget_title, "Last Used Profile");
					remoteViews.setTextViewText(R.id.tv_widget_artist, "Not Found.");
					
					appWidgetManager.updateAppWidget(thisWidget, remoteViews);
				}
			}
		}
	}
}
