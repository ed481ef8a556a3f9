/*
 * An Android screen that remote-controls a ten-band equalizer on a server and keeps named presets
 * in a local SQLite table. Each network exchange opens a new TCP socket to the IP and port from
 * the launching intent, writes UTF-16LE text lines and closes the socket. Slider progress p is
 * sent as 63 - p. onCreate pulls the current values from the server, fills the preset spinner from
 * the database, and then reacts to slider releases, button taps and preset picks. The static field
 * own lets the static getEQData and getEQStatus reach the latest instance, and getEQStatus hands
 * its result back through messageHandler.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class Equalizer extends Activity {
	
	/**
	 * Set in onCreate to the most recently created instance. getEQStatus checks it for null;
	 * getEQData does not.
	 */
	private static Equalizer own;
	
	/**
	 * Taken from the intent extras. Port is parsed again for every connection, so a non-numeric
	 * value throws inside each network try block.
	 */
	private String 	IPAdress,
					Port;
	/**
	 * Bands 1 to 10 in order. The database stores raw progress, while the server gets 63 -
	 * progress.
	 */
	private SeekBar SeekBarBand1,
					SeekBarBand2,
					SeekBarBand3,
					SeekBarBand4,
					SeekBarBand5,
					SeekBarBand6,
					SeekBarBand7,
					SeekBarBand8,
					SeekBarBand9,
					SeekBarBand10;
	private Button 	bt_enable,
					bt_save;
	private Spinner sp_profiles;
	/**
	 * Never assigned, so its default of 0 is both the request code sent to SaveEqualizer and the
	 * one checked in onActivityResult.
	 */
	private int activityresult;
	
	/**
	 * Chosen per skin by configureResources and read by the enable button and messageHandler.
	 */
	private static int 	drawable_bt_eq_enabled,
						drawable_bt_eq_disabled;
	
	/**
	 * Each database method reopens this and closes it in its finally block.
	 */
	SQLiteDatabase myDB = null;
	private String MY_DATABASE_NAME = "EQ";
	private String MY_DATABASE_TABLE = "EQData";
	private Cursor cu;
	private ArrayAdapter<String> aa_profiles = null;
	
	/**
	 * A value above 0 means the server equalizer is on. The button toggles it locally, and
	 * messageHandler overwrites it with the server's answer.
	 */
	private int currentStatus = 0;
	/**
	 * Set while the Spinner still owes the selection that it makes by itself on a new list: that
	 * one is no user's pick.
	 */
	private boolean skipSelection = false;
	
	/**
	 * Only the theme value "blue" selects main_equalizer. Any other value, including the default
	 * "black", selects the black layout. The button drawables follow MainActivity.skin instead.
	 */
	private void loadLayout()
	{
	    boolean loadBlue = GlobalPreferences.getStringFromPreferences(this, "theme", "black").equals("blue");

	    int layout;

	    if (loadBlue)
	    {
	    	layout = R.layout.main_equalizer;
	    }
	    else
	    {
	    	layout = R.layout.black_main_equalizer;
	    }

	    setContentView(layout);
	}
	
	@Override
    public void onCreate(Bundle icicle) {
		
        super.onCreate(icicle);
		
		loadLayout();
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        
        // Set before the server fetch so the static entry points can reach this instance from now
        // on.
        own = this;
		
        configureResources();
        
        IPAdress = getIntent().getExtras().getString("ip");
        Port = getIntent().getExtras().getString("port");
        
        SeekBarBand1 = (SeekBar) findViewById(R.id.main_eq_band1);
        SeekBarBand2 = (SeekBar) findViewById(R.id.main_eq_band2);
        SeekBarBand3 = (SeekBar) findViewById(R.id.main_eq_band3);
        SeekBarBand4 = (SeekBar) findViewById(R.id.main_eq_band4);
        SeekBarBand5 = (SeekBar) findViewById(R.id.main_eq_band5);
        SeekBarBand6 = (SeekBar) findViewById(R.id.main_eq_band6);
        SeekBarBand7 = (SeekBar) findViewById(R.id.main_eq_band7);
        SeekBarBand8 = (SeekBar) findViewById(R.id.main_eq_band8);
        SeekBarBand9 = (SeekBar) findViewById(R.id.main_eq_band9);
        SeekBarBand10 = (SeekBar) findViewById(R.id.main_eq_band10);
        
        bt_save = (Button) findViewById(R.id.bt_save_eq);
        sp_profiles = (Spinner) findViewById(R.id.Spinner01);
        bt_enable = (Button) findViewById(R.id.button1);
        
        bt_save.setOnClickListener(new ButtonClick());
        bt_enable.setOnClickListener(new ButtonClick());
        
        SeekBarChanged sbc = new SeekBarChanged();
        
        SeekBarBand1.setOnSeekBarChangeListener(sbc);
        SeekBarBand2.setOnSeekBarChangeListener(sbc);
        SeekBarBand3.setOnSeekBarChangeListener(sbc);
        SeekBarBand4.setOnSeekBarChangeListener(sbc);
        SeekBarBand5.setOnSeekBarChangeListener(sbc);
        SeekBarBand6.setOnSeekBarChangeListener(sbc);
        SeekBarBand7.setOnSeekBarChangeListener(sbc);
        SeekBarBand8.setOnSeekBarChangeListener(sbc);
        SeekBarBand9.setOnSeekBarChangeListener(sbc);
        SeekBarBand10.setOnSeekBarChangeListener(sbc);
        
        // Runs on the calling thread and blocks until the server has answered or the connection
        // has failed.
        getCurrentEQDataFromServer();
        
        // Fills the spinner and arms skipSelection before the listener below is attached.
        getProfiles();
        
        sp_profiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Swallows the Spinner's automatic first selection after each list rebuild.
                // Without it, opening the screen, saving or deleting would load a preset and push
                // it to the server.
                if (skipSelection) {
                    skipSelection = false;
                    return;
                }
                loadEQPreset(sp_profiles.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
	}
	
	/**
	 * Picks the enabled and disabled button backgrounds for the black skin or the default one.
	 */
	private void configureResources() {	  
		if (MainActivity.skin.equals("black")) {
  			drawable_bt_eq_disabled = R.drawable.black_bt_equalizer;
  			drawable_bt_eq_enabled = R.drawable.black_bt_equalizer_enabled;
  	    } else {
	      	drawable_bt_eq_disabled = R.drawable.bt_eq_disabled;
  			drawable_bt_eq_enabled = R.drawable.bt_eq_enabled;
  	    }
	}
	
	/**
	 * Save opens SaveEqualizer for a name, and the name comes back through onActivityResult.
	 * Enable toggles the server equalizer.
	 */
	class ButtonClick implements Button.OnClickListener {
		public void onClick(View v) {
			if(v == bt_save) {
				Intent saveEq = new Intent(Equalizer.this, SaveEqualizer.class);
			    startActivityForResult(saveEq, activityresult);
			}
			
			if (v == bt_enable) {
				// Sends the opposite of the current state and updates currentStatus and the
				// background at once, without waiting to learn whether the send reached the
				// server.
				if (currentStatus > 0) {
					SendMsgThread enableEQ = new SendMsgThread("disableEQ", IPAdress, Integer.parseInt(Port));
					enableEQ.start();
					currentStatus = 0;
					bt_enable.setBackgroundResource(drawable_bt_eq_disabled);
				} else {
					SendMsgThread enableEQ = new SendMsgThread("enableEQ", IPAdress, Integer.parseInt(Port));
					enableEQ.start();
					currentStatus = 1;
					bt_enable.setBackgroundResource(drawable_bt_eq_enabled);
				}
			}
		}
	}
	
	/**
	 * Sends only when a drag ends, so a drag opens one socket rather than one per progress step.
	 * setProgress calls made from code never reach onStopTrackingTouch, so they are not echoed
	 * back to the server.
	 */
	class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        public void onStartTrackingTouch(SeekBar seekBar) {}

        public void onStopTrackingTouch(SeekBar seekBar) {
       	 // Passes band numbers 1 to 10, and setEQValue turns them into server indexes 0 to 9.
       	 if (seekBar == SeekBarBand1) setEQValue(1, seekBar.getProgress());
       	 if (seekBar == SeekBarBand2) setEQValue(2, seekBar.getProgress());
       	 if (seekBar == SeekBarBand3) setEQValue(3, seekBar.getProgress());
       	 if (seekBar == SeekBarBand4) setEQValue(4, seekBar.getProgress());
       	 if (seekBar == SeekBarBand5) setEQValue(5, seekBar.getProgress());
       	 if (seekBar == SeekBarBand6) setEQValue(6, seekBar.getProgress());
       	 if (seekBar == SeekBarBand7) setEQValue(7, seekBar.getProgress());
       	 if (seekBar == SeekBarBand8) setEQValue(8, seekBar.getProgress());
       	 if (seekBar == SeekBarBand9) setEQValue(9, seekBar.getProgress());
       	 if (seekBar == SeekBarBand10) setEQValue(10, seekBar.getProgress());
        }
   }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);

	   // Only a RESULT_OK reply with an "eqname" extra leads to a save. Anything else is ignored.
	   if(requestCode == activityresult) {

	      if(resultCode == RESULT_OK) {
	         String eqname = data.getStringExtra("eqname");            
	         saveEQPreset(eqname);
	      }
	   }
	}
	
	/**
	 * Sends one command line, "setEQ" plus the zero-based band index, followed by the inverted
	 * value. For example, band 3 at progress 40 sends "setEQ2" and then "23". The socket is new
	 * for each call and is opened on the calling thread. Failures are only printed.
	 */
	public void setEQValue(int band, int value) {
		try {
			Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
			OutputStreamWriter os = new OutputStreamWriter(
					theSocket.getOutputStream(),
					"UTF-16LE");
			// Autoflush makes each println reach the socket before close.
			PrintWriter out = new PrintWriter(os, true);
			
			out.println("setEQ"+(band-1));
			out.println(""+(63-value));
			out.close();
			theSocket.close();
		} catch (Exception e) {
	        	e.printStackTrace();
	        }
	}
	
	/**
	 * Re-reads all ten bands from the server into the sliders of the current instance.
	 */
	public static void getEQData() {
		own.getCurrentEQDataFromServer();
	}
	
	/**
	 * Sends "getEQ" and expects ten integer lines, one per band in order, and sets each slider to
	 * 63 minus the value. For example, a reply of 13 gives progress 50. If the server sends fewer
	 * lines, readLine returns null and parseInt throws, so bands already set keep their new values
	 * and the rest keep their old ones.
	 */
	private void getCurrentEQDataFromServer() {
		Socket theSocket = null;
		try {
			theSocket = new Socket(IPAdress, Integer.parseInt(Port));
			OutputStreamWriter os = new OutputStreamWriter(
					theSocket.getOutputStream(),
					"UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					theSocket.getInputStream(), "UTF-16LE"));
			
			out.println("getEQ");
			SeekBarBand1.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand2.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand3.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand4.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand5.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand6.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand7.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand8.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand9.setProgress(63 - Integer.parseInt(in.readLine()));
			SeekBarBand10.setProgress(63 - Integer.parseInt(in.readLine()));
			
			out.close();
			in.close();
			theSocket.close();
		} catch(Exception e) {
			Logger.dumpStacktraceToSD(this, e);
			e.printStackTrace();
		} finally {
			// theSocket is still null if the connection failed. The empty catch absorbs the
			// resulting exception.
			try {
				theSocket.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Creates the table if it is missing and lists every saved Name, sorted case-insensitively.
	 * Saves always insert a new row and nothing enforces unique names, so one name can appear
	 * several times. Each call builds a new adapter, which is how the list refreshes after a save
	 * or delete.
	 */
	public void getProfiles() {
		try {
			myDB = openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
			
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ MY_DATABASE_TABLE + " (Name VARCHAR, eq1 INTEGER, eq2" +
							" INTEGER, eq3 INTEGER, eq4 INTEGER, eq5 INTEGER," +
							" eq6 INTEGER, eq7 INTEGER, eq8 INTEGER, eq9 INTEGER," +
							" eq10 INTEGER);");
			
			cu = myDB.rawQuery("SELECT Name FROM EQData ORDER BY Name COLLATE NOCASE ASC;", null);
			
			int NameColumn = cu.getColumnIndex("Name");
			
			aa_profiles = new ArrayAdapter<String>(this, R.xml.simple_spinner_item);
			aa_profiles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			if (cu != null) {
				while (cu.moveToNext()) {
					aa_profiles.add(cu.getString(NameColumn));
				}
			}
			
			sp_profiles.setPrompt("Select Preset");
			sp_profiles.setAdapter(aa_profiles);
			// An empty adapter produces no automatic selection, so the flag stays false in that
			// case. If it were set, it would eat the user's first real pick.
			skipSelection = aa_profiles.getCount() > 0;
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing is best effort. Any exception, for example when cu was never assigned, is
			// ignored.
			try {
				myDB.close();
				cu.close();
			} catch (Exception e) {	}
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_eq, menu);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Removes every row that carries the selected name, duplicates included. Single quotes are
        // doubled for the SQL literal, so O'Neil becomes 'O''Neil'. When nothing is selected, the
        // NullPointerException is caught and no toast is shown.
        case R.id.del_eq:
        	try {
        		myDB = openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
        		myDB.execSQL("DELETE FROM " + MY_DATABASE_TABLE + " WHERE Name = '" + sp_profiles.getSelectedItem().toString().replaceAll("'", "''") + "';");
 				
				Toast.makeText(this, "All EQ Profiles with Name '"+sp_profiles.getSelectedItem().toString()+"' deleted!", Toast.LENGTH_LONG).show();
        		
        	} catch (SQLiteException e) {
 				 Toast.makeText(this, "Error while deleting EQ Data.", Toast.LENGTH_LONG).show();
 				 e.printStackTrace();
 			 } catch (SQLException e) {
 				 Toast.makeText(this, "Error while deleting EQ Data.", Toast.LENGTH_LONG).show();
 				 e.printStackTrace();
 			 } catch (NullPointerException e) {
 				 e.printStackTrace();
 			 }	finally {
 				 myDB.close();
 				 // Rebuilding the list also re-arms skipSelection, so the deletion does not
 				 // trigger a preset load.
 				 getProfiles();
 			 }
        	break;
        	
        default:
        	break;
        }
		return true;
    }
	
	/**
	 * An empty name only shows a prompt. Otherwise the current raw slider progress values are
	 * inserted as a new row, even if the name already exists. The values are written as quoted
	 * strings and stored as integers because of the INTEGER column affinity. The finally block
	 * closes the database and reloads the list whichever way the method ends.
	 */
	private void saveEQPreset(String name) {
		try {
	        if (! name.equals("")) {
	        	myDB = openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
	        	
	        	myDB.execSQL("CREATE TABLE IF NOT EXISTS "
	        			+ MY_DATABASE_TABLE + " (Name VARCHAR, eq1 INTEGER, eq2" +
								" INTEGER, eq3 INTEGER, eq4 INTEGER, eq5 INTEGER," +
								" eq6 INTEGER, eq7 INTEGER, eq8 INTEGER, eq9 INTEGER," +
	        							" eq10 INTEGER);");
	        	
	        	myDB.execSQL("INSERT INTO " + MY_DATABASE_TABLE
	        			+ " (Name, eq1, eq2, eq3, eq4, eq5, eq6, eq7, eq8, eq9, eq10) " +
	        					" VALUES ('"  
	                            + name.replaceAll("'", "''") + "', '" 
	                            + SeekBarBand1.getProgress() + "', '"
	                            + SeekBarBand2.getProgress() + "', '" 
	                            + SeekBarBand3.getProgress() + "', '"
	                            + SeekBarBand4.getProgress() + "', '" 
	                            + SeekBarBand5.getProgress() + "', '"
	                            + SeekBarBand6.getProgress() + "', '" 
	                            + SeekBarBand7.getProgress() + "', '" 
	                            + SeekBarBand8.getProgress() + "', '" 
	                            + SeekBarBand9.getProgress() + "', '" 
	                            + SeekBarBand10.getProgress() + "');");

	        	Toast.makeText(this, "EQ Preset saved as '"+name+"'", Toast.LENGTH_SHORT).show();
	        	
	        } else {
	        	Toast.makeText(this, "Please enter a name!", Toast.LENGTH_SHORT).show();
	        }
	    } catch (Exception e) {
	    	Logger.dumpStacktraceToSD(this, e);
	    	Toast.makeText(this, "Something went wrong. EQ Data may not be saved.", Toast.LENGTH_LONG).show();
	        e.printStackTrace();
	    } finally {
	       	myDB.close();
	    	getProfiles();
	    }
	}
	
	/**
	 * Reads the first row that matches the name, sets the sliders, and then sends all ten bands to
	 * the server over one connection. Stored progress 10 goes out as "53". If no row matches,
	 * moveToFirst fails and getInt throws, the outer catch handles the exception and nothing is
	 * sent.
	 */
	private void loadEQPreset(String name) {
		try {
			myDB = openOrCreateDatabase(MY_DATABASE_NAME, MODE_PRIVATE, null);
			
			myDB.execSQL("CREATE TABLE IF NOT EXISTS "
					+ MY_DATABASE_TABLE + " (Name VARCHAR, eq1 INTEGER, eq2" +
							" INTEGER, eq3 INTEGER, eq4 INTEGER, eq5 INTEGER," +
							" eq6 INTEGER, eq7 INTEGER, eq8 INTEGER, eq9 INTEGER," +
							" eq10 INTEGER);");
            
            cu = myDB.rawQuery(
            		"SELECT eq1, eq2, eq3, eq4, eq5, eq6, eq7, eq8, eq9, eq10 FROM EQData WHERE Name = '"
                    + name.replaceAll("'", "''") + "';", null);

            int eq1_col = cu.getColumnIndex("eq1");
            int eq2_col = cu.getColumnIndex("eq2");
            int eq3_col = cu.getColumnIndex("eq3");
            int eq4_col = cu.getColumnIndex("eq4");
            int eq5_col = cu.getColumnIndex("eq5");
            int eq6_col = cu.getColumnIndex("eq6");
            int eq7_col = cu.getColumnIndex("eq7");
            int eq8_col = cu.getColumnIndex("eq8");
            int eq9_col = cu.getColumnIndex("eq9");
            int eq10_col = cu.getColumnIndex("eq10");
            
            if (cu != null) {
                // The cursor stays on this row, and the send block below reads it a second time.
                cu.moveToFirst();	
                
                SeekBarBand1.setProgress(cu.getInt(eq1_col));
                SeekBarBand2.setProgress(cu.getInt(eq2_col));
                SeekBarBand3.setProgress(cu.getInt(eq3_col));
                SeekBarBand4.setProgress(cu.getInt(eq4_col));
                SeekBarBand5.setProgress(cu.getInt(eq5_col));
                SeekBarBand6.setProgress(cu.getInt(eq6_col));
                SeekBarBand7.setProgress(cu.getInt(eq7_col));
                SeekBarBand8.setProgress(cu.getInt(eq8_col));
                SeekBarBand9.setProgress(cu.getInt(eq9_col));
                SeekBarBand10.setProgress(cu.getInt(eq10_col));
            }
            
            try {
    			Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
    			OutputStreamWriter os = new OutputStreamWriter(
    					theSocket.getOutputStream(),
    					"UTF-16LE");
    			PrintWriter out = new PrintWriter(os, true);
    			
    			// Indexes 0 to 9 match band sliders 1 to 10, the same mapping setEQValue uses.
    			out.println("setEQ0");
    			out.println(""+(63-cu.getInt(eq1_col)));
    			out.println("setEQ1");
    			out.println(""+(63-cu.getInt(eq2_col)));
    			out.println("setEQ2");
    			out.println(""+(63-cu.getInt(eq3_col)));
    			out.println("setEQ3");
    			out.println(""+(63-cu.getInt(eq4_col)));
    			out.println("setEQ4");
    			out.println(""+(63-cu.getInt(eq5_col)));
    			out.println("setEQ5");
    			out.println(""+(63-cu.getInt(eq6_col)));
    			out.println("setEQ6");
    			out.println(""+(63-cu.getInt(eq7_col)));
    			out.println("setEQ7");
    			out.println(""+(63-cu.getInt(eq8_col)));
    			out.println("setEQ8");
    			out.println(""+(63-cu.getInt(eq9_col)));
    			out.println("setEQ9");
    			out.println(""+(63-cu.getInt(eq10_col)));
    			
    			out.close();
    			theSocket.close();
    		} catch (Exception e) {
    			Logger.dumpStacktraceToSD(this, e);
    	        	e.printStackTrace();
    	    }
		} catch(SQLiteException e) {
			e.printStackTrace();
			
		} catch(Exception e) {
			e.printStackTrace();
			
		} finally { 
			myDB.close();
		    cu.close();
		}
	}
	
	/**
	 * Does nothing until an instance exists. A background thread sends "getEQStatus", reads one
	 * integer line and posts it to messageHandler, because only the handler's thread may touch the
	 * button.
	 */
	public static void getEQStatus() {
		if (own != null) {
			new Thread() { 
				public void run() {
					Socket theSocket = null;
					OutputStreamWriter os = null;
					PrintWriter out = null;
					BufferedReader in = null;
					
					try {
						theSocket = new Socket(own.IPAdress, Integer.parseInt(own.Port));
						os = new OutputStreamWriter(
								theSocket.getOutputStream(),
								"UTF-16LE");
						
						out = new PrintWriter(os, true);
						in = new BufferedReader(
								new InputStreamReader(theSocket.getInputStream(), "UTF-16LE"));
						
						out.println("getEQStatus");
						int status = Integer.parseInt(in.readLine());
						
						// arg1 carries the status, which handleMessage copies into currentStatus.
						Message msg = new Message();
						msg.arg1 = status;
						own.messageHandler.sendMessage(msg);
			        
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	
			        } finally {
			        	try {
			        		in.close();
					    	out.close();
					      	os.close();
					      	theSocket.close();
			        	} catch (Exception e) { }
			        }
			    }
			}.start();
		}
	}
	
	/**
	 * Created with the activity instance, so messages from getEQStatus run on that thread. Any
	 * value above 0 shows the enabled background.
	 */
	private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	currentStatus = msg.arg1;
        	
        	if (currentStatus > 0) bt_enable.setBackgroundResource(drawable_bt_eq_enabled);
        	else bt_enable.setBackgroundResource(drawable_bt_eq_disabled);
        }
    };
    
    /**
     * The volume keys are consumed here and passed to awc, so the system volume does not change.
     * For Back, result stays true, so the default handling is skipped and only
     * MainActivity.goToHomeScreen runs. Menu opens the options menu, and every other key goes to
     * the default handler.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
		switch (keyCode) 
		{  
		  case KeyEvent.KEYCODE_VOLUME_UP:
		    /* Volume up */
		  	awc.volumeUp();
		    return true;
		  case KeyEvent.KEYCODE_VOLUME_DOWN:
			    /* Volume down */
		    awc.volumeDown();
		    return true;  
		  case KeyEvent.KEYCODE_BACK:
		      /* Go back to HomeScreen */ 
		      MainActivity.goToHomeScreen();
		      break;
		  case KeyEvent.KEYCODE_MENU:
			  openOptionsMenu(); 
			  break;
		  default:		  
			  result = false;
		}	
		
		if (!result) result = super.onKeyDown(keyCode, event);
		return result;
	}
	
    /**
     * Also consumes the key releases of the volume keys that onKeyDown handled, so the system does
     * not act on them.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;
            
        case KeyEvent.KEYCODE_VOLUME_UP:
            return true;

        default:
            return super.onKeyUp(keyCode, event);
        }
    }
}
