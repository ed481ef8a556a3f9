/*
 * Searches a song database kept on the device by artist, album artist, album or song text, and
 * sends the file paths of a chosen result to a remote server. Each search opens the database
 * through findDB, runs a LIKE query, fills the adapter for that kind, shows it in the result list
 * and records the kind in searched. Tapping a row opens a context menu. Choosing a menu action, or
 * a row's add button, calls searchContext, which re-queries the paths for that entry on a
 * background thread and writes them over a socket. The starting intent supplies server address,
 * port and database name, and may name a song or album search to run at start.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class MediaLibrarySearch extends Activity
{
	private Button bt_search_artist;
	private Button bt_search_album;
	private Button bt_search_song;
	private Button bt_search_album_artist;
	private EditText ed_search_string;
	private ListView lv_results;
	/**
	 * Server address and port from the starting intent; Port is parsed to an int only when
	 * searchContext opens a socket, so a non-numeric value fails there and ends in its catch
	 * block.
	 */
	private String IPAdress;
	private String Port;
	private String dbName; //Name der aktuellen Playlist DB
	
	private SharedPreferences prefs;
	/**
	 * When set, the result list gets a plain black background and cache color hint instead of the
	 * layout's own.
	 */
	private boolean pref_disableBackground;
	
	private int searched = -1; // internal indicator, if a search has been prefored, will be a number depending on the search performed
	
	/**
	 * One adapter per search kind. Each stays referenced after another search replaces the list,
	 * and the context menu tells which one is shown by comparing identity with lv_results'
	 * adapter.
	 */
	private FastArrayAdapterArtists aa_artist;
	private FastArrayAdapterArtists aa_albumArtist;
	private FastArrayAdapterAlbums aa_album;
	private FastArrayAdapterSongs aa_song;
	
	/**
	 * Menu item ids for the result context menu, switched on in onContextItemSelected.
	 */
	protected static final int CONTEXT_PLAYNOW = 100;
	protected static final int CONTEXT_ENQUEUE = 101;
	protected static final int CONTEXT_ENQUEUE_AFTER_CURRENT = 102;
	
	/**
	 * Drawable id chosen by configureResources from MainActivity.skin.
	 */
	private static int drawable_bt_add;
	/**
	 * Last created instance, set in onCreate and returned by getInstance; null until the first
	 * creation.
	 */
	public static MediaLibrarySearch instance=null;
	
	/**
	 * Only the stored theme value "blue" gives main_ml_search; anything else, including the
	 * default "black", gives the black layout.
	 */
	private void loadLayout() {
		if(GlobalPreferences.getStringFromPreferences(this, "theme", "black").equals("blue"))
			this.setContentView(R.layout.main_ml_search);
		else
			this.setContentView(R.layout.black_main_ml_search);
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadLayout();
        
        instance = this;
        
        // Each creation installs a new default handler that wraps whichever handler was default at
        // that moment, so repeated creations chain them.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        
        //Serveradresse übernehmen
        IPAdress = this.getIntent().getExtras().getString("ip");
        // Like ip above, port and dbName come from the intent extras; an intent without extras
        // makes getExtras() return null and onCreate fail at the first of these calls.
        Port = this.getIntent().getExtras().getString("port");
        dbName = this.getIntent().getExtras().getString("dbName");
        
        //findet die Buttons und so
        bt_search_artist = (Button)findViewById(R.id.bt_ml_search_artists);
        bt_search_album = (Button)findViewById(R.id.bt_ml_search_albums);
        bt_search_song = (Button)findViewById(R.id.bt_ml_search_songs);
        bt_search_album_artist = (Button)findViewById(R.id.bt_ml_search_album_artist);
        ed_search_string = (EditText)findViewById(R.id.ed_ml_search);
        lv_results = (ListView)this.findViewById(R.id.ListView01);
        
        // preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
    	// The preference is read once here, so a change takes effect only when the activity is
    	// created again.
    	pref_disableBackground = prefs.getBoolean("disableBackground", false);
    	if(pref_disableBackground)
    	{
    		lv_results.setBackgroundColor(Color.BLACK);
    		lv_results.setCacheColorHint(Color.BLACK);
    	}
        
        // One listener serves all four search buttons and tells them apart by identity.
        MyClickListener myClick = new MyClickListener();
        
        //setzt ClickListener an allen Buttons und so
        bt_search_artist.setOnClickListener(myClick);
        bt_search_album.setOnClickListener(myClick);
        bt_search_song.setOnClickListener(myClick);
        bt_search_album_artist.setOnClickListener(myClick);
        lv_results.setOnItemClickListener(new MyItemClick());
        
        // The header shows the tapped entry: the name for artist lists, element 1 (album) of an
        // album row, element 2 (song) of a song row. The three actions are the same for every
        // list.
        lv_results.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				// Sets the header of the menu
				if (lv_results.getAdapter() == aa_artist)
				{
					menu.setHeaderTitle(aa_artist.getItem(info.position));
				}
				if (lv_results.getAdapter() == aa_albumArtist)
				{
					menu.setHeaderTitle(aa_albumArtist.getItem(info.position));
				}
				if (lv_results.getAdapter() == aa_album)
				{
					menu.setHeaderTitle(aa_album.getItem(info.position)[1]);
				}
				if (lv_results.getAdapter() == aa_song)
				{
					menu.setHeaderTitle(aa_song.getItem(info.position)[2]);
				}
				menu.add(0, CONTEXT_PLAYNOW, 0, "Play");
				menu.add(0, CONTEXT_ENQUEUE, 0, "Enqueue");
				menu.add(0, CONTEXT_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
			}
		});
        
        // KeyListener. Let's you hit enter in the search box to start
        // searching.
        ed_search_string.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean endReached = false;
                //Abfrage ob der Befehl wirklich ausgefuehrt werden soll
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && ((event.getAction() == KeyEvent.ACTION_DOWN))) {
                        // Enter pressed down runs a song search on the current text without the
                        // empty check the buttons make; empty text gives '%%' patterns that match
                        // every row with any compared column not null.
                        aa_song = searchSong(ed_search_string.getText().toString());
                lv_results.setAdapter(aa_song);
                searched = 2;
                endReached = true;
                }
            // Returning true only for the Enter press consumes it, so other keys keep their normal
            // editing behaviour.
            return endReached;
            }
            });

        // Try to execute a search if one of the playlist extras is present
        if(this.getIntent().getExtras().containsKey("playlistsearchsong"))
        {
        	String artist =
        		this.getIntent().getExtras().getString("playlistsearchsong");
        	// These calls rely on the click listeners set above, because performClick runs the
        	// search synchronously through MyClickListener. If both extras are present, the album
        	// search runs last and its list stays shown.
        	this.searchForSong(artist);
        }
        
        if(this.getIntent().getExtras().containsKey("playlistsearchalbum"))
        {
        	String album =
        		this.getIntent().getExtras().getString("playlistsearchalbum");
        	this.searchForAlbum(album);
        }
    }
    
    private void configureResources()
	{
		// Only the skin value "black" picks the black add-button drawable.
		if(MainActivity.skin.equals("black"))
			drawable_bt_add = R.drawable.black_bt_add;
		else
			drawable_bt_add = R.drawable.bt_add;
	}
    
    //Sucht einen bestimmten Song
    public void searchForSong(String artist)
    {
		// Fills the box and clicks the song button, so the search takes the same path and empty
		// check as a user click.
		ed_search_string.setText(artist);
		this.bt_search_song.performClick();
    }
    
    public void searchForAlbum(String album)
    {
    	ed_search_string.setText(album);
    	bt_search_album.performClick();
    }
    
    //Klick-Handler für die Item-Buttons
    public void myClickHandlerSearchArtist(View v)
    {
    	// Handler for a button inside a result row. The row is the button's parent layout, and its
    	// list position picks the entry. Unlike the context menu, the search kind is fixed per
    	// handler (0, artist here) and the action is always enqueue.
    	RelativeLayout vwParentRow = (RelativeLayout)v.getParent();

    	int pos = lv_results.getPositionForView(vwParentRow);

    	searchContext("ml_enqueue", 0, pos);
	}
    public void myClickHandlerSearchAlbumArtist(View v)
    {
    	// Same as above for album-artist rows, search kind 3.
    	RelativeLayout vwParentRow = (RelativeLayout)v.getParent();

    	int pos = lv_results.getPositionForView(vwParentRow);

    	searchContext("ml_enqueue", 3, pos);
	}
    public void myClickHandlerSearchAlbum(View v)
    {
    	// Same as above for album rows, search kind 1.
    	RelativeLayout vwParentRow = (RelativeLayout)v.getParent();

    	int pos = lv_results.getPositionForView(vwParentRow);

    	searchContext("ml_enqueue", 1, pos);
	}
    public void myClickHandlerSearchSong(View v)
    {
    	// Same as above for song rows, search kind 2.
    	RelativeLayout vwParentRow = (RelativeLayout)v.getParent();

    	int pos = lv_results.getPositionForView(vwParentRow);

    	searchContext("ml_enqueue", 2, pos);
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the row the menu was opened for. searched says which adapter that
		// position indexes into, because every search sets searched and the shown adapter
		// together.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean ret = true;
		
		switch (item.getItemId())
		{
		case CONTEXT_PLAYNOW:
			searchContext("ml_playnow", searched, info.position);
			break;
		case CONTEXT_ENQUEUE:
			searchContext("ml_enqueue", searched, info.position);
			break;
		case CONTEXT_ENQUEUE_AFTER_CURRENT:
			searchContext("ml_enqueue_after_current", searched, info.position);
			break;
		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}
    
    /**
     * Runs on a new thread because it opens a socket and queries the database; the caller returns
     * at once. search selects the adapter (0 artist, 1 album, 2 song, 3 album artist) and position
     * selects the entry within it.
     */
    public void searchContext(final String msg, final int search, final int position) {
        new Thread() {

            @Override
            public void run() {
                SQLiteDatabase myDB = null;
                Cursor cu = null;
                Socket theSocket = null;
                try {
                        // Both directions use UTF-16LE text lines. The reader is opened but
                        // nothing is read from it here.
                        theSocket = new Socket(IPAdress, Integer.parseInt(Port));
                        OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
                        PrintWriter out = new PrintWriter(os, true);
                        BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(), "UTF-16LE"));

                        myDB = findDB();
                        int PathColumn;
            //artist
            switch(search){
            // Each case resolves the entry to file paths with an exact-match query, then sends the
            // command line, the path count and one path per line. For example, an artist with
            // three songs gives "ml_enqueue", "3" and the three paths. A null adapter, or a search
            // value outside 0 to 3, sends nothing from the switch.
            case 0: if(aa_artist != null){
                        String artist = aa_artist.getItem(position).toString();
            
                        // Single quotes are doubled for the SQL literal: Rock'n'Roll becomes
                        // Rock''n''Roll.
                        cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Interpret = '" + artist.replaceAll("'", "''") + "'"+ ";", null);

                        PathColumn = cu.getColumnIndex("Path");
            
                        out.println(msg); // Send command to add the following entries
                        // The count goes before the paths so the receiver knows how many lines
                        // follow; it is sent even when it is zero.
                        out.println(cu.getCount());
            
                        while (cu.moveToNext())
                                out.println(cu.getString(PathColumn));

                        // The toast appears only when something was found, and goes through
                        // toastFromThread because this is not the UI thread.
                        if (cu.getCount() > 0)
                        {
                                toastFromThread("Added '" + aa_artist.getItem(position).toString() + "' to Playlist" + " (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);
                        }
                }
            break;
            //album
            case 1: if(aa_album != null){
                        // Album rows hold {artist, album}. Both must match exactly, so only the
                        // row's artist's songs on that album are sent.
                        String artist = aa_album.getItem(position)[0];
                        String album = aa_album.getItem(position)[1];

                        cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Interpret = '" + artist.replaceAll("'", "''") + "' AND Album = '" + album.replaceAll("'", "''") + "';", null);
            
                        PathColumn = cu.getColumnIndex("Path");
            
                        out.println(msg); // Send command to add the following entries
                        out.println(cu.getCount());
            
                        while (cu.moveToNext())
                                out.println(cu.getString(PathColumn));

                        if (cu.getCount() > 0)
                        {
                                toastFromThread("Added '" + album + "' to Playlist" + " (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);    
                        }
                }
            break;
            //song
            case 2: if(aa_song != null){
                        // Song rows hold {artist, album, song}. All three must match, and database
                        // rows sharing these values send each distinct path once.
                        String artist = aa_song.getItem(position)[0];
                        String album = aa_song.getItem(position)[1];
                        String song = aa_song.getItem(position)[2];

                        cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Interpret = '" + artist.replaceAll("'", "''") + "' AND Album = '" + album.replaceAll("'", "''") + "' AND Song = '" + song.replaceAll("'", "''") + "';", null);
            
                        PathColumn = cu.getColumnIndex("Path");
            
                        out.println(msg); // Send command to add the following entries
                        out.println(cu.getCount());
            
                        while (cu.moveToNext())
                                out.println(cu.getString(PathColumn));
                        
                        if (cu.getCount() > 0)
                        {
                                toastFromThread("Added '" + song + "' to Playlist" + " (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);
                        }
                }
            break;
            //albumartist
            case 3: if(aa_albumArtist != null){
                        String albumArtist = aa_albumArtist.getItem(position).toString();
            
                    // Filters on Albumartist, not Interpret, so songs with differing Interpret
                    // values but the same album artist are all included.
                    cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Albumartist = '" + albumArtist.replaceAll("'", "''") + "'"+ ";", null);

                    PathColumn = cu.getColumnIndex("Path");
            
                    out.println(msg); // Send command to add the following entries
                    out.println(cu.getCount());
            
                        while (cu.moveToNext())
                                out.println(cu.getString(PathColumn));

                        if (cu.getCount() > 0)
                        {
                                toastFromThread("Added '" + aa_albumArtist.getItem(position).toString() + "' to Playlist" + " (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);
                        }
                }
            break;
            }
                        // For play-now, the paths are followed by a play command.
                        if (msg.equals("ml_playnow"))
                                out.println("play");

                        out.close();
                        in.close();
                        theSocket.close();
                } catch (Exception e) {
                        e.getStackTrace();
                        // Any failure, such as a bad port number, an unreachable server or a query
                        // error, is logged to the SD card; the user gets no message.
                        Logger.dumpStacktraceToSD(MediaLibrarySearch.this, e);
                }
                finally{
                    // Socket, cursor and database are closed whether the send succeeded or failed.
                    try {
                        // Guarded because theSocket is still null when connecting failed, and
                        // close would then throw before the cursor and database are closed.
                        theSocket.close();
                    } catch (Exception e) {
                    }
                    safeCloseCursor(cu);
                    safeCloseDatabase(myDB);
                }
            }
        }.start();
    }
    
    //Wrapper method um aus dem Thread heraus den Toast auszulösen
    private void toastFromThread(final String message, final int length)
    {
    	// Toasts must be shown from the UI thread; this posts the display there for callers on
    	// worker threads such as searchContext.
    	runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				Toast.makeText(MediaLibrarySearch.this, message, length).show();
			}
    		
    	});
    }
    
    /**
     * Runs on the UI thread from the click listener, so it shows its toast directly. It returns
     * the distinct Interpret values containing the text, sorted case-insensitively. On any error
     * it returns the adapter filled so far, possibly empty, and finally still closes the database.
     */
    private FastArrayAdapterArtists searchArtist(String searchString)
	{
		SQLiteDatabase myDB = null;
		Cursor cu = null;

		FastArrayAdapterArtists aa = new FastArrayAdapterArtists(this, 0);

		try
		{
			myDB = findDB();
			
			cu = myDB.rawQuery("Select DISTINCT Interpret FROM Songs WHERE Interpret LIKE '%" + searchString.replaceAll("'", "''") + "%' ORDER BY Interpret COLLATE NOCASE ASC;", null);

			if (cu.getCount() == 0)
			{
				Toast.makeText(this, "Nothing found", Toast.LENGTH_SHORT).show();
			}

			int ArtistColumn = cu.getColumnIndex("Interpret");
			while (cu.moveToNext())
			{
				aa.add(cu.getString(ArtistColumn));
			}

			return aa;
		}
		catch (Exception e)
		{
			Logger.dumpStacktraceToSD(this, e);
			e.printStackTrace();

			return aa;
		}
		finally
		{
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);
		}
	}
    
    /**
     * Same as searchArtist, but over Albumartist, with adapter mode 1 instead of 0.
     */
    private FastArrayAdapterArtists searchAlbumArtist(String searchString)
	{
		SQLiteDatabase myDB = null;
		Cursor cu = null;

		FastArrayAdapterArtists aa = new FastArrayAdapterArtists(this, 1);

		try
		{
			myDB = findDB();
			
			cu = myDB.rawQuery("Select DISTINCT Albumartist FROM Songs WHERE Albumartist LIKE '%" + searchString.replaceAll("'", "''") + "%' ORDER BY Albumartist COLLATE NOCASE ASC;", null);

			if (cu.getCount() == 0)
			{
				Toast.makeText(this, "Nothing found", Toast.LENGTH_SHORT).show();
			}

			int AlbumArtistColumn = cu.getColumnIndex("Albumartist");
			while (cu.moveToNext())
			{
				aa.add(cu.getString(AlbumArtistColumn));
			}

			return aa;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.dumpStacktraceToSD(this, e);

			return aa;
		}
		finally
		{
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);
		}
	}

	/**
	 * Matches the text against artist, album artist or album, and lists distinct artist and album
	 * pairs in query order, unsorted. A row matched only by Albumartist is still listed under its
	 * Interpret value, which searchContext then uses for the exact match.
	 */
	private FastArrayAdapterAlbums searchAlbum(String searchString)
	{
		SQLiteDatabase myDB = null;
		Cursor cu = null;

		FastArrayAdapterAlbums aa = new FastArrayAdapterAlbums(this);

		try
		{
			myDB = findDB();
			
			cu = myDB.rawQuery("Select DISTINCT Interpret, Album FROM Songs WHERE Interpret LIKE '%" + searchString.replaceAll("'", "''") + "%' OR Albumartist LIKE '%" + searchString.replaceAll("'", "''") + "%' OR Album LIKE '%" + searchString.replaceAll("'", "''") + "%';", null);

			if (cu.getCount() == 0)
			{
				Toast.makeText(this, "Nothing found", Toast.LENGTH_SHORT).show();
			}

			int ArtistColumn = cu.getColumnIndex("Interpret");
			int AlbumColumn = cu.getColumnIndex("Album");
			while (cu.moveToNext())
			{
				aa.add(new String[]
					{ cu.getString(ArtistColumn), cu.getString(AlbumColumn) });
			}

			return aa;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.dumpStacktraceToSD(this, e);

			return aa;
		}
		finally
		{
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);
		}
	}

	/**
	 * Matches the text against artist, album artist, album or song title and adds one {artist,
	 * album, song} row per matching database row; without DISTINCT, the same song can appear more
	 * than once.
	 */
	private FastArrayAdapterSongs searchSong(String searchString)
	{
		SQLiteDatabase myDB = null;
		Cursor cu = null;

		FastArrayAdapterSongs aa = new FastArrayAdapterSongs(this);

		try
		{
			myDB = findDB();
			
			cu = myDB.rawQuery("Select Interpret, Album, Song FROM Songs WHERE Interpret LIKE '%" + searchString.replaceAll("'", "''") + "%' OR Albumartist LIKE '%" + searchString.replaceAll("'", "''") + "%' OR Album LIKE '%" + searchString.replaceAll("'", "''") + "%' OR Song LIKE '%" + searchString.replaceAll("'", "''") + "%';", null);

			if (cu.getCount() == 0)
			{
				Toast.makeText(this, "Nothing found", Toast.LENGTH_SHORT).show();
			}

			int ArtistColumn = cu.getColumnIndex("Interpret");
			int AlbumColumn = cu.getColumnIndex("Album");
			int SongColumn = cu.getColumnIndex("Song");
			while (cu.moveToNext())
			{
				aa.add(new String[]{cu.getString(ArtistColumn), cu.getString(AlbumColumn), cu.getString(SongColumn) });
			}

			return aa;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.dumpStacktraceToSD(this, e);

			return aa;
		}
		finally
		{
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);
		}
	}

    
    //ClickListener-Klasse für die ganzen Buttons
	class MyClickListener implements View.OnClickListener
	{
		/**
		 * Each button runs its search only for non-empty text, shows the new adapter and records
		 * its kind in searched; with empty text, the previous list and searched value stay.
		 */
		public void onClick(View v)
		{

			//Sucht nach Artists
			if (v == bt_search_artist)
			{
				if (!ed_search_string.getText().toString().equals(""))
				{
					aa_artist = searchArtist(ed_search_string.getText().toString());
					lv_results.setAdapter(aa_artist);
					searched = 0;
				}
			}
			//Sucht nach Albums
			if (v == bt_search_album)
			{
				if (!ed_search_string.getText().toString().equals(""))
				{
					aa_album = searchAlbum(ed_search_string.getText().toString());
					lv_results.setAdapter(aa_album);
					searched = 1;
				}
			}
			//Sucht nach Songs
			if (v == bt_search_song)
			{
				if (!ed_search_string.getText().toString().equals(""))
				{
					aa_song = searchSong(ed_search_string.getText().toString());
					lv_results.setAdapter(aa_song);
					searched = 2;                                
				}
			}
			//Sucht nach Album Artists
			if (v == bt_search_album_artist)
			{
				if (!ed_search_string.getText().toString().equals(""))
				{
					aa_albumArtist = searchAlbumArtist(ed_search_string.getText().toString());
					lv_results.setAdapter(aa_albumArtist);
					searched = 3;
				}
			}
		}
	}

	//ClickListener für die Artists, Albums, Songs etc.
	class MyItemClick implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// A plain tap opens the same context menu as a long press, so every row action goes
			// through onContextItemSelected.
			v.showContextMenu();
		}
		
	}

	/**
	 * A database file at aWARemote/database/<dbName>.sqlite on external storage is used when it
	 * exists; otherwise the app's private database named dbName is opened, and created if it does
	 * not exist.
	 */
	private SQLiteDatabase findDB()
	{
		// erstellt Instanz der DB File und greift auf Pfad zu
		File dbPath = new File(Environment.getExternalStorageDirectory() + "/aWARemote/database/" + dbName + ".sqlite");
		if (dbPath.exists() && dbPath.isFile())    // Gucken ob sqlite Datenbank existiert
		{
			return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		}
		else
		{
			return openOrCreateDatabase(dbName, MODE_PRIVATE, null);
		}
	}

	/**
	 * Returns true when something was closed; the callers shown ignore the result.
	 */
	private boolean safeCloseCursor(Cursor c)
	{
		if (c != null)
		{
			c.close();
			return true;
		}

		return false;
	}

	private boolean safeCloseDatabase(SQLiteDatabase db)
	{
		if (db != null)
		{
			db.close();
			return true;
		}

		return false;
	}
	
	public static MediaLibrarySearch getInstance()
	{
		return instance;
	}
	
	// OnKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back calls MainActivity.goToHomeScreen, the volume keys call awc, and menu opens the
		// options menu; these keys are reported handled, and all others go to super.
		boolean endReached = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			MainActivity.goToHomeScreen();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			awc.volumeUp();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			awc.volumeDown();
			break;
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			break;
		default:
			endReached = super.onKeyDown(keyCode, event);
		}
		
    	return endReached;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean endReached = true;
		
		switch(keyCode)
		{
		// Volume key releases are reported handled without calling super, matching onKeyDown, so
		// the default handling does not run for them.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		default:
			endReached = super.onKeyUp(keyCode, event);
		}
		
    	return endReached;
	}
}
