/*
 * Screen for creating or editing a connection profile (name, IP, port) stored in the Profiles
 * table of the SQLite database ProfileDB; the intent extra "edit" picks the mode. onCreate makes
 * sure the table exists with three columns, and the save button validates the fields and then
 * inserts a new row or replaces an existing one. The search button scans hosts .1 to .254 that
 * share the first three parts of the device's own IPv4 address on a background thread. Each
 * reachable host is probed with checkServerVersion, and the result goes back through
 * AddressHandler, whose fields the scan thread sets before it sends the message.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class Preferences extends Activity{

	/**
	 * Opened again for each operation and closed in the finally blocks, never held open in
	 * between.
	 */
	SQLiteDatabase myProfiles = null;
	private String PROFILES_DATABASE_NAME = "ProfileDB";
	private String PROFILES_DATABASE_TABLE = "Profiles";
	
	/**
	 * Shared by the column check in onCreate and the duplicate scan in the save handler.
	 */
	public Cursor cu = null;
	public boolean exists = false;
	
	public Button btn_save;
	public EditText Profilename;
	public EditText Ip;
	public EditText Port;
	public String edit;
	/**
	 * The original profile name from the intent; in edit mode it, not the text field, is the key
	 * of the row that gets replaced.
	 */
	public String name;
	public String IPAdress;
	public String myPort;
	public String autoPause;
	public String skin;
	
	public Button bt_autosearch;
	
	/**
	 * A host counts as found only if it answers with exactly this number.
	 */
	private static final int EXPECTEDVERSION = 25;
	
	/**
	 * Built during construction on the UI thread, so handleMessage runs there and may touch the
	 * text fields. It reads the ip, port and found values that the scan thread set before sending.
	 */
	private AddressHandler aHandler = new AddressHandler(){
		
		public void handleMessage (Message msg){
			try{
				if (this.isFound()){
					if (this.getIp() != null) {
						Ip.setText(this.getIp());
					}
					if (this.getPort() != null){
						Port.setText(this.getPort());
					}
					// The wording depends on whether a profile name has been typed yet.
					if (Profilename.getText().toString().equals("")) {
						Toast.makeText(Preferences.this, "Server found at " + this.getIp() + "! Now enter a profile name.", Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(Preferences.this, "Server found at " + this.getIp() + "! You can save now.", Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(Preferences.this, "Nothing found. Please enter manually.", Toast.LENGTH_LONG).show();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};
	
	class AddressHandler extends Handler{
		private String ip;
		private String port;
		private boolean found;
		
		public AddressHandler(){}
		
		public AddressHandler (String ip, String port){
			this.setIp(ip);
			this.setPort(port);
		}
		
		public void setIp(String ip){ this.ip = ip; }
		
		public String getIp(){ return this.ip; }
		
		public void setPort(String port){ this.port = port; }
		
		public String getPort(){ return this.port; }
		
		public void setFound(boolean found){ this.found = found; }
		
		public boolean isFound() { return this.found; }
	}
	
    private void loadLayout(){
   	 // Any theme other than "blue", including the default "black", gets the black layout.
   	 String skin = GlobalPreferences.getStringFromPreferences(this, "theme", "black");
   	 if (skin.equals("blue")) setContentView(R.layout.main_prefs);
        else setContentView(R.layout.black_main_prefs);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        loadLayout();
		
		btn_save = (Button)findViewById(R.id.btnSAVE);
		Profilename = (EditText)findViewById(R.id.edPROFILENAME);
		Ip = (EditText)findViewById(R.id.edIP);
		Port = (EditText)findViewById(R.id.edPORT);
		
		bt_autosearch = (Button)findViewById(R.id.bt_autosearch);
		
		// The starting intent must supply extras with "edit", or this throws.
		edit = getIntent().getExtras().getString("edit");
		
		if (edit.equals("yes")) {
			name = getIntent().getExtras().getString("name");
			IPAdress = getIntent().getExtras().getString("ip");
			myPort = getIntent().getExtras().getString("port");
			
			Profilename.setText(name);
			// Disabled because the name is the key the edit path deletes and reinserts under.
			Profilename.setEnabled(false);
			Ip.setText(IPAdress);
	        Port.setText(myPort);
		}
		
		try	{
			myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE,
					null);
			myProfiles.execSQL("CREATE TABLE IF NOT EXISTS "
					+ PROFILES_DATABASE_TABLE
					+ " (Name VARCHAR, IP VARCHAR, Port VARCHAR);");
			// Queries every column only to count them.
			cu = myProfiles.rawQuery("SELECT * FROM Profiles;", null);
			// Recreate the database if the table has an outdated layout
			if (cu.getColumnCount() != 3)
			{
				// Deletes the whole database file, so every stored profile is lost before the
				// empty table is recreated.
				myProfiles.close();
				deleteDatabase(PROFILES_DATABASE_NAME);
				myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME,
						SQLiteDatabase.OPEN_READWRITE, null);
				myProfiles.execSQL("CREATE TABLE IF NOT EXISTS "
						+ PROFILES_DATABASE_TABLE
						+ " (Name VARCHAR, IP VARCHAR, Port VARCHAR);");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			myProfiles.close();
			if (cu != null) {
				cu.close();
			}
		}
		
		Profilename.setOnKeyListener(new View.OnKeyListener(){     
		    public boolean onKey(View v, int keyCode, KeyEvent event){
		    	// Consuming Enter stops it from reaching the field.
		    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
		    		// Marks the IP field selected rather than giving it focus.
		    		Ip.setSelected(true);
		    		return true;
		    	}
		    	else {
		    		return false;
		    	}
		    }});
		
		Ip.setOnKeyListener(new View.OnKeyListener(){     
		    public boolean onKey(View v, int keyCode, KeyEvent event){
		    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
		    		Port.setSelected(true);
		    		return true;
		    	}
		    	else {
		    		return false;
		    	}
		    }});
		
		btn_save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				try
				{
					// Create mode: walks every stored name looking for an exact, case-sensitive
					// match with the typed name.
					if (edit.equals("no")) {
						myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME,
								SQLiteDatabase.OPEN_READWRITE, null);
						cu = myProfiles.rawQuery("SELECT Name FROM Profiles;",null);
						int NameColumn = cu.getColumnIndex("Name");
				
						exists = false;
						if (cu != null) {
							while (cu.moveToNext()) {
								if (Profilename.getText().toString().equals(cu.getString(NameColumn))) {
									exists = true;
								}
							}
						}
			
						if (exists == false) {
							// The fields are checked for emptiness only once the name is known to
							// be new.
							if (Profilename.getText().toString().equals("") || Ip.getText().toString().equals("") || Port.getText().toString().equals("")) {
								Toast.makeText(Preferences.this, "Please fill in necessary data.", Toast.LENGTH_SHORT).show();
							}
							else {
								// Single quotes are doubled so the text stays inside the SQL
								// literal, e.g. it's becomes 'it''s'.
								myProfiles.execSQL("INSERT INTO " + PROFILES_DATABASE_TABLE + " (Name, IP, Port)" + " VALUES ('"+ 
										Profilename.getText().toString().replaceAll("'", "''")+ "', '"+ 
										Ip.getText().toString().replaceAll("'", "''") + "', '"+
										Port.getText().toString().replaceAll("'", "''") + "');");
								Toast.makeText(Preferences.this, "Profile created succesfully!", Toast.LENGTH_LONG).show();
								// Closes the screen only after a successful insert; on every other
								// path the form stays open.
								Preferences.this.finish();
							}
						}
						else {
							Toast.makeText(Preferences.this, "Profile already exists. Please change Name.", Toast.LENGTH_LONG).show();
						}
					}
					// Edit mode replaces the row: delete by the original name, then insert that
					// name with the new IP and port.
					if (edit.equals("yes")) {
						if (Profilename.getText().toString().equals("") || Ip.getText().toString().equals("") || Port.getText().toString().equals("")) {
							Toast.makeText(Preferences.this, "Please fill in necessary data.", Toast.LENGTH_SHORT).show();
						}
						else {
							myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
							myProfiles.delete(PROFILES_DATABASE_TABLE, "Name = '" + name.replaceAll("'", "''") + "'", null);
							myProfiles.execSQL("INSERT INTO " + PROFILES_DATABASE_TABLE + " (Name, IP, Port)" + " VALUES ('"+ 
									name.replaceAll("'", "''")+ "', '"+ 
									Ip.getText().toString().replaceAll("'", "''") + "', '"+
									Port.getText().toString().replaceAll("'", "''") + "');");
							Toast.makeText(Preferences.this, "Profile edited succefully!", Toast.LENGTH_LONG).show();
							Preferences.this.finish();
						}
					}
				}
				catch (Exception e)
				{
				     e.printStackTrace();
				}
				finally
				{
					// Runs on every path, including validation failures, so the handle never stays
					// open.
					myProfiles.close();
					if (cu != null) {
						cu.close();
					}
				}
			}

		});
		
		bt_autosearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				try{
					// May be null, and then the tokenizer throws; the outer catch reports "nothing
					// found".
					String ownIP = getLocalIpAddress();
					StringTokenizer st = new StringTokenizer(ownIP, ".");
					final String firstThreeBytes = st.nextToken() + "." + st.nextToken() + "." + st.nextToken() + ".";
					final ProgressDialog myProgressDialog2 = ProgressDialog.show(Preferences.this, "Please Wait...", "Searching for server... This may take a few Minutes.", true);
					// Cancelling only dismisses the dialog; nothing here stops the scan thread.
					myProgressDialog2.setCancelable(true);
					final Thread searchServer;
					// Scan the local subnet for a server answering with the expected version
					searchServer = new Thread(){
						public void run(){
							boolean found = false;
							int i = 1;

							// Stops at the first match or after .254. Each unreachable host can
							// cost the 300 ms reach timeout, so a full scan may take about 254 ×
							// 0.3 ≈ 76 s plus version probes.
							while (i < 255 && found == false){
								try{
									boolean ipReachable = checkReachable(firstThreeBytes + i);
									if (ipReachable){
										// Only reachable hosts are probed, and only on this fixed
										// port.
										if (checkServerVersion(firstThreeBytes + i, "8769") == EXPECTEDVERSION) {
											found = true;
											aHandler.setIp(firstThreeBytes + i);
											aHandler.setPort("8769");
										}
									}
									// The increment sits inside the try, so an exception ends the
									// whole scan through break rather than skipping one host.
									i++;
								}catch (Exception e){
									e.printStackTrace();
									break;
								}
							}
	
							// The result is stored before the message is sent, so the handler
							// reads final values; found stays false if the loop runs out.
							aHandler.setFound(found);
							aHandler.sendMessage(Message.obtain(aHandler));
							myProgressDialog2.dismiss();
						}
					};
					
					searchServer.start();
				}catch (Exception e){
					e.printStackTrace();
					// no address of its own to scan from: nothing is found
					aHandler.setFound(false);
					aHandler.sendMessage(Message.obtain(aHandler));
				}
			}
		});

	}
	
	private boolean checkReachable(String IPAddress){
	         boolean reachable = false;
	         try {
	        	 InetAddress imAddress = InetAddress.getByName(IPAddress);
	        	 // Waits up to 300 ms; any exception leaves the result false.
	        	 reachable = imAddress.isReachable(300);
	         } catch (UnknownHostException e) {
	        	 e.printStackTrace();
	         } catch (IOException e) {
	        	 e.printStackTrace();
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
	         return reachable;

	}
	
	private String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement(); 
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
	                InetAddress inetAddress = enumIpAddr.nextElement(); 
	                // An address whose text contains no colon is IPv4, since IPv6 text always has
	                // colons. The first such non-loopback address in interface order wins.
	                if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().toString().split(":").length == 1) {
	                    return inetAddress.getHostAddress().toString(); 
	                } 
	            } 
	        } 
	    } catch (SocketException e) {
		e.printStackTrace();
	    } 
	    // Reached when no interface has a matching address or enumeration fails.
	    return null; 
	}
		
		/**
		 * The request is "getVersion" as a UTF-16LE line, and the reply is a decimal line. Returns
		 * -1 on connect failure, no reply within 2 s or a non-numeric reply.
		 */
		private int checkServerVersion(String IPAdress, String Port){
	           int serverVersion = -1;
	           try{
	        	Socket theSocket = new Socket();
   	  			SocketAddress adr = new InetSocketAddress(IPAdress, Integer.parseInt(Port));
   	  			// Connect waits at most 100 ms, separately from the 2 s read timeout set next.
   	  			theSocket.connect(adr, 100);
   	  			theSocket.setSoTimeout(2000);
   	  			  
   	  			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
   	  			// Auto-flush makes println send at once; without it the request would sit in the
   	  			// buffer and readLine would wait until the timeout.
   	  			PrintWriter out = new PrintWriter(os, true); 
   	  			BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(), "UTF-16LE")); 
   	  			 
   	  			out.println("getVersion");
   	  			String input = in.readLine();
   	  			if (input != null){
   	  				serverVersion = Integer.parseInt(input);
   	  			}
   	  			out.close();
   	  			in.close();
   	  			os.close();
   	  			theSocket.close();
	           }
	           catch (Exception e){
	        	   e.printStackTrace();  
	           }
	           return serverVersion;
    }
}
