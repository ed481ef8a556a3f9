/*
 * Lists saved connection profiles (name, IP, port) from a private SQLite database and opens
 * MainActivity for the chosen one, passing its IP, port and a database name built as "ML_" plus
 * the profile name. onCreate checks the launch intent's license flag, creates the table if needed,
 * loads the rows into pList and binds them through Profiles_Adapter; onResume repeats the load
 * each time the activity comes to the front. The click listener, the context-menu builder and
 * onContextItemSelected all index pList by list position, so pList must match the adapter's rows.
 * Each database access opens myProfiles and closes it together with the shared cursor cu in a
 * finally block.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Profile extends Activity
{
	/**
	 * As a constant true, this makes the license gate in onCreate run on every start.
	 */
	private static final boolean isProtected = true;

	public Button btn_new;
	ListView profiles;
	public Spinner Profile_Spinner;
	SQLiteDatabase myProfiles = null; 	/*Datenbank*/
	SQLiteDatabase myDB = null;
	private String PROFILES_DATABASE_NAME = "ProfileDB";
	private String PROFILES_DATABASE_TABLE = "Profiles";
	List<Profiles_List> pList;
	/**
	 * One cursor field reused by every query; each finally block closes it.
	 */
	private Cursor cu;
	String IPAdress, Port, Databasename;

	/**
	 * Chooses the layout from the "theme" preference, default "black": only "blue" gives
	 * main_profile, and any other value gives the black layout. It must run before findViewById.
	 */
	private void loadLayout()
	{
		String theme = GlobalPreferences.getStringFromPreferences(this, "theme", "black");
		if (theme.equals("blue"))
		{
			setContentView(R.layout.main_profile);
		}
		else
		{
			setContentView(R.layout.black_main_profile);
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		this.loadLayout();
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));

		// Reads the boolean extra "LicenseApproved", default false. If the intent has no extras,
		// getExtras() returns null and the NullPointerException is caught with the same result.
		// Either way the toast shows, the activity finishes, and the return skips all further
		// setup.
		if(isProtected){
			try
			{
				boolean check = (boolean) this.getIntent().getExtras().getBoolean("LicenseApproved",false);
				if (check != true)
				{
					Toast.makeText(this, "This Application is not licensed. Please buy it from Android Market.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			catch(NullPointerException e1)
			{
				Toast.makeText(this, "This Application is not licensed. Please buy it from Android Market.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		btn_new = (Button) findViewById(R.id.btnNEW);
		profiles = (ListView) findViewById(R.id.profiles_list);
		
		// The table has no key, so two rows can share a Name; the delete case removes every row
		// with that name.
		myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, MODE_PRIVATE, null);
		myProfiles.execSQL("CREATE TABLE IF NOT EXISTS "+PROFILES_DATABASE_TABLE+" (Name VARCHAR, IP VARCHAR, Port VARCHAR);");
		pList = new ArrayList<Profiles_List>();
		
		try
		{   
			cu = myProfiles.rawQuery("SELECT * FROM Profiles;", null);
			// Column indexes are looked up once, before the loop, and reused for every row.
			int NameColumn = cu.getColumnIndex("Name");
			int IpColumn = cu.getColumnIndex("IP");
			int PortColumn = cu.getColumnIndex("Port");
			if (cu != null)
			{
				if(cu.getCount()>0)  
				{
					while(cu.moveToNext())
					{
						pList.add(new Profiles_List(cu.getString(NameColumn),cu.getString(IpColumn),cu.getString(PortColumn)));
					}
					Profiles_Adapter adapter = new Profiles_Adapter(this, pList);
					profiles.setAdapter(adapter);
					
					// With exactly one profile, MainActivity starts at once. moveToFirst is needed
					// because the loop above left the cursor past the last row. This activity is
					// not finished, so it stays below MainActivity.
					if (cu.getCount() == 1)
					{
						cu.moveToFirst();
						Intent main = new Intent(this,MainActivity.class);
						main.putExtra("ip", cu.getString(cu.getColumnIndex("IP")));
						main.putExtra("port", cu.getString(cu.getColumnIndex("Port")));
						// For a profile named "Home" this gives "ML_Home", the same name that the
						// delete case passes to deleteDatabase.
						main.putExtra("dbName", "ML_" + cu.getString(cu.getColumnIndex("Name")));
						startActivity(main);
					}
				}
				else
				{
					Toast.makeText(this, "No Profiles found. Please create one.", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			Logger.dumpStacktraceToSD(this, e1);
		}
		finally
		{
			// Runs whether or not the load threw, so the database and cursor are closed either
			// way.
			safeCloseDatabase(myProfiles);
			safeCloseCursor(cu);
		}

		// "edit" = "no" sends Preferences to its create path. The edit path sends "yes" plus name,
		// ip and port.
		btn_new.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent prefs  = new Intent(Profile.this, Preferences.class);
				prefs.putExtra("edit", "no");
				startActivity(prefs);
			}
		});

		profiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// A row with a null name shows a toast instead of opening MainActivity.
					if(pList.get(position).getName()!=null)
					{
						Intent main = new Intent(Profile.this,MainActivity.class);
						main.putExtra("ip", pList.get(position).getIP());
						main.putExtra("port", pList.get(position).getPort());
						main.putExtra("dbName", "ML_" + pList.get(position).getName());
						startActivity(main);
					}
					else
					{
						Toast.makeText(Profile.this, "You have to select or create a profile!", Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e1)
				{
					e1.printStackTrace();
					Logger.dumpStacktraceToSD(Profile.this, e1);
				}
				finally
				{
					safeCloseDatabase(myProfiles);
					safeCloseCursor(cu);
				}
			}
		});

		profiles.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Item ids 1 and 2 are the cases handled in onContextItemSelected.
                menu.add(0, 1, 0, "Edit");
                menu.add(0, 2, 0, "Delete");
                menu.setHeaderTitle(pList.get(info.position).getName());
			}

		});


	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{         
        // menuInfo.position is the long-pressed row, used directly as an index into pList.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
		switch (item.getItemId()) {
			case 1:
			{
				//edit
				if(pList.get(menuInfo.position).getName()!=null)
				{
					try
					{
						Intent prefs  = new Intent(this, Preferences.class);
						prefs.putExtra("edit", "yes");
						prefs.putExtra("name", pList.get(menuInfo.position).getName());
						prefs.putExtra("ip", pList.get(menuInfo.position).getIP());
						prefs.putExtra("port", pList.get(menuInfo.position).getPort());
						startActivity(prefs);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Logger.dumpStacktraceToSD(this, e);
					}
				}
			
				break;
			}
			case 2:
			{
				//delete
				try
				{
					myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, MODE_PRIVATE, null);              
					// Single quotes are doubled so that a name like O'Neil becomes O''Neil inside
					// the SQL string literal. The profile's own "ML_" database is then removed as
					// well.
					myProfiles.execSQL("DELETE FROM "+PROFILES_DATABASE_TABLE+" WHERE Name = '"+pList.get(menuInfo.position).getName().replaceAll("'", "''")+"';");
					deleteDatabase("ML_"+pList.get(menuInfo.position).getName());

					// A new pList and a new adapter keep later clicks indexing the rows now on
					// screen. Unlike onCreate, an empty result still sets an empty adapter, so
					// deleting the last profile clears the list.
					pList = new ArrayList<Profiles_List>();
					cu = myProfiles.rawQuery("SELECT * FROM Profiles;", null);
					int NameColumn = cu.getColumnIndex("Name");
					int IpColumn = cu.getColumnIndex("IP");
					int PortColumn = cu.getColumnIndex("Port");
					if (cu != null)
					{
						while(cu.moveToNext())
						{
							pList.add(new Profiles_List(cu.getString(NameColumn),cu.getString(IpColumn),cu.getString(PortColumn)));
						}
						Profiles_Adapter adapter = new Profiles_Adapter(this, pList);
						profiles.setAdapter(adapter);
					}
					Toast.makeText(this, "Profile deleted!", Toast.LENGTH_SHORT).show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Logger.dumpStacktraceToSD(this, e);
				}
				finally
				{
					safeCloseDatabase(myProfiles);
					safeCloseCursor(cu);
				}
				break;
			}
			default:
				// Ids other than 1 and 2 go to the default handling, and its result is returned.
				return super.onContextItemSelected(item);
		}

		return true;
    }

	/**
	 * Runs after onCreate and each time the activity returns to the front, for example back from
	 * Preferences. When no rows are found, the existing adapter is left in place and only the
	 * toast shows.
	 */
	public void onResume()
	{
		super.onResume();
		
		try
		{
			myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, MODE_PRIVATE, null);
			myProfiles.execSQL("CREATE TABLE IF NOT EXISTS "+PROFILES_DATABASE_TABLE+" (Name VARCHAR, IP VARCHAR, Port VARCHAR);");
			pList = new ArrayList<Profiles_List>();
			cu = myProfiles.rawQuery("SELECT * FROM Profiles;", null);
			int NameColumn = cu.getColumnIndex("Name");
			int IpColumn = cu.getColumnIndex("IP");
			int PortColumn = cu.getColumnIndex("Port");
			if (cu != null)
			{
				if(cu.getCount()>0)  
				{
					while(cu.moveToNext())
					{
						pList.add(new Profiles_List(cu.getString(NameColumn),cu.getString(IpColumn),cu.getString(PortColumn)));
					}
					Profiles_Adapter adapter = new Profiles_Adapter(this, pList);
					profiles.setAdapter(adapter);
				}
				else
				{
					Toast.makeText(this, "No Profiles found. Please create one.", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			Logger.dumpStacktraceToSD(this, e1);
		}
		finally
		{
			safeCloseDatabase(myProfiles);
			safeCloseCursor(cu);
		}
	}
	
	/**
	 * Looks up the Skin value for a profile, with the name bound as a query parameter. If the
	 * lookup throws, for example because no row matches and getString fails on the empty cursor,
	 * skinName stays "" and null is returned.
	 */
	public String getSkin(String profileName)
	{
		String skinName = "";
		try
		{
            myProfiles = openOrCreateDatabase(PROFILES_DATABASE_NAME, MODE_PRIVATE, null);     

            cu = myProfiles.rawQuery("SELECT Skin FROM Profiles WHERE Name = ?;", new String[] { profileName });
            int SkinColumn = cu.getColumnIndex("Skin");
 
            if (cu != null )
            {
                    cu.moveToFirst();
                    skinName = cu.getString(SkinColumn);
            }  
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
        finally
        {
        	safeCloseDatabase(myProfiles);
        	safeCloseCursor(cu);
        }
        if(!skinName.equals(""))
        {
        	return skinName;
        }
        else
        {
        	return null;
        }
	}
	
	private void showSimpleDialog(String title, String message, String btText, DialogInterface.OnClickListener listener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		dialog.setTitle(title);
		dialog.setMessage(message);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, btText, listener);
		
		dialog.show();
	}

	/**
	 * Opens Preferences in edit mode for the pList row at position. The no-argument constructor
	 * leaves position at 0, which selects the first row.
	 */
	class DialogClickOK implements DialogInterface.OnClickListener
	{
		int position;
		public DialogClickOK()
		{
			
		}
		
		public DialogClickOK(int pos)
		{
			this.position = pos;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Intent prefs  = new Intent(Profile.this, Preferences.class);
			prefs.putExtra("edit", "yes");
			prefs.putExtra("name", pList.get(position).getName());
			prefs.putExtra("ip", pList.get(position).getIP());
			prefs.putExtra("port", pList.get(position).getPort());
			startActivity(prefs);
		}
	}
	
    /**
     * Returns true only when a non-null cursor was closed. This lets finally blocks call it even
     * when the query never ran.
     */
    private boolean safeCloseCursor(Cursor c)
    {
    	boolean result = false;
    	if (c != null)
    	{
    		c.close();
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Returns true only when a non-null database was closed, with the same null tolerance as
     * safeCloseCursor.
     */
    private boolean safeCloseDatabase(SQLiteDatabase db)
    {
    	boolean result = false;
    	if (db != null)
    	{
    		db.close();
    		result = true;
    	}
    	return result;
    }
}
