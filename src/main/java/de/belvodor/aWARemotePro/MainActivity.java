/*
 * Runs the main screen of a remote control that talks to a media server over TCP and keeps a local
 * SQLite copy of the server's media library for browsing. Setup reads the server address and
 * preferences, builds ten tabs, checks the server version and then loads artists, genres and album
 * artists from the Songs table on a worker thread. Browsing narrows a shared Filter step by step
 * from genre to artist or album artist, then album and song, and the Play and Enqueue actions send
 * the matching file paths to the server. Each server exchange opens a fresh socket and writes
 * UTF-16LE text lines, and worker threads hand their results back to the UI thread through
 * Handlers. Album song counts and covers are filled lazily for the rows near the screen, and
 * covers are cached as JPEG files on external storage.
 */
package de.belvodor.aWARemotePro;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Extends ActivityGroup so the Playback, Playlist, Search and Equalizer tabs can host embedded
 * activities through the local activity manager, while the five browse tabs are plain list views
 * inside this activity's own layout.
 */
public class MainActivity extends ActivityGroup {
	/**
	 * Server address and port taken from the launching intent; they are public and static, so any
	 * class can read them, and onDestroy sets both to null.
	 */
	public static String IPAdress;
	public static String Port;
	private String dbName;
	/**
	 * Both instance and own point at the most recently created activity; the static helpers
	 * refreshSettings and goToHomeScreen go through own, so they need setupViews to have run
	 * first.
	 */
	public static MainActivity instance;
	/**
	 * Folder under external storage that holds both the database subfolder and the covers cache.
	 */
	public static final String DBFOLDER = "/aWARemote";
	
	private static MainActivity own;
	/**
	 * Genre name last picked in the Genres tab, used to build the genre queries in the item click
	 * handler.
	 */
	private static String currentGenre = "";
	
	int gesamt = 0;
	
	/**
	 * Theme name from the stored preferences, defaulting to black; loadLayout sets it, and
	 * configureDrawables and setActiveTab read it.
	 */
	public static String skin;
	/**
	 * These resource IDs are chosen by configureDrawables for the current theme, so the rest of
	 * the code can use one name per icon whichever skin is active.
	 */
	private static int menuicon_playlist;
	private static int menuicon_playlists;
	private static int menuicon_play;
	private static int menuicon_songs;
	private static int menuicon_search;
	private static int menuicon_equalizer;
	private static int menuicon_genre;
	private static int menuicon_artists;
	private static int menuicon_albums;
	private static int menuicon_albumartists;
	private static int drawable_cd_small;
	private static int selected_tab_background;
	private static int defaultText;
	
	/**
	 * Only the exact value blue picks the blue layout; every other stored theme falls back to the
	 * black one.
	 */
	private void loadLayout(){
		skin = GlobalPreferences.getStringFromPreferences(this, "theme", "black");
		if(skin.equals("blue")){
			setContentView(R.layout.main2);
		} else{
			setContentView(R.layout.black_main2);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadLayout must run first: it sets skin, which configureDrawables reads on the next
		// line, and it inflates the views that setupViews looks up.
		loadLayout();
		configureDrawables(skin);
		instance = this;
		// Set as the default for every thread of the process, so it also covers the worker threads
		// started later that have no handler of their own.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
		setupViews();
	}
	
	/**
	 * Any skin other than blue gets the black icon set and its own text colour; both themes share
	 * the same selected-tab background resource.
	 */
	private void configureDrawables(String skin){
		if(skin.equals("blue")){
			menuicon_albumartists = R.drawable.menuicon_albumartist;
			menuicon_albums = R.drawable.menuicon_albums;
			menuicon_artists = R.drawable.menuicon_artists;
			menuicon_equalizer = R.drawable.menuicon_equalizer;
			menuicon_genre = R.drawable.menuicon_genre;
			menuicon_play = R.drawable.menuicon_playback;
			menuicon_playlist = R.drawable.menuicon_playlist;
			menuicon_playlists = R.drawable.menuicon_playlists;
			menuicon_search = R.drawable.menuicon_search;
			menuicon_songs = R.drawable.menuicon_songs;
			selected_tab_background = R.drawable.black_tab_bg;
			drawable_cd_small = R.drawable.cd_small;
			defaultText = Color.parseColor("#0bb5db");
		} else{
			menuicon_albumartists = R.drawable.black_menuicon_albumartist;
			menuicon_albums = R.drawable.black_menuicon_albums;
			menuicon_artists = R.drawable.black_menuicon_artists;
			menuicon_equalizer = R.drawable.black_menuicon_equalizer;
			menuicon_genre = R.drawable.black_menuicon_genre;
			menuicon_play = R.drawable.black_menuicon_playback;
			menuicon_playlist = R.drawable.black_menuicon_playlist;
			menuicon_playlists = R.drawable.black_menuicon_playlists;
			menuicon_search = R.drawable.black_menuicon_search;
			menuicon_songs = R.drawable.black_menuicon_songs;
			selected_tab_background = R.drawable.black_tab_bg;
			defaultText = Color.parseColor("#EEEEEE");
			drawable_cd_small = R.drawable.black_cd_small;
		}
	}

	/**
	 * Order matters here: getSettings fills IPAdress, Port and dbName before the tab intents copy
	 * them, and findDB needs dbName. The tabs, letter bar and list views must exist before the
	 * version check, because a matching version starts printMediaLibrary, which fills those lists.
	 * The check runs on the UI thread, so startup can wait for the connect limit and the read
	 * limit of checkServerVersion, about four seconds at most.
	 */
	public void setupViews() {
		own = this;
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		getSettings();

		letterScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView02);
		// The letter bar starts hidden; the tab listener shows it only on the Artists, Album
		// Artists and Albums tabs.
		letterScrollView.setVisibility(View.GONE);
		tabScroll = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);

		// Tabs auf Intents vorbereiten
		playback = new Intent(this, awc.class);
		// Each embedded tab activity receives the server address as extras; the search tab also
		// receives the database name.
		playback.putExtra("ip", IPAdress);
		playback.putExtra("port", Port);

		playlist = new Intent(this, Playlist.class);
		playlist.putExtra("ip", IPAdress);
		playlist.putExtra("port", Port);

		equalizer = new Intent(this, Equalizer.class);
		equalizer.putExtra("ip", IPAdress);
		equalizer.putExtra("port", Port);

		mediaLibrarySearch = new Intent(this, MediaLibrarySearch.class);
		mediaLibrarySearch.putExtra("ip", IPAdress);
		mediaLibrarySearch.putExtra("port", Port);
		mediaLibrarySearch.putExtra("dbName", dbName);

		tv_filter_genre = (TextView) findViewById(R.id.tv_filter_genre);
		tv_filter_artist = (TextView) findViewById(R.id.tv_filter_artist);
		tv_filter_album_artist = (TextView) findViewById(R.id.tv_filter_album_artist);
		tv_filter_album = (TextView) findViewById(R.id.tv_filter_album);
		// One listener serves all four filter labels and tells them apart by comparing the clicked
		// view.
		TextViewClick filterLabelClick = new TextViewClick();
		tv_filter_genre.setOnClickListener(filterLabelClick);
		tv_filter_artist.setOnClickListener(filterLabelClick);
		tv_filter_album_artist.setOnClickListener(filterLabelClick);
		tv_filter_album.setOnClickListener(filterLabelClick);

		// A one-row album list holding only the Show all Albums entry, whose num of -2 marks it as
		// a placeholder row that the lazy loaders skip.
		albums_empty = new ArrayList<pictureList>();
		albums_empty.add(new pictureList("Show all Albums", -2, null, false));

		// Opens the existing library database, or an empty private one, before any list is filled.
		myDB = findDB();
		prepareTabs();
		prepareLetterButtons();
		findListViews();
		setContextMenus();
		// Registered after prepareTabs, so the listener is not called while the tabs are being
		// built.
		tabChanged = new TabChangedListener();
		mTabHost.setOnTabChangedListener(tabChanged);

		// check for server version
		int version = checkServerVersion();
		// -1 means the server could not be reached or sent no number. Only the expected version
		// loads the library. Both error dialogs close this activity when OK is pressed.
		if (version == -1) {
			showSimpleDialog("Server Version",
					"Unable to check Server Version.\nEnsure that IP and Port are correct and try again.", "OK",
					new DialogClickOK());
		} else if (version == awc.expectedversion) {
			// Only a matching server version loads the library into the lists.
			printMediaLibrary();
		} else if ((version != awc.expectedversion) && (version != -1)) {
			showSimpleDialog("Server Version wrong", "Check www.remote-server.example for new Server.", "OK",
					new DialogClickOK());
		}

		filter = new Filter();
	}

	/**
	 * Resets every tab to the same unselected look: transparent background, width fitted to its
	 * label, fixed padding and a small bold title in the theme colour. setActiveTab is called
	 * right after it to mark one tab, so together they move the highlight on each tab change.
	 */
	private void setTabsBackground(TabHost tabhost, Drawable drawable) {
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#00000000"));
			tabhost.getTabWidget().getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
			TextView tv1 = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tabhost.getTabWidget().getChildAt(i).setPadding(7, 3, 7, 9);
			tv1.setTextColor(defaultText);
			tv1.setTextSize(11f);
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	/**
	 * Only the black skin uses the selected-tab resource; any other skin gets a translucent colour
	 * fill instead. Padding is set again afterwards because assigning a new background can change
	 * a view's padding.
	 */
	private void setActiveTab(TabHost tabhost, int pos) {
		if(skin.equals("black"))
			tabhost.getTabWidget().getChildAt(pos).setBackgroundResource(selected_tab_background);
		else
			mTabHost.getTabWidget().getChildAt(pos).setBackgroundColor(Color.parseColor("#500cc3ec"));
		tabhost.getTabWidget().getChildAt(pos).setPadding(7, 3, 7, 9);
	}

	/**
	 * Builds a one-button alert whose listener decides what the button does; in setup it is always
	 * DialogClickOK.
	 */
	private void showSimpleDialog(String title, String message, String btText, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, btText, listener);
		dialog.show();
	}

	/**
	 * Ends this activity with RESULT_OK; both version-check error dialogs use it.
	 */
	class DialogClickOK implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Sends "getVersion" and parses the first reply line, waiting at most 2000 ms to connect and
	 * 2000 ms for the reply. Any failure returns -1. A non-numeric reply also gives -1, but shows
	 * no toast.
	 */
	private int checkServerVersion() {
		int version = -1;
		Socket theSocket = new Socket();
		try {
			// A non-numeric port makes Integer.parseInt throw NumberFormatException, which lands
			// in the last catch and returns -1 without a toast.
			SocketAddress adr = new InetSocketAddress(IPAdress, Integer.parseInt(Port));
			// connect has its own 2000 ms limit; setSoTimeout then limits how long readLine may
			// block.
			theSocket.connect(adr, 2000);
			theSocket.setSoTimeout(2000);

			// Every server exchange in this class uses UTF-16LE text lines written through an
			// auto-flushing PrintWriter, so each println is sent at once.
			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
			final PrintWriter out = new PrintWriter(os, true);
			final BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
					"UTF-16LE"));

			out.println("getVersion");
			String input = in.readLine();
			// A connection closed by the server gives null, so version stays -1.
			if (input != null)
				version = Integer.parseInt(input);

			out.close();
			in.close();
			os.close();
			theSocket.close();
		} catch (SocketTimeoutException ste) {
			Toast.makeText(this, "Connection Timeout. Check IP and Port settings.", Toast.LENGTH_LONG).show();
			version = -1;
			ste.printStackTrace();
			Logger.dumpStacktraceToSD(this, ste);
		} catch (UnknownHostException ukH) {
			Toast.makeText(this, "Host not found. Check IP and Port Settings.", Toast.LENGTH_LONG).show();
			version = -1;
			ukH.printStackTrace();
			Logger.dumpStacktraceToSD(this, ukH);
		} catch (IOException e) {
			Toast.makeText(this, "Error while connecting: " + e.getMessage() + "\nCheck your Firewall settings!",
					Toast.LENGTH_LONG).show();
			version = -1;
			e.printStackTrace();
			Logger.dumpStacktraceToSD(this, e);
		} catch (Exception ex) {
			version = -1;
			ex.printStackTrace();
			Logger.dumpStacktraceToSD(this, ex);
		} finally {
			// Closing again in finally covers the failure paths, where the close calls at the end
			// of the try block were skipped.
			try {
				theSocket.close();
			} catch (IOException e) {
			}
		}

		return version;
	}

	// WiFi Lock
	private WifiManager.WifiLock lock;
	private WifiManager wifi;

	// Wake Lock
	private PowerManager.WakeLock wakeLock;

	/**
	 * Checking isHeld first keeps acquire and release balanced, so repeated calls from getSettings
	 * and onDestroy never release a lock that is not held or stack extra holds. The lock must
	 * already exist, so getSettings has to create it first.
	 */
	private void switchWiFiLock(boolean flag) {
		if (flag == true) {
			if (!lock.isHeld()) {
				lock.acquire();
			}
		} else {
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	/**
	 * Same held-check pattern as the WiFi lock, driven by the keepScreenOn preference; a
	 * SCREEN_DIM wake lock keeps the screen on, possibly dimmed, while held.
	 */
	private void switchWakeLock(boolean flag) {
		if (flag == true) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} else {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	// Enable or disable WiFi Lock
	private final static String strWiFilock = "wifilock";
	// Pause playback on incoming call
	private final static String strPauseOnCall = "pauseOnCall";
	// Disable Background for better scrolling
	private final static String strDisableBackground = "disableBackground";
	// Disable preloading album covers, if you're on a slow network
	private final static String strLoad3gMode = "3gMode";
	// Keep the screen on
	private final static String strWakeLock = "keepScreenOn";
	// Show an empty Library Dialog on start?
	private final static String strShowEmptyDialog = "showEmptyDialog";
	// Stop trying to load album covers by loading them all to the device?
	private final static String strStopLoadCovers = "stopLoadCovers";
	
	// Functions used for pausing on call
	private boolean pref_pauseOnCall;
	/**
	 * Call-state listening for the pause-on-call option goes through this manager; it may be null
	 * on devices without telephony, and every use checks for that.
	 */
	private TelephonyManager telephonyManager;
	private PhoneListener listener;

	private boolean pref_wifiLock;
	private boolean pref_disableBackground;
	private boolean pref_3gMode;
	private boolean pref_wakeLock;
	private boolean showEmptyDialog;
	private boolean pref_stopLoadCovers;

	/**
	 * Default shared preferences, loaded in getSettings.
	 */
	public SharedPreferences prefs = null;

	/**
	 * Reads the ip, port and dbName extras, so the launching intent must carry them, otherwise
	 * getExtras returns null and this throws, and then reads the seven boolean preferences. It can
	 * run again through refreshSettings, so it reuses the existing locks and detaches the old
	 * phone listener instead of stacking new ones.
	 */
	private void getSettings() {
		IPAdress = getIntent().getExtras().getString("ip");
		Port = getIntent().getExtras().getString("port");
		dbName = getIntent().getExtras().getString("dbName");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pref_wifiLock = prefs.getBoolean(strWiFilock, false);
		pref_pauseOnCall = prefs.getBoolean(strPauseOnCall, false);
		pref_disableBackground = prefs.getBoolean(strDisableBackground, false);
		pref_3gMode = prefs.getBoolean(strLoad3gMode, false);
		pref_wakeLock = prefs.getBoolean(strWakeLock, false);
		// showEmptyDialog is the only setting that defaults to true; the No answer of the
		// empty-library dialog stores it as false.
		showEmptyDialog = prefs.getBoolean(strShowEmptyDialog, true);
		pref_stopLoadCovers = prefs.getBoolean(strStopLoadCovers, false);

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener of an earlier run is let go, so only the new one follows calls.
		if (listener != null && telephonyManager != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		// Built with the current address and port, so a changed server takes effect after
		// refreshSettings.
		listener = new PhoneListener(IPAdress, Port, false);

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Prevent from recreating WifiLock
		if (lock == null)
			lock = wifi.createWifiLock("aWARemote WiFi Lock");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Same reuse as the WiFi lock, so a second getSettings call keeps the wake lock it may
		// already hold.
		if(wakeLock == null)
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "aWARemote Wake Lock");

		// Call-state events are requested only when pause-on-call is on; otherwise the listener is
		// detached. Both paths skip the call when there is no TelephonyManager.
		if (pref_pauseOnCall) {
			if (telephonyManager != null) {
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
				listener.setEnabled(true);
			}
		} else if (telephonyManager != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}

		// The locks follow the stored preferences every time, so turning a setting off and calling
		// refreshSettings releases the matching lock.
		if (pref_wifiLock)
			switchWiFiLock(true);
		else
			switchWiFiLock(false);
		if (pref_wakeLock)
			switchWakeLock(true);
		else
			switchWakeLock(false);
	}

	/**
	 * Static entry point so any class can re-apply changed preferences to the running activity; it
	 * needs own from setupViews, otherwise it throws NullPointerException.
	 */
	public static void refreshSettings() {
		own.getSettings();
	}

	/**
	 * The tab order fixes the indexes used all over this class: 0 Playback, 1 Playlist, 2 Genres,
	 * 3 Artists, 4 Album Artists, 5 Albums, 6 Songs, 7 Playlists, 8 Search, 9 Equalizer. Adding or
	 * moving a tab means updating onKeyDown, TabChangedListener, LetterClick and every click
	 * handler that calls setCurrentTab.
	 */
	private void prepareTabs() {
		Resources res = getResources();

		// Removing old embedded activities lets this run again without keeping stale tab
		// activities, and setup must receive the manager before any intent-backed tab is added.
		getLocalActivityManager().removeAllActivities();
		mTabHost.setup(this.getLocalActivityManager());

		mTabHost.addTab(mTabHost.newTabSpec("Playback").setIndicator("Playback", res.getDrawable(menuicon_play)).setContent(playback));
		mTabHost.addTab(mTabHost.newTabSpec("Playlist").setIndicator("Playlist", res.getDrawable(menuicon_playlist)).setContent(playlist));
		mTabHost.addTab(mTabHost.newTabSpec("Genres").setIndicator("Genres", res.getDrawable(menuicon_genre)).setContent(R.id.genrelist));
		mTabHost.addTab(mTabHost.newTabSpec("Artists").setIndicator("Artists", res.getDrawable(menuicon_artists)).setContent(R.id.artistslist));
		mTabHost.addTab(mTabHost.newTabSpec("Album Artists").setIndicator("Album Artists", res.getDrawable(menuicon_albumartists)).setContent(R.id.albumartistlist));
		mTabHost.addTab(mTabHost.newTabSpec("Albums").setIndicator("Albums", res.getDrawable(menuicon_albums)).setContent(R.id.albumlist));
		mTabHost.addTab(mTabHost.newTabSpec("Songs").setIndicator("Songs", res.getDrawable(menuicon_songs)).setContent(R.id.songslist));
		mTabHost.addTab(mTabHost.newTabSpec("Playlists").setIndicator("Playlists", res.getDrawable(menuicon_playlists)).setContent(R.id.pllist));
		mTabHost.addTab(mTabHost.newTabSpec("Search").setIndicator("Search", res.getDrawable(menuicon_search)).setContent(mediaLibrarySearch));
		mTabHost.addTab(mTabHost.newTabSpec("Equalizer").setIndicator("Equalizer", res.getDrawable(menuicon_equalizer)).setContent(equalizer));

		setTabsBackground(mTabHost, res.getDrawable(selected_tab_background));
		setActiveTab(mTabHost, 0);
	}

	/**
	 * Jumps the albums list to the first entry for a letter-bar button and starts the lazy count
	 * and cover load from that row. The label # picks the first album whose name begins with a
	 * digit 0 to 9; any other label is matched with a case-sensitive startsWith and skips rows
	 * whose num is -2. Example: with rows Show all Albums (-2), Abbey, Sunrise, pressing S lands
	 * on Sunrise at index 2 rather than on the placeholder. With no match the list does not move.
	 */
	private void setPositionOnList(List<pictureList> list, ListView lv, String letter) {
		if (list != null) {
			int i = list.size();
			if (letter.equals("#")) {
				int selectPosition = i - 1;
				for (int h = 0; h < i; h++) {
					if (list.get(h).getAlbum().startsWith("0") || list.get(h).getAlbum().startsWith("1")
							|| list.get(h).getAlbum().startsWith("2") || list.get(h).getAlbum().startsWith("3")
							|| list.get(h).getAlbum().startsWith("4") || list.get(h).getAlbum().startsWith("5")
							|| list.get(h).getAlbum().startsWith("6") || list.get(h).getAlbum().startsWith("7")
							|| list.get(h).getAlbum().startsWith("8") || list.get(h).getAlbum().startsWith("9")) {
						selectPosition = h;
						lv.setSelection(selectPosition);
						refreshNumberSongsAndCoverForAlbums(selectPosition);
						break;
					}
				}
			} else {
				for (int h = 0; h < i; h++) {
					if (list.get(h).getNum() != -2 && list.get(h).getAlbum().toString().startsWith(letter)) {
						lv.setSelection(h);
						refreshNumberSongsAndCoverForAlbums(h);
						break;
					}
				}
			}
		}
	}

	/**
	 * Same letter jump for the artist and album-artist lists, which hold plain strings. The list
	 * view passed in decides which count refresher runs, so any other ListView would only scroll.
	 * Example: pressing # on Artists with rows 99 Lights, Alpha selects index 0 and counts albums
	 * from there.
	 */
	private void setPositionOnSimpleList(ButtonAdapterArtists ba, ListView lv, String letter) {
		if (ba != null) {
			int i = ba.getCount();
			if (letter.equals("#")) {
				int selectPosition = i - 1;
				for (int h = 0; h < i; h++) {
					if (ba.getItem(h).startsWith("0") || ba.getItem(h).startsWith("1") || ba.getItem(h).startsWith("2")
							|| ba.getItem(h).startsWith("3") || ba.getItem(h).startsWith("4")
							|| ba.getItem(h).startsWith("5") || ba.getItem(h).startsWith("6")
							|| ba.getItem(h).startsWith("7") || ba.getItem(h).startsWith("8")
							|| ba.getItem(h).startsWith("9")) {
						selectPosition = h;
						lv.setSelection(selectPosition);
						if (lv == listViewArtists)
							refreshNumberAlbumsForArtists(selectPosition);
						if (lv == listViewAlbumArtists)
							refreshNumberAlbumsForAlbumArtists(selectPosition);
						break;
					}
				}
			} else {
				for (int h = 0; h < i; h++) {
					if (ba.getNum(h) != -2 && ba.getItem(h).startsWith(letter)) {
						if (lv == listViewArtists)
							refreshNumberAlbumsForArtists(h);
						if (lv == listViewAlbumArtists)
							refreshNumberAlbumsForAlbumArtists(h);
						lv.setSelection(h);
						break;
					}
				}
			}
		}
	}

	/**
	 * All 27 buttons share one LetterClick, which reads the pressed button's own text, so the
	 * labels in the layout are the search keys.
	 */
	private void prepareLetterButtons() {
		letterClick = new LetterClick();
		Button0_9 = (Button) findViewById(R.id.Button0_9);
		ButtonA = (Button) findViewById(R.id.ButtonA);
		ButtonB = (Button) findViewById(R.id.ButtonB);
		ButtonC = (Button) findViewById(R.id.ButtonC);
		ButtonD = (Button) findViewById(R.id.ButtonD);
		ButtonE = (Button) findViewById(R.id.ButtonE);
		ButtonF = (Button) findViewById(R.id.ButtonF);
		ButtonG = (Button) findViewById(R.id.ButtonG);
		ButtonH = (Button) findViewById(R.id.ButtonH);
		ButtonI = (Button) findViewById(R.id.ButtonI);
		ButtonJ = (Button) findViewById(R.id.ButtonJ);
		ButtonK = (Button) findViewById(R.id.ButtonK);
		ButtonL = (Button) findViewById(R.id.ButtonL);
		ButtonM = (Button) findViewById(R.id.ButtonM);
		ButtonN = (Button) findViewById(R.id.ButtonN);
		ButtonO = (Button) findViewById(R.id.ButtonO);
		ButtonP = (Button) findViewById(R.id.ButtonP);
		ButtonQ = (Button) findViewById(R.id.ButtonQ);
		ButtonR = (Button) findViewById(R.id.ButtonR);
		ButtonS = (Button) findViewById(R.id.ButtonS);
		ButtonT = (Button) findViewById(R.id.ButtonT);
		ButtonU = (Button) findViewById(R.id.ButtonU);
		ButtonV = (Button) findViewById(R.id.ButtonV);
		ButtonW = (Button) findViewById(R.id.ButtonW);
		ButtonX = (Button) findViewById(R.id.ButtonX);
		ButtonY = (Button) findViewById(R.id.ButtonY);
		ButtonZ = (Button) findViewById(R.id.ButtonZ);

		Button0_9.setOnClickListener(letterClick);
		ButtonA.setOnClickListener(letterClick);
		ButtonB.setOnClickListener(letterClick);
		ButtonC.setOnClickListener(letterClick);
		ButtonD.setOnClickListener(letterClick);
		ButtonE.setOnClickListener(letterClick);
		ButtonF.setOnClickListener(letterClick);
		ButtonG.setOnClickListener(letterClick);
		ButtonH.setOnClickListener(letterClick);
		ButtonI.setOnClickListener(letterClick);
		ButtonJ.setOnClickListener(letterClick);
		ButtonK.setOnClickListener(letterClick);
		ButtonL.setOnClickListener(letterClick);
		ButtonM.setOnClickListener(letterClick);
		ButtonN.setOnClickListener(letterClick);
		ButtonO.setOnClickListener(letterClick);
		ButtonP.setOnClickListener(letterClick);
		ButtonQ.setOnClickListener(letterClick);
		ButtonR.setOnClickListener(letterClick);
		ButtonS.setOnClickListener(letterClick);
		ButtonT.setOnClickListener(letterClick);
		ButtonU.setOnClickListener(letterClick);
		ButtonV.setOnClickListener(letterClick);
		ButtonW.setOnClickListener(letterClick);
		ButtonX.setOnClickListener(letterClick);
		ButtonY.setOnClickListener(letterClick);
		ButtonZ.setOnClickListener(letterClick);
	}

	/**
	 * With disableBackground on, the whole layout turns black and every list gets a matching black
	 * cache colour hint plus fast scrolling; otherwise the theme background stays.
	 */
	private void findListViews() {
		listViewArtists = (ListView) findViewById(R.id.artistslist);
		listViewAlbums = (ListView) findViewById(R.id.albumlist);
		listViewSongs = (ListView) findViewById(R.id.songslist);
		listViewPlaylists = (ListView) findViewById(R.id.pllist);
		listViewGenres = (ListView) findViewById(R.id.genrelist);
		listViewAlbumArtists = (ListView) findViewById(R.id.albumartistlist);

		if (pref_disableBackground) {
			LinearLayout l = (LinearLayout) findViewById(R.id.Layout);
			l.setBackgroundColor(Color.BLACK);

			listViewArtists.setCacheColorHint(0xff000000);
			listViewAlbums.setCacheColorHint(0xff000000);
			listViewSongs.setCacheColorHint(0xff000000);
			listViewPlaylists.setCacheColorHint(0xff000000);
			listViewGenres.setCacheColorHint(0xff000000);
			listViewAlbumArtists.setCacheColorHint(0xff000000);

			listViewArtists.setFastScrollEnabled(true);
			listViewAlbums.setFastScrollEnabled(true);
			listViewSongs.setFastScrollEnabled(true);
			listViewPlaylists.setFastScrollEnabled(true);
			listViewGenres.setFastScrollEnabled(true);
			listViewAlbumArtists.setFastScrollEnabled(true);
		}

		// One click listener serves all six lists and tells them apart by parent; scroll listening
		// is only needed on the three lists whose rows are filled lazily.
		itemClick = new ItemClickListener();
		ScrollListener scrl = new ScrollListener();
		listViewArtists.setOnItemClickListener(itemClick);
		listViewAlbums.setOnItemClickListener(itemClick);
		listViewSongs.setOnItemClickListener(itemClick);
		listViewPlaylists.setOnItemClickListener(itemClick);
		listViewGenres.setOnItemClickListener(itemClick);
		listViewAlbumArtists.setOnItemClickListener(itemClick);
		listViewArtists.setOnScrollListener(scrl);
		listViewAlbumArtists.setOnScrollListener(scrl);
		listViewAlbums.setOnScrollListener(scrl);

		// Platzhalter für Alben Listview
		albums = new ArrayList<pictureList>();
		// Until a browse choice is made the albums list shows just the Show all Albums row, marked
		// with num -2 so the loaders skip it.
		albums.add(new pictureList("Show all Albums", -2, null, false));
		pa_albums = new pictureAdapter(this, albums, 1);
		listViewAlbums.setAdapter(pa_albums);

		// Platzhalter für Songs Listview
		aa_songs = new FastArrayAdapter(this);
		// The songs list starts with a hint row and cannot be clicked; clicking an album in
		// ItemClickListener enables it again.
		aa_songs.add("Select an Album first!");
		listViewSongs.setAdapter(aa_songs);
		listViewSongs.setClickable(false);
		listViewSongs.setLongClickable(false);
	}

	/**
	 * Shows a Still Loading row at once, then reads the library on a worker thread. An empty Songs
	 * table, or any exception, goes to emptyLibraryHandler; otherwise the adapters are filled off
	 * the UI thread and startMessageHandler attaches them on it. Genres and album artists get new
	 * adapters only when their queries return rows.
	 */
	private void printMediaLibrary() {
		// Temporärer Eintrag solange Artists Listview leer
		aa_artists = new ButtonAdapterArtists(this, 1);
		aa_artists.add("Still Loading...", -2);
		listViewArtists.setAdapter(aa_artists);

		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				// MIN_PRIORITY is 1, so this thread runs at 4, below the normal priority of 5.
				setPriority(Thread.MIN_PRIORITY + 3);
				synchronized (this) {
					try {

						cu = myDB.rawQuery("SELECT DISTINCT Interpret FROM Songs ORDER BY Interpret COLLATE NOCASE ASC;", null);
						// The artist count alone decides whether the library counts as empty;
						// genres and album artists are only read when artists exist.
						if (cu.getCount() <= 0) {
							emptyLibraryHandler.sendMessage(Message.obtain(emptyLibraryHandler));
						} else {
							int ArtistsColumn = cu.getColumnIndex("Interpret");
							aa_artists = new ButtonAdapterArtists(MainActivity.this, 1);

							if (cu != null) {
								while (cu.moveToNext()) {
									aa_artists.add(cu.getString(ArtistsColumn), -1);
								}
								// Starts the album counts for the first 30 artist rows in yet
								// another thread.
								refreshNumberAlbumsForArtists(0);
							}
							safeCloseCursor(cu);

							cu = myDB.rawQuery("SELECT DISTINCT Genre FROM Songs ORDER BY Genre COLLATE NOCASE ASC;", null);
							if (cu.getCount() > 0) {
								int GenreColumn = cu.getColumnIndex("Genre");
								aa_genres = new ButtonAdapter(MainActivity.this, "genres");
								while (cu.moveToNext()) {
									aa_genres.add(cu.getString(GenreColumn));
								}
							}
							safeCloseCursor(cu);

							cu = myDB.rawQuery("SELECT DISTINCT Albumartist FROM Songs ORDER BY Albumartist COLLATE NOCASE ASC;", null);
							if (cu.getCount() > 0) {
								int AlbumartistColumn = cu.getColumnIndex("Albumartist");
								aa_albumArtists = new ButtonAdapterArtists(MainActivity.this, 2);

								while (cu.moveToNext()) {
									aa_albumArtists.add(cu.getString(AlbumartistColumn), -1);
								}
								refreshNumberAlbumsForAlbumArtists(0);
							}

							safeCloseCursor(cu);
							// Sent only after all three cursors have been read and closed.
							startMessageHandler.sendMessage(Message.obtain(startMessageHandler));
						}
					} catch (SQLiteException sqle) {
						emptyLibraryHandler.sendMessage(Message.obtain(emptyLibraryHandler));
						sqle.printStackTrace();
						Logger.dumpStacktraceToSD(MainActivity.this, sqle);
					} catch (Exception ex) {
						emptyLibraryHandler.sendMessage(Message.obtain(emptyLibraryHandler));
						ex.printStackTrace();
						Logger.dumpStacktraceToSD(MainActivity.this, ex);
					} finally {
						// Closing again here covers an exception between a query and its close.
						safeCloseCursor(cu);
					}
				}
			}
		}.start();
	}

	/**
	 * Finds the row from the clicked child view's parent and enqueues that artist; the parent must
	 * be a RelativeLayout, or the cast throws ClassCastException.
	 */
	public void myClickHandlerArtists(View v) {
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		posi_artist = listViewArtists.getPositionForView(vwParentRow);
		ArtistContext(msgEnqueue);
	}

	public void myClickHandlerAlbums(View v) {
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		posi_album = listViewAlbums.getPositionForView(vwParentRow);
		AlbumContext(msgEnqueue);
	}

	/**
	 * Leaves posi_artist at -1; later album clicks in ItemClickListener read that value and give
	 * song rows the default disc picture until an artist position is set again.
	 */
	public void myClickHandlerAlbumsAll(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		posi_artist = -1;
		posi_album = listViewAlbums.getPositionForView(vwParentRow);
		AlbumContext(msgEnqueue);
	}

	/**
	 * Song rows have a LinearLayout parent; posi_song is read later by the worker thread in
	 * SongContext.
	 */
	public void myClickHandlerSongs(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		posi_song = listViewSongs.getPositionForView(vwParentRow);
		SongContext(msgEnqueue);
	}

	/**
	 * Genre rows also have a LinearLayout parent; posi_genre is read later by GenreContext's
	 * worker.
	 */
	public void myClickHandlerGenres(View v) {
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		posi_genre = listViewGenres.getPositionForView(vwParentRow);
		GenreContext(msgEnqueue);
	}

	/**
	 * Album-artist rows have a RelativeLayout parent, like artist rows.
	 */
	public void myClickHandlerAlbumArtists(View v) {
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		posi_albumArtist = listViewAlbumArtists.getPositionForView(vwParentRow);
		AlbumArtistContext(msgEnqueue);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 0 with RESULT_OK and a non-empty location starts the sync. location is read
		// again by updateMessageHandler. Without one, the library that Sync Library closed opens again.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				location = data.getStringExtra("location");
				if (location != null && !location.equals("")) {
					updateML();
				}
			} else {
				myDB = findDB();
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Turns off clicks and focus on the five browse lists while they show the empty-library
	 * notice; the playlists list is left alone.
	 */
	private void disableEnableListViews(boolean flag) {
		listViewAlbums.setClickable(flag);
		listViewArtists.setClickable(flag);
		listViewSongs.setClickable(flag);
		listViewAlbumArtists.setClickable(flag);
		listViewGenres.setClickable(flag);

		listViewAlbums.setEnabled(flag);
		listViewArtists.setEnabled(flag);
		listViewSongs.setEnabled(flag);
		listViewAlbumArtists.setEnabled(flag);
		listViewGenres.setEnabled(flag);
	}

	/**
	 * commit writes synchronously, so the value is stored before the next getSettings reads it.
	 */
	public void writeBooleanPref(String pref, Boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putBoolean(pref, value);
		spe.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Every menu id returns true, including unknown ones, so no item falls through to default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.preferences:
			Intent in = new Intent(this, GlobalPreferences.class);
			startActivity(in);
			break;

		// Yes sends clearPlaylist in a background SendMsgThread and empties the local playlist
		// view at once; a bad port number is swallowed and nothing is sent.
		case R.id.clearPlaylist:
			final AlertDialog clearPlaylistAlertDialog = new AlertDialog.Builder(this).create();
			clearPlaylistAlertDialog.setTitle("Clear Playlist");
			clearPlaylistAlertDialog.setMessage("Do you really want to remove all entries from playlist?");
			clearPlaylistAlertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						SendMsgThread msg = new SendMsgThread("clearPlaylist", IPAdress, Integer.parseInt(Port));
						msg.start();
						Playlist.clearPlaylist();
					} catch (Exception e) {
					}

				}
			});
			clearPlaylistAlertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearPlaylistAlertDialog.dismiss();
				}
			});
			clearPlaylistAlertDialog.show();
			break;

		// Sends startWA on a worker thread and waits for the reply line; only the reply WAstarted
		// counts as success, and any other reply shows an error toast. The progress dialog is
		// dismissed on every path, including a connection failure.
		case R.id.StartWinamp:
			final ProgressDialog myProgressDialog = ProgressDialog.show(this, "Please wait...", "Starting Winamp...",
					true);
			new Thread() {
				public void run() {
					try {
						Socket listenSocket = new Socket(IPAdress, Integer.parseInt(Port));
						BufferedReader in = new BufferedReader(new InputStreamReader(listenSocket.getInputStream(),
								"UTF-16LE"));
						OutputStreamWriter os = new OutputStreamWriter(listenSocket.getOutputStream(), "UTF-16LE");
						PrintWriter out = new PrintWriter(os, true);
						out.println("startWA");
						out.flush();

						String msg = in.readLine();
						listenSocket.close();
						if (msg.equals("WAstarted")) {
							myProgressDialog.dismiss();
						} else {
							toastFromThread("Error starting Winamp", Toast.LENGTH_SHORT);
							myProgressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					myProgressDialog.dismiss();
				}
			}.start();
			break;

		// Closes the shared cursor and the database before the location picker opens, because a
		// sync deletes and recreates the database file. The request code is activityresult, 0,
		// which onActivityResult handles.
		case R.id.refresh:
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);

			Intent i = new Intent(this, ML_Location.class);
			startActivityForResult(i, activityresult);
			break;

		// After Yes the poweroff command is sent in the background and this activity finishes with
		// RESULT_OK right away, without waiting for the send.
		case R.id.shutdownpc:
			final AlertDialog shutdownAlertDialog = new AlertDialog.Builder(this).create();
			shutdownAlertDialog.setTitle("Shutdown");
			shutdownAlertDialog.setMessage("Do you really want to shutdown the computer?");
			shutdownAlertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						SendMsgThread t = new SendMsgThread("poweroff", IPAdress, Integer.parseInt(Port));
						t.start();
						MainActivity.this.setResult(RESULT_OK);
						MainActivity.this.finish();
					} catch (Exception e) {

					}

				}
			});
			shutdownAlertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shutdownAlertDialog.dismiss();
				}
			});
			shutdownAlertDialog.show();
			break;

		// Sends startstopVis in the background and reads no reply.
		case R.id.Visualization:
			try {
				SendMsgThread vis = new SendMsgThread("startstopVis", IPAdress, Integer.parseInt(Port));
				vis.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Opens a fixed web page in whatever app handles ACTION_VIEW for that address.
		case R.id.likefacebook:
			Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.facebook.com/pages/ExamplePage/000000000000000"));
			startActivity(fbIntent);
			break;
		}
		return true;
	}

	/**
	 * Asks the server to rebuild its library and blocks a worker thread until the first reply
	 * line. Only the reply finished continues with the download in updateMessageHandler; any other
	 * reply just ends. The database is closed either way, and the progress dialog is dismissed
	 * after any outcome.
	 */
	private void updateML() {
		final ProgressDialog myProgressDialog2 = ProgressDialog.show(MainActivity.this, "Please Wait...",
				"Updating Media Library on host machine...", true);

		new Thread() {
			public void run() {
				synchronized (this) {
					try {
						Socket listenSocket = new Socket(IPAdress, Integer.parseInt(Port));
						OutputStreamWriter os = new OutputStreamWriter(listenSocket.getOutputStream(), "UTF-16LE");
						PrintWriter out = new PrintWriter(os, true);
						BufferedReader in = new BufferedReader(new InputStreamReader(listenSocket.getInputStream(),
								"UTF-16LE"));
						out.println("updateML");

						String response = in.readLine();
						if (response.equals("finished")) {
							updateMessageHandler.sendMessage(Message.obtain(updateMessageHandler));
						}
						// Closed here because updateMessageHandler deletes the database file next.
						myDB.close();

						listenSocket.close();
						in.close();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						Logger.dumpStacktraceToSD(MainActivity.this, e);
					}
					myProgressDialog2.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Puts one notice row with num -2 into a single adapter shared by all five browse lists and
	 * disables them, then offers a sync. Yes opens the location picker with request code 0; No
	 * stores showEmptyDialog as false so later launches skip the dialog. The dialog only shows
	 * while that setting is true, and a failure to show it is ignored.
	 */
	private Handler emptyLibraryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reuses the existing artist adapter when there is one, so it is cleared before the
			// notice row goes in.
			if (aa_artists != null) {
				aa_artists.clear();
			} else {
				aa_artists = new ButtonAdapterArtists(MainActivity.this, 1);
			}
			
			aa_artists.add("Library is empty. Press Menu -> Sync Library.", -2);
			listViewArtists.setAdapter(aa_artists);
			listViewAlbums.setAdapter(aa_artists);
			listViewAlbumArtists.setAdapter(aa_artists);
			listViewGenres.setAdapter(aa_artists);
			listViewSongs.setAdapter(aa_artists);
			
			disableEnableListViews(false);

			final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Media Library");
			alertDialog
					.setMessage("Your Media Library appears\nto be empty.\nDo you want to download it from HostMachine now?\n\nYou can do it manually later by\npressing Menu -> Sync Library.");
			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					safeCloseCursor(cu);
					Intent i = new Intent(MainActivity.this, ML_Location.class);
					startActivityForResult(i, activityresult);
				}
			});
			alertDialog.setButton2("No, later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					writeBooleanPref(strShowEmptyDialog, false);
				}
			});
			if (showEmptyDialog) {
				try {
					alertDialog.show();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Runs on the UI thread after printMediaLibrary's worker has built the adapters, and enables
	 * the lists again that an earlier empty-library notice may have disabled.
	 */
	private Handler startMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			disableEnableListViews(true);
			listViewArtists.setAdapter(aa_artists);
			listViewSongs.setAdapter(aa_songs);
			listViewAlbums.setAdapter(pa_albums);
			listViewGenres.setAdapter(aa_genres);
			listViewAlbumArtists.setAdapter(aa_albumArtists);
		}
	};

	/**
	 * Downloads the whole library after the server reports finished. The worker closes and deletes
	 * the old database, recreates it in app storage when the chosen location is internal or in the
	 * external database folder when storage is mounted, then reads a count line and that many
	 * record lines. All rows go in one transaction that is marked successful only after every line
	 * is read, so an error part-way leaves the new table empty.
	 */
	private Handler updateMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final ProgressDialog myProgressDialog = new ProgressDialog(MainActivity.this);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myProgressDialog.setMessage("Loading new entries...");
			// Not cancelable, because the database is deleted and rebuilt while it shows.
			myProgressDialog.setCancelable(false);
			myProgressDialog.show();

			new Thread() {
				public synchronized void run() {
					try {
						final Socket listenSocket = new Socket(IPAdress, Integer.parseInt(Port));
						final OutputStreamWriter os = new OutputStreamWriter(listenSocket.getOutputStream(),
								"UTF-16LE");
						final PrintWriter out = new PrintWriter(os, true);
						final BufferedReader in = new BufferedReader(new InputStreamReader(
								listenSocket.getInputStream(), "UTF-16LE"));

						// Closed before deletion so the file is not in use; deleteDB clears both
						// the external file and the app-private database.
						safeCloseDatabase(myDB);
						deleteDB();

						// location comes from the ML_Location result stored in onActivityResult.
						if (location.equals("internal")) {
							myDB = openOrCreateDatabase(dbName, MODE_PRIVATE, null);
						} else if (checkSDCardState() == 0) {
							if (checkFolder()) {
								myDB = SQLiteDatabase.openOrCreateDatabase(new File(Environment
										.getExternalStorageDirectory()
										+ DBFOLDER + "/database/" + dbName + ".sqlite"), null);
							} else {
								File cache = makeFolder();
								myDB = SQLiteDatabase.openOrCreateDatabase(cache + "/" + dbName + ".sqlite", null);
							}
						}

						// The column order here matches the seven-slot array from cutIncomingData:
						// artist, album, title, path, track number, genre, album artist.
						myDB.execSQL("CREATE TABLE IF NOT EXISTS Songs (Interpret VARCHAR, Album VARCHAR, Song VARCHAR, Path VARCHAR, TrackNo Integer, Genre VARCHAR, Albumartist VARCHAR);");

						out.println("getMediaLibrary");

						// The first reply line is the record count and also the progress maximum;
						// a non-number throws to the outer catch before any record is read.
						int num = Integer.parseInt(in.readLine());
						myProgressDialog.setMax(num);

						myDB.beginTransaction();
						try {
							// With a count of zero the transaction is never marked successful, so
							// nothing is committed.
							if (num > 0) {
								SQLiteStatement ss = myDB.compileStatement("INSERT INTO Songs VALUES (?, ?, ?, ?, ?, ?, ?)");
								for (int i = 0; i < num; i++) {
									String line = in.readLine();
									String[] values = cutIncomingData(line);
									// A null from cutIncomingData, for fewer than eight fields or
									// an unreadable length, skips that record but still counts it
									// toward num.
									if (values != null) {
										ss.bindString(1, values[0]);
										ss.bindString(2, values[1]);
										ss.bindString(3, values[2]);
										ss.bindString(4, values[3]);
										// The track number is bound as text; the column's INTEGER
										// affinity makes SQLite store numeric text as an integer,
										// so ORDER BY TrackNo sorts numerically.
										ss.bindString(5, values[4]);
										ss.bindString(6, values[5]);
										ss.bindString(7, values[6]);
										ss.executeInsert();
									}
									// Progress is updated every 500 records: for 1200 records it
									// is set at 0, 500 and 1000, and the dialog is dismissed after
									// the loop.
									if (i % 500 == 0) {
										myProgressDialog.setProgress(i);
									}
								}
								myDB.setTransactionSuccessful();
							}
						} catch (SQLiteException e1) {
							e1.printStackTrace();
							Logger.dumpStacktraceToSD(MainActivity.this, e1);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.dumpStacktraceToSD(MainActivity.this, e);
						} finally {
							// endTransaction commits only if setTransactionSuccessful ran; the
							// database is closed here and reopened by findDB in messageHandler.
							myDB.endTransaction();
							myDB.close();
						}

						listenSocket.close();
						in.close();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					myProgressDialog.dismiss();
					// Sent even when the download failed, so the lists are always reloaded from
					// whatever database now exists.
					messageHandler.sendMessage(Message.obtain(messageHandler));
				}
			}.start();
		}
	};

	/**
	 * Reopens the database, reloads the lists and offers a full cover download. Choosing Yes also
	 * sets stopLoadCovers, which stops the per-row loader from asking the server for covers from
	 * then on.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			myDB = findDB();
			printMediaLibrary();
			Toast.makeText(MainActivity.this, "Sync complete!", Toast.LENGTH_SHORT).show();

			final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Download Album Thumbnails");
			alertDialog
					.setMessage("Now, after Library is synced,\nit is recommended to sync album covers as well.\nThis will take space on your SD Card (1000 Covers take ~10MB), could take some time, but will give a huge speed boost to library performance!\nDo you want to sync covers now?");
			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadAllAlbumThumbs(MainActivity.this);
					writeBooleanPref(strStopLoadCovers, true);
					pref_stopLoadCovers = true;
				}
			});
			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	};
	
	/**
	 * Splits one library record line. The line holds seven length fields and then the data, all
	 * separated by semicolons; the data tokens are joined back with semicolons so semicolons
	 * inside names survive, and the lengths then cut the data in the order path, title, artist,
	 * album, genre, track number, with album artist taking the rest. Fewer than eight tokens gives
	 * null. Example: 5;2;1;1;4;1;1;C/x.mHiAZRock7V gives path C/x.m, title Hi, artist A, album Z,
	 * genre Rock, track 7 and album artist V.
	 */
	private String[] cutIncomingData(String in) {
		String[] result = null;
		StringTokenizer st = new StringTokenizer(in, ";");
		if (st.countTokens() < 8) {
			return result;
		} else {
			int overall = 0;
			StringBuffer sb = new StringBuffer();
			String rest = "";
			try {
				// A non-numeric length throws NumberFormatException before result exists, so the
				// method returns null and the record is skipped.
				int pathLen = Integer.valueOf(st.nextToken());
				int titleLen = Integer.valueOf(st.nextToken());
				int artistLen = Integer.valueOf(st.nextToken());
				int albumLen = Integer.valueOf(st.nextToken());
				int genreLen = Integer.valueOf(st.nextToken());
				int trackNoLen = Integer.valueOf(st.nextToken());
				int albumArtistLen = Integer.valueOf(st.nextToken());

				while (st.hasMoreTokens()) {
					sb.append(st.nextToken());
					sb.append(";");
				}
				// Removes the semicolon appended after the last token, which the loop always adds.
				sb.deleteCharAt(sb.length() - 1); // remove trailing ;
				
				rest = sb.toString();

				// Slots follow the table column order, not the order of the length fields, which
				// is why the indexes below jump around.
				result = new String[7];
				
				result[3] = rest.substring(overall, overall + pathLen);
				overall = overall + pathLen;
				result[2] = rest.substring(overall, overall + titleLen);
				overall = overall + titleLen;
				result[0] = rest.substring(overall, overall + artistLen);
				overall = overall + artistLen;
				result[1] = rest.substring(overall, overall + albumLen);
				overall = overall + albumLen;
				result[5] = rest.substring(overall, overall + genreLen);
				overall = overall + genreLen;
				result[4] = rest.substring(overall, overall + trackNoLen);
				overall = overall + trackNoLen;
				// Album artist takes everything left, so its length field is not needed for the
				// cut.
				result[6] = rest.substring(overall, rest.length());
				overall = overall + albumArtistLen;
			} catch (NumberFormatException nfe) {
				Logger.dumpStacktraceToSD(this, nfe, new String[] {
						in,
						rest
				});
			} catch (Exception e) {
				// Any other failure, such as a length running past the end of the data, keeps the
				// slots already cut, fills the rest with Unknown and returns that partial record,
				// which is still inserted.
				for(int i = 0; i < result.length; i++){
					if(result[i] == null)
						result[i] = "Unknown";
				}
				Logger.dumpStacktraceToSD(this, e, new String[] {
						in,
						"Length of Incoming: " + in.length(),
						rest,
						"Length of raw Data: " + rest.length(),
						"Artist:       " + result[0],
						"Album:        " + result[1],
						"Title:        " + result[2],
						"Path:         " + result[3],
						"TrackNo:      " + result[4],
						"Genre:        " + result[5],
						"Album Artist: " + result[6]
				});
			}
		}
		return result;
	}

	/**
	 * Creates the external database folder when needed and returns it; used when checkFolder found
	 * no such folder.
	 */
	private File makeFolder() {
		File pathToSd = Environment.getExternalStorageDirectory();
		File appPath = new File(pathToSd + DBFOLDER + "/" + "database");
		if (!appPath.exists())
			appPath.mkdirs();
		return appPath;
	}

	/**
	 * True only for an existing directory, so a plain file with that name counts as missing.
	 */
	private boolean checkFolder() {
		File pathToSd = Environment.getExternalStorageDirectory();
		File dbPath = new File(pathToSd + DBFOLDER + "/" + "database");
		if (dbPath.exists() && dbPath.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the storage state to a code: 0 mounted writable, 1 read-only, 2 removed or unmounted,
	 * -1 any other state. Callers in this class only test for 0.
	 */
	private int checkSDCardState() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED))
			return 0;
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			return 1;
		else if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED))
			return 2;
		else
			return -1;
	}

	/**
	 * Returns the covers folder path, creating it on first use, or null when external storage is
	 * not mounted writable; every cover read and write goes through here.
	 */
	private String getImageCacheFolder() {
		if (checkSDCardState() == 0) {
			File pathToSd = Environment.getExternalStorageDirectory();
			File imgPath = new File(pathToSd + DBFOLDER + "/" + "covers");
			if (!imgPath.exists()) {
				imgPath.mkdirs();
			}
			return imgPath.getAbsolutePath();
		} else
			return null;
	}

	/**
	 * Album names become file names directly. Comparing canonical paths keeps the result inside
	 * the covers folder: a name such as ../x resolves outside it and gives null, as does any path
	 * error, and callers then skip the file.
	 */
	private File getImageCacheFile(String filename) {
		String folder = getImageCacheFolder();
		if (folder == null)
			return null;
		File f = new File(folder + "/" + filename);
		try {
			String base = new File(folder).getCanonicalPath();
			if (!f.getCanonicalPath().startsWith(base + File.separator))
				return null;
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	/**
	 * Stores a cover as a quality-100 JPEG named after the album, mapping an empty name to _ the
	 * same way getImageFromSDCard does. An existing file is never overwritten and a null bitmap
	 * writes nothing. recycleAfterSave lets callers that only cache the image free it; the row
	 * loader passes false because it still shows the bitmap.
	 */
	private void writeImageToSDCard(Bitmap bi, String filename, boolean recycleAfterSave) {
		FileOutputStream fos = null;
		if (filename.equals("")) {
			filename = "_";
		}
		File f = getImageCacheFile(filename);

		if (f != null) {
			try {
				if (!f.exists() && bi != null)
					if (f.createNewFile()) {
						fos = new FileOutputStream(f);
						bi.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (recycleAfterSave && bi != null) {
						bi.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null when storage is unavailable, the name is rejected, or the file cannot be
	 * decoded; BitmapFactory.decodeFile also returns null for a missing file.
	 */
	private Bitmap getImageFromSDCard(String filename) {
		String path = getImageCacheFolder();
		if (filename.equals("")) {
			filename = "_";
		}
		if (path != null) {
			File f = getImageCacheFile(filename);
			if (f == null)
				return null;
			return BitmapFactory.decodeFile(f.getPath());
		} else
			return null;
	}

	/**
	 * Reuses the open database when there is one; otherwise prefers the external file if it exists
	 * and falls back to the app-private database of the same name, which openOrCreateDatabase
	 * creates when absent. A fresh private database has no Songs table, so printMediaLibrary's
	 * first query fails into the empty-library path.
	 */
	private SQLiteDatabase findDB() {
		File dbPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DBFOLDER + "/database/"
				+ dbName + ".sqlite");
		if (myDB != null && myDB.isOpen()) {
			return myDB;
		} else if (dbPath.exists() && dbPath.isFile()) {
			return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		}

		else {
			return openOrCreateDatabase(dbName, MODE_PRIVATE, null);
		}
	}

	/**
	 * Removes the library from both places it may live, so findDB cannot later pick up a stale
	 * copy.
	 */
	private void deleteDB() {
		File dbPath = new File(Environment.getExternalStorageDirectory() + DBFOLDER + "/database/" + dbName
				+ ".sqlite");
		if (dbPath.exists() && dbPath.isFile())
			dbPath.delete();
		if (dbPath.exists())
			dbPath.delete();
		deleteDatabase(dbName);
	}

	/**
	 * Null-tolerant close; the return value tells whether close was called, and callers here
	 * ignore it.
	 */
	private boolean safeCloseCursor(Cursor c) {
		if (c != null) {
			c.close();
			return true;
		} else
			return false;
	}

	private boolean safeCloseDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
			return true;
		} else
			return false;
	}

	/**
	 * Long-press menus per list. Each offers Play, Enqueue and Enqueue after current, whose ids
	 * onContextItemSelected maps to the matching Context method. The artist, album and
	 * album-artist menus appear only while their own adapter is attached and never for a Show all
	 * row, so the shared empty-library adapter and placeholder rows get no menu.
	 */
	private void setContextMenus() {
		listViewArtists.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if (listViewArtists.getAdapter() == aa_artists) {
					if (!(aa_artists.getItem(info.position).equals("Show all Artists"))) {
						// onContextItemSelected sets posi_artist again from the menu info, and
						// that later value is what the enqueue thread reads.
						posi_artist = listViewArtists.getSelectedItemPosition();
						menu.add(0, CONTEXT_ARTIST_PLAY, 0, "Play");
						menu.add(0, CONTEXT_ARTIST_ENQUEUE, 0, "Enqueue");
						menu.add(0, CONTEXT_ARTIST_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
						menu.setHeaderTitle(aa_artists.getItem(info.position));
					}
				}
			}
		});
		listViewAlbums.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if (listViewAlbums.getAdapter() == pa_albums) {
					if (!pa_albums.getItem(info.position).getAlbum().equals("Show all Albums")) {
						menu.add(0, CONTEXT_ALBUM_PLAY, 0, "Play");
						menu.add(0, CONTEXT_ALBUM_ENQUEUE, 0, "Enqueue");
						menu.add(0, CONTEXT_ALBUM_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
						if (listViewAlbums.getAdapter() == (pa_albums)) {
							menu.setHeaderTitle(pa_albums.getItem(info.position).getAlbum());
						}
					}
				}
			}
		});
		listViewSongs.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The song menu waits until an album has filled songs and skips the hint row; its
				// title comes from the song adapter.
				if (songs != null) {
					if (!listViewSongs.getItemAtPosition(info.position).toString().equals("Select an Album first!")) {
						menu.add(0, CONTEXT_SONG_PLAY, 0, "Play");
						menu.add(0, CONTEXT_SONG_ENQUEUE, 0, "Enqueue");
						menu.add(0, CONTEXT_SONG_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
						menu.setHeaderTitle(pa_songs.getItem(info.position).getAlbum());
					}
				}
			}
		});
		// The playlist and genre menus have no guard and always appear.
		listViewPlaylists.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				menu.add(0, CONTEXT_PLAYLIST_PLAY, 0, "Play");
				menu.add(0, CONTEXT_PLAYLIST_ENQUEUE, 0, "Enqueue");
				menu.add(0, CONTEXT_PLAYLIST_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
				menu.setHeaderTitle(aa_playlists.getItem(info.position).getPlaylistname());
			}
		});
		listViewGenres.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				menu.add(0, CONTEXT_GENRE_PLAY, 0, "Play");
				menu.add(0, CONTEXT_GENRE_ENQUEUE, 0, "Enqueue");
				menu.add(0, CONTEXT_GENRE_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
				menu.setHeaderTitle(aa_genres.getItem(info.position));
			}
		});
		listViewAlbumArtists.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if (listViewAlbumArtists.getAdapter() == (aa_albumArtists)) {
					if (!aa_albumArtists.getItem(info.position).equals("Show all Album Artists")) {
						menu.add(0, CONTEXT_ALBUM_ARTIST_PLAY, 0, "Play");
						menu.add(0, CONTEXT_ALBUM_ARTIST_ENQUEUE, 0, "Enqueue");
						menu.add(0, CONTEXT_ALBUM_ARTIST_ENQUEUE_AFTER_CURRENT, 0, "Enqueue after current");
						menu.setHeaderTitle(aa_albumArtists.getItem(info.position));
					}
				}
			}
		});
	}

	/**
	 * Each id from 0 to 17 belongs to one list and one action. The row position is stored in the
	 * list's posi_ field before the call, because the worker thread started by the Context method
	 * reads that field rather than an argument; playlists pass the position directly instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_ARTIST_PLAY:
			posi_artist = menuInfo.position;
			ArtistContext(msgPlayNow);
			break;
		case CONTEXT_ARTIST_ENQUEUE:
			posi_artist = menuInfo.position;
			ArtistContext(msgEnqueue);
			break;
		case CONTEXT_ARTIST_ENQUEUE_AFTER_CURRENT:
			posi_artist = menuInfo.position;
			ArtistContext(msgEnqueueAfterCurrent);
			break;
		case CONTEXT_ALBUM_PLAY:
			posi_album = menuInfo.position;
			AlbumContext(msgPlayNow);
			break;
		case CONTEXT_ALBUM_ENQUEUE:
			posi_album = menuInfo.position;
			AlbumContext(msgEnqueue);
			break;
		case CONTEXT_ALBUM_ENQUEUE_AFTER_CURRENT:
			posi_album = menuInfo.position;
			AlbumContext(msgEnqueueAfterCurrent);
			break;
		case CONTEXT_SONG_PLAY:
			posi_song = menuInfo.position;
			SongContext(msgPlayNow);
			break;
		case CONTEXT_SONG_ENQUEUE:
			posi_song = menuInfo.position;
			SongContext(msgEnqueue);
			break;
		case CONTEXT_SONG_ENQUEUE_AFTER_CURRENT:
			posi_song = menuInfo.position;
			SongContext(msgEnqueueAfterCurrent);
			break;
		case CONTEXT_PLAYLIST_PLAY:
			PlaylistContext(msgPlaylistPlayNow, menuInfo.position);
			break;
		case CONTEXT_PLAYLIST_ENQUEUE:
			PlaylistContext(msgPlaylistEnqueue, menuInfo.position);
			break;
		case CONTEXT_PLAYLIST_ENQUEUE_AFTER_CURRENT:
			PlaylistContext(msgPlaylistEnqueueAfterCurrent, menuInfo.position);
			break;
		case CONTEXT_GENRE_PLAY:
			posi_genre = menuInfo.position;
			GenreContext(msgPlayNow);
			break;
		case CONTEXT_GENRE_ENQUEUE:
			posi_genre = menuInfo.position;
			GenreContext(msgEnqueue);
			break;
		case CONTEXT_GENRE_ENQUEUE_AFTER_CURRENT:
			posi_genre = menuInfo.position;
			GenreContext(msgEnqueueAfterCurrent);
			break;
		case CONTEXT_ALBUM_ARTIST_PLAY:
			posi_albumArtist = menuInfo.position;
			AlbumArtistContext(msgPlayNow);
			break;
		case CONTEXT_ALBUM_ARTIST_ENQUEUE:
			posi_albumArtist = menuInfo.position;
			AlbumArtistContext(msgEnqueue);
			break;
		case CONTEXT_ALBUM_ARTIST_ENQUEUE_AFTER_CURRENT:
			posi_albumArtist = menuInfo.position;
			AlbumArtistContext(msgEnqueueAfterCurrent);
			break;
		}
		return true;
	}

	/**
	 * Sends one album's songs to the server on a worker thread. The wire order is the command
	 * line, the path count, each path, and a final play line only for play-now. With active
	 * filters their WHERE clause is ANDed with the album name; paths are distinct and sorted by
	 * track number. Single quotes in the name are doubled to fit the SQL string literal.
	 */
	public void AlbumContext(final String msg) {
		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
							"UTF-16LE"));
					if (filter.getNumFilters() > 0) {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE " + filter.getWhereString()
								+ " AND Album = '" + albums.get(posi_album).getAlbum().toString().replaceAll("'", "''")
								+ "' ORDER BY TrackNo ASC;", null);
					} else {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Album = '"
								+ albums.get(posi_album).getAlbum().toString().replaceAll("'", "''")
								+ "' ORDER BY TrackNo ASC;", null);
					}

					String msg_added = (albums.get(posi_album).getAlbum().toString());
					// The toast reports the row count before anything is sent, so it shows even if
					// sending fails afterwards.
					toastFromThread("Added '" + msg_added + "' to Playlist (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);

					int PathColumn = cu.getColumnIndex("Path");
					out.println(msg);
					out.println(cu.getCount());

					if (cu != null) {
						while (cu.moveToNext()) {
							out.println(cu.getString(PathColumn));
						}
					}
					if (msg.equals(msgPlayNow)) {
						out.println("play");
					}
					out.close();
					in.close();
					theSocket.close();
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(MainActivity.this, e);
					e.printStackTrace();
				} finally {
					safeCloseCursor(cu);
				}
			}
		}.start();
	}

	/**
	 * Same message format as AlbumContext, but the query uses only the genre and ignores the other
	 * filter parts, and paths are neither made distinct nor sorted.
	 */
	public void GenreContext(final String msg) {
		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
							"UTF-16LE"));
					cu = myDB.rawQuery("SELECT Path FROM Songs WHERE Genre = '"
							+ aa_genres.getItem(posi_genre).replaceAll("'", "''") + "';", null);
					toastFromThread("Added '" + aa_genres.getItem(posi_genre) + "' to Playlist (" + cu.getCount()
							+ " Items)", Toast.LENGTH_SHORT);

					int PathColumn = cu.getColumnIndex("Path");
					out.println(msg);
					out.println(cu.getCount());

					if (cu != null) {
						while (cu.moveToNext()) {
							out.println(cu.getString(PathColumn));
						}
					}
					if (msg.equals(msgPlayNow)) {
						out.println("play");
					}
					out.close();
					in.close();
					theSocket.close();
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(MainActivity.this, e);
					e.getStackTrace();
				} finally {
					safeCloseCursor(cu);
				}
			}
		}.start();
	}

	/**
	 * Same message format; the album artist name is ANDed with the active filter, with distinct
	 * paths and no ordering.
	 */
	public void AlbumArtistContext(final String msg) {
		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
							"UTF-16LE"));
					if (filter.getNumFilters() > 0) {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE " + filter.getWhereString()
								+ " AND Albumartist = '"
								+ aa_albumArtists.getItem(posi_albumArtist).replaceAll("'", "''") + "';", null);
					} else {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Albumartist = '"
								+ aa_albumArtists.getItem(posi_albumArtist).replaceAll("'", "''") + "';", null);
					}
					toastFromThread("Added '" + aa_albumArtists.getItem(posi_albumArtist) + "' to Playlist ("
							+ cu.getCount() + " Items)", Toast.LENGTH_SHORT);
					int PathColumn = cu.getColumnIndex("Path");
					out.println(msg);
					out.println(cu.getCount());

					if (cu != null) {
						while (cu.moveToNext()) {
							out.println(cu.getString(PathColumn));
						}
					}
					if (msg.equals(msgPlayNow)) {
						out.println("play");
					}
					out.close();
					in.close();
					theSocket.close();
				} catch (Exception e) {
					e.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} finally {
					safeCloseCursor(cu);
				}
			}
		}.start();
	}

	/**
	 * Same message format for an artist, ANDed with the active filter; rows are sent as stored,
	 * without DISTINCT or ordering.
	 */
	public void ArtistContext(final String msg) {
		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
							"UTF-16LE"));
					if (filter.getNumFilters() > 0) {
						cu = myDB.rawQuery("SELECT Path FROM Songs WHERE " + filter.getWhereString()
								+ " AND Interpret = '" + aa_artists.getItem(posi_artist).replaceAll("'", "''") + "';",
								null);
					} else {
						cu = myDB.rawQuery("SELECT Path FROM Songs WHERE Interpret = '"
								+ aa_artists.getItem(posi_artist).replaceAll("'", "''") + "';", null);
					}
					toastFromThread("Added '" + aa_artists.getItem(posi_artist) + "' to Playlist (" + cu.getCount()
							+ " Items)", Toast.LENGTH_SHORT);
					int PathColumn = cu.getColumnIndex("Path");
					out.println(msg);
					out.println(cu.getCount());

					if (cu != null) {
						while (cu.moveToNext()) {
							out.println(cu.getString(PathColumn));
						}
					}

					if (msg.equals(msgPlayNow)) {
						out.println("play");
					}
					out.close();
					in.close();
					theSocket.close();
				} catch (Exception e) {
					e.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} finally {
					safeCloseCursor(cu);
				}
			}
		}.start();
	}

	/**
	 * Sends just the command and the playlist name at the given position, and reads no reply.
	 */
	public void PlaylistContext(final String msg, final int pos) {
		new Thread() {
			public void run() {
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					out.println(msg);
					out.println(aa_playlists.getItem(pos).getPlaylistname());
					out.close();
					theSocket.close();
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(MainActivity.this, e);
					e.getStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Matches by song title, so every row with that title inside the active filter is sent;
	 * without filters, equal titles on different albums are all added. The toast text comes from
	 * songs, the list pa_songs was built from in the album click.
	 */
	public void SongContext(final String msg) {
		new Thread() {
			public void run() {
				Cursor cu = null; // this thread's own cursor, not the field
				try {
					Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
							"UTF-16LE"));

					if (filter.getNumFilters() > 0) {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE " + filter.getWhereString()
								+ " AND Song = '" + pa_songs.getItem(posi_song).getAlbum().replaceAll("'", "''")
								+ "';", null);
					} else {
						cu = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Song = '"
								+ pa_songs.getItem(posi_song).getAlbum().replaceAll("'", "''") + "';", null);
					}
					String msg_added = (songs.get(posi_song).getAlbum());
					toastFromThread("Added '" + msg_added + "' to Playlist (" + cu.getCount() + " Items)", Toast.LENGTH_SHORT);
					int PathColumn = cu.getColumnIndex("Path");
					out.println(msg);
					out.println("" + cu.getCount());

					if (cu != null) {
						while (cu.moveToNext()) {
							out.println(cu.getString(PathColumn));
						}
					}

					if (msg.equals(msgPlayNow)) {
						out.println("play");
					}
					out.close();
					in.close();
					theSocket.close();
				} catch (NullPointerException npe) {
					npe.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, npe);
				} catch (Exception e) {
					e.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} finally {
					safeCloseCursor(cu);
				}
			}
		}.start();
	}

	/**
	 * Toasts have to be shown on the UI thread, so worker threads post them here.
	 */
	private void toastFromThread(final String message, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, message, length).show();
			}
		});
	}

	/**
	 * Formats seconds as hh:mm:ss with each part padded to two digits. Example: 3725 gives 1 hour
	 * with 125 left, so 2 minutes and 5 seconds, which prints 01:02:05. Hours of 100 or more keep
	 * all their digits.
	 */
	public String secToMin(int sek) {
		String ergMin, ergSec, ergHrs;

		int hrs = sek / 3600;
		int rest = sek % 3600;

		int min = rest / 60;
		rest = rest % 60;

		int seknd = rest;

		if (hrs < 10) {
			ergHrs = "0" + hrs;
		} else {
			ergHrs = "" + hrs;
		}

		if (min < 10) {
			ergMin = "0" + min;
		} else {
			ergMin = "" + min;
		}

		if (seknd < 10) {
			ergSec = "0" + seknd;
		} else {
			ergSec = "" + seknd;
		}

		return ergHrs + ":" + ergMin + ":" + ergSec;
	}

	/**
	 * Search jumps to the Search tab at index 8 and scrolls the tab strip to its right end. The
	 * volume keys go to the playback screen's static volume calls and are consumed, and onKeyUp
	 * consumes their release too, so the device volume does not change.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			break;
		case KeyEvent.KEYCODE_SEARCH:
			tabScroll.post(new Runnable() {
				public void run() {
					tabScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
			mTabHost.setCurrentTab(8);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			awc.volumeUp();
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			awc.volumeDown();
			return true;
		// Back walks up the browse chain instead of leaving: Songs goes to Albums, Albums to
		// Artists, Artists and Album Artists to Genres, Genres to Playback. On Playback it clears
		// notifications and finishes the activity; any other tab returns to Playback. The negative
		// fling scrolls the tab strip left so the new tab stays in view.
		case KeyEvent.KEYCODE_BACK:
			switch (mTabHost.getCurrentTab()) {
			case 0:
				// Aktuelle Notification löschen
				if (awc.getNotificationManager() != null)
					awc.getNotificationManager().cancelAll();
				setResult(RESULT_OK);
				finish();
				break;
			case 4:
				mTabHost.setCurrentTab(2);
				flingScrollView(-750);
				break;
			case 3:
				mTabHost.setCurrentTab(2);
				flingScrollView(-500);
				break;
			case 5:
				mTabHost.setCurrentTab(3);
				flingScrollView(-750);
				break;
			case 2:
				mTabHost.setCurrentTab(0);
				flingScrollView(-750);
				break;
			case 6:
				mTabHost.setCurrentTab(5);
				flingScrollView(-500);
				break;
			default:
				tabScroll.post(new Runnable() {
					public void run() {
						tabScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
					}
				});
				mTabHost.setCurrentTab(0);
				break;
			}
			// Back is always consumed here, so the system never handles it for this activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Public way for other code to switch tabs; the scroll to the right end is posted so it runs
	 * after pending layout.
	 */
	public void changeTab(int index) {
		tabScroll.post(new Runnable() {
			public void run() {
				tabScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
		mTabHost.setCurrentTab(index);
	}

	/**
	 * Posted to the strip's queue so the fling starts after the tab switch has been laid out;
	 * negative speeds move left, positive ones right.
	 */
	private void flingScrollView(final int velocityX) {
		tabScroll.post(new Runnable() {
			public void run() {
				tabScroll.fling(velocityX);
			}
		});
	}

	/**
	 * Static jump back to the Playback tab through own; needs setupViews to have run.
	 */
	public static void goToHomeScreen() {
		own.tabScroll.post(new Runnable() {
			public void run() {
				own.tabScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			}
		});
		own.mTabHost.setCurrentTab(0);
	}

	/**
	 * Runs after every tab switch and keeps the browse state in step with the new tab: it fetches
	 * playlists on the Playlists tab, shows the letter bar on tabs 3 to 5, shows filter labels
	 * only on the browse tabs 2 to 6, refreshes the equalizer on tab 9, clears the filter parts
	 * below the tab being entered, and moves the tab highlight.
	 */
	private class TabChangedListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {

			// Each visit to the Playlists tab asks the server again. The reply is a count line
			// followed by three lines per playlist: name, track count and length in seconds, which
			// secToMin formats. The dialog can be cancelled, and the adapter is attached through
			// playlistMessageHandler even after an error, so it may hold only the playlists read
			// so far.
			if (tabId == "Playlists") {
				final ProgressDialog myProgressDialog = ProgressDialog.show(MainActivity.this, "Please wait...",
						"Getting Playlists...", true);
				myProgressDialog.setCancelable(true);
				new Thread() {
					public void run() {
						try {
							Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
							OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
							PrintWriter out = new PrintWriter(os, true);
							BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream(),
									"UTF-16LE"));
							out.println("getPlaylists");
							int i = Integer.parseInt(in.readLine());
							aa_playlists = new FastArrayAdapterPlaylists(MainActivity.this);
							for (int x = 0; x < i; x++) {
								String name = in.readLine();
								String tracks = in.readLine();
								String seconds = in.readLine();
								aa_playlists.add(new PlaylistsItem(name, tracks, secToMin(Integer.parseInt(seconds))));
							}
							out.close();
							in.close();
							theSocket.close();
						} catch (Exception e) {
							Logger.dumpStacktraceToSD(MainActivity.this, e);
							e.getStackTrace();
						}
						myProgressDialog.dismiss();
						playlistMessageHandler.sendMessage(Message.obtain(playlistMessageHandler));
					}
				}.start();
			}

			int cur = mTabHost.getCurrentTab();

			if (cur == 3 || cur == 4 || cur == 5) {
				letterScrollView.setVisibility(View.VISIBLE);
			} else {
				letterScrollView.setVisibility(View.GONE);
			}

			if (cur < 2 || cur > 6) {
				tv_filter_genre.setVisibility(View.GONE);
				tv_filter_artist.setVisibility(View.GONE);
				tv_filter_album_artist.setVisibility(View.GONE);
				tv_filter_album.setVisibility(View.GONE);
			}

			// Labels are shown only for filter parts that are set; an empty string means the part
			// is unset.
			if (cur >= 2 && cur <= 6) {
				if (!filter.getGenre().equals(""))
					tv_filter_genre.setVisibility(View.VISIBLE);
				if (!filter.getArtist().equals(""))
					tv_filter_artist.setVisibility(View.VISIBLE);
				if (!filter.getAlbumArtist().equals(""))
					tv_filter_album_artist.setVisibility(View.VISIBLE);
				if (!filter.getAlbum().equals(""))
					tv_filter_album.setVisibility(View.VISIBLE);
			}

			if (cur == 9) {// 9 (equalizer)
				Equalizer.getEQStatus();
				Equalizer.getEQData();
			}

			// Entering a tab drops the filter parts chosen after it: Albums drops the album,
			// Artists and Album Artists also drop artist and album artist, and Genres drops the
			// genre as well. Each case resets the Songs list to the hint adapter.
			if (cur == 5) {
				filter.setAlbum("");
				tv_filter_album.setVisibility(View.GONE);
				listViewSongs.setAdapter(aa_songs);
			}
			if (cur == 4) {
				filter.setAlbum("");
				tv_filter_album.setVisibility(View.GONE);
				filter.setArtist("");
				tv_filter_artist.setVisibility(View.GONE);
				filter.setAlbumArtist("");
				tv_filter_album_artist.setVisibility(View.GONE);
				listViewSongs.setAdapter(aa_songs);
			}
			if (cur == 3) {
				filter.setAlbum("");
				tv_filter_album.setVisibility(View.GONE);
				filter.setAlbumArtist("");
				tv_filter_album_artist.setVisibility(View.GONE);
				filter.setArtist("");
				tv_filter_artist.setVisibility(View.GONE);
				listViewSongs.setAdapter(aa_songs);
			}
			if (cur == 2) {
				filter.setAlbum("");
				tv_filter_album.setVisibility(View.GONE);
				filter.setArtist("");
				tv_filter_artist.setVisibility(View.GONE);
				filter.setAlbumArtist("");
				tv_filter_album_artist.setVisibility(View.GONE);
				filter.setGenre("");
				tv_filter_genre.setVisibility(View.GONE);
				listViewSongs.setAdapter(aa_songs);
			}
			
			// Every tab is reset first and then the current one highlighted, so the previous
			// highlight disappears.
			setTabsBackground(mTabHost, getResources().getDrawable(R.drawable.tabbg));
			setActiveTab(mTabHost, cur);
		}
	}

	/**
	 * Tapping a filter label removes just that part of the filter and rebuilds all browse lists
	 * from what remains through requery.
	 */
	class TextViewClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == tv_filter_genre) {
				filter.setGenre("");
				tv_filter_genre.setVisibility(View.GONE);
				requery(filter.getWhereString());
			}
			if (v == tv_filter_artist) {
				filter.setArtist("");
				tv_filter_artist.setVisibility(View.GONE);
				requery(filter.getWhereString());
			}
			if (v == tv_filter_album_artist) {
				filter.setAlbumArtist("");
				tv_filter_album_artist.setVisibility(View.GONE);
				requery(filter.getWhereString());
			}
			if (v == tv_filter_album) {
				filter.setAlbum("");
				tv_filter_album.setVisibility(View.GONE);
				requery(filter.getWhereString());
			}
		}
	}

	private TabHost mTabHost;
	private HorizontalScrollView tabScroll;
	private HorizontalScrollView letterScrollView;

	private Intent playback;
	private Intent playlist;
	private Intent equalizer;
	private Intent mediaLibrarySearch;

	private Button Button0_9, ButtonA, ButtonB, ButtonC, ButtonD, ButtonE, ButtonF, ButtonG, ButtonH, ButtonI, ButtonJ,
			ButtonK, ButtonL, ButtonM, ButtonN, ButtonO, ButtonP, ButtonQ, ButtonR, ButtonS, ButtonT, ButtonU, ButtonV,
			ButtonW, ButtonX, ButtonY, ButtonZ;

	/**
	 * The one library connection shared by the UI thread and all worker threads; a sync closes and
	 * replaces it.
	 */
	private SQLiteDatabase myDB;
	private String location;
	/**
	 * Cursor used by UI-thread queries and closed again in onDestroy and before a sync; the worker
	 * threads use their own local cursors.
	 */
	private Cursor cu;
	private ListView listViewArtists;
	private ListView listViewAlbums;
	private ListView listViewSongs;
	private ListView listViewPlaylists;
	private ListView listViewGenres;
	private ListView listViewAlbumArtists;

	/**
	 * Each query that rebuilds a list replaces its adapter; the count loaders, context menus and
	 * click handlers read whichever adapter is current at that moment.
	 */
	private ButtonAdapterArtists aa_artists;
	private ButtonAdapterArtists aa_albumArtists;
	private pictureAdapter pa_songs;
	private pictureAdapter pa_albums;
	private FastArrayAdapter aa_songs;
	private ButtonAdapter aa_albums;
	private FastArrayAdapterPlaylists aa_playlists;
	private ButtonAdapter aa_genres;

	/**
	 * Backing list of pa_albums whenever a browse query built it; index 0 is always the Show all
	 * Albums row, so real albums start at 1.
	 */
	private List<pictureList> albums;
	private List<pictureList> albums_empty;
	/**
	 * Backing list of pa_songs, filled by the album click and by requery.
	 */
	private List<pictureList> songs;

	/**
	 * Context menu item ids, three per list, in the order play, enqueue, enqueue after current.
	 */
	protected static final int CONTEXT_ARTIST_PLAY = 0;
	protected static final int CONTEXT_ARTIST_ENQUEUE = 1;
	protected static final int CONTEXT_ARTIST_ENQUEUE_AFTER_CURRENT = 2;
	protected static final int CONTEXT_ALBUM_PLAY = 3;
	protected static final int CONTEXT_ALBUM_ENQUEUE = 4;
	protected static final int CONTEXT_ALBUM_ENQUEUE_AFTER_CURRENT = 5;
	protected static final int CONTEXT_SONG_PLAY = 6;
	protected static final int CONTEXT_SONG_ENQUEUE = 7;
	protected static final int CONTEXT_SONG_ENQUEUE_AFTER_CURRENT = 8;
	protected static final int CONTEXT_PLAYLIST_PLAY = 9;
	protected static final int CONTEXT_PLAYLIST_ENQUEUE = 10;
	protected static final int CONTEXT_PLAYLIST_ENQUEUE_AFTER_CURRENT = 11;
	protected static final int CONTEXT_GENRE_PLAY = 12;
	protected static final int CONTEXT_GENRE_ENQUEUE = 13;
	protected static final int CONTEXT_GENRE_ENQUEUE_AFTER_CURRENT = 14;
	protected static final int CONTEXT_ALBUM_ARTIST_PLAY = 15;
	protected static final int CONTEXT_ALBUM_ARTIST_ENQUEUE = 16;
	protected static final int CONTEXT_ALBUM_ARTIST_ENQUEUE_AFTER_CURRENT = 17;

	ItemClickListener itemClick;
	private TabChangedListener tabChanged;
	LetterClick letterClick;

	/**
	 * Row positions handed from the click and menu handlers to the worker threads of the Context
	 * methods; posi_artist at -1 also marks the all-albums path.
	 */
	private int posi_artist;
	private int posi_album;
	private int posi_song;
	private int posi_genre;
	private int posi_albumArtist;
	/**
	 * Request code for the library location picker, matched by case 0 in onActivityResult.
	 */
	private int activityresult = 0;

	private TextView tv_filter_genre;
	private TextView tv_filter_artist;
	private TextView tv_filter_album_artist;
	private TextView tv_filter_album;

	/**
	 * Command words for the server; the ml_ ones are followed by a path count and paths, the pl_
	 * ones by a playlist name.
	 */
	private static final String msgPlayNow = "ml_playnow";
	private static final String msgEnqueue = "ml_enqueue";
	private static final String msgEnqueueAfterCurrent = "ml_enqueue_after_current";
	private static final String msgPlaylistPlayNow = "pl_playnow";
	private static final String msgPlaylistEnqueue = "pl_enqueue";
	private static final String msgPlaylistEnqueueAfterCurrent = "pl_enqueue_after_current";

	/**
	 * Rebuilds the artists, album artists, albums and songs lists from the given WHERE clause
	 * after a filter label was removed. Each list keeps its old adapter when its query returns no
	 * rows. With no filters left, the albums list shows only a Show all Albums button and the
	 * songs list a Not enough Filters notice.
	 */
	private void requery(String whereArgs) {
		try {
			if (filter.getNumFilters() > 0) {
				cu = myDB.rawQuery("SELECT DISTINCT Interpret FROM Songs WHERE " + whereArgs
						+ " ORDER BY Interpret COLLATE NOCASE ASC;", null);
			} else {
				cu = myDB.rawQuery("SELECT DISTINCT Interpret FROM Songs ORDER BY Interpret COLLATE NOCASE ASC;", null);
			}
			if (cu.getCount() > 0) {
				int ArtistColumn = cu.getColumnIndex("Interpret");
				aa_artists = new ButtonAdapterArtists(this, 1);
				if (cu != null) {
					while (cu.moveToNext()) {
						aa_artists.add(cu.getString(ArtistColumn), -1);
					}
				}
				listViewArtists.setAdapter(aa_artists);
				refreshNumberAlbumsForArtists(0);
			}
			cu.close();

			if (filter.getNumFilters() > 0) {
				cu = myDB.rawQuery("SELECT DISTINCT Albumartist FROM Songs WHERE " + whereArgs
						+ " ORDER BY Albumartist COLLATE NOCASE ASC;", null);
			} else {
				cu = myDB.rawQuery("SELECT DISTINCT Albumartist FROM Songs ORDER BY Albumartist COLLATE NOCASE ASC;",
						null);
			}
			if (cu.getCount() > 0) {
				int AlbumArtistColumn = cu.getColumnIndex("Albumartist");
				aa_albumArtists = new ButtonAdapterArtists(this, 2);
				while (cu.moveToNext()) {
					aa_albumArtists.add(cu.getString(AlbumArtistColumn), -1);
				}
				listViewAlbumArtists.setAdapter(aa_albumArtists);
				refreshNumberAlbumsForAlbumArtists(0);

			}
			cu.close();

			// ################################# ALBUM
			if (filter.getNumFilters() > 0) {
				cu = myDB.rawQuery("SELECT DISTINCT Album FROM Songs WHERE " + whereArgs
						+ " ORDER BY Album COLLATE NOCASE ASC;", null);
				if (cu.getCount() > 0) {
					int AlbumColumn = cu.getColumnIndex("Album");
					albums = new ArrayList<pictureList>();

					// All album rows share one decoded default disc bitmap until the loader
					// replaces it with a real cover.
					Bitmap cover = BitmapFactory.decodeResource(getResources(), drawable_cd_small);
					albums.add(new pictureList("Show all Albums", -2, null, false));

					while (cu.moveToNext()) {
						albums.add(new pictureList(cu.getString(AlbumColumn), -1, cover, false));
					}
					pa_albums = new pictureAdapter(this, albums, 1);
					listViewAlbums.setAdapter(pa_albums);
					// Loads counts and covers from index 1, skipping the Show all row at index 0.
					refreshNumberSongsAndCoverForAlbums(1);
				}
			} else {
				aa_albums = new ButtonAdapter(this, "albumsAll");
				aa_albums.add("Show all Albums");
				listViewAlbums.setAdapter(aa_albums);
			}
			safeCloseCursor(cu);

			// Songs are listed whenever any filter part is set; the condition also tests artist,
			// album artist and album directly.
			if (filter.getNumFilters() > 0 || !filter.getArtist().equals("") || !filter.getAlbumArtist().equals("")
					|| !filter.getAlbum().equals("")) {
				cu = myDB.rawQuery("SELECT DISTINCT Song, TrackNo FROM Songs WHERE " + whereArgs
						+ " ORDER BY TrackNo ASC;", null);
				if (cu.getCount() > 0) {
					int SongColumn = cu.getColumnIndex("Song");
					songs = new ArrayList<pictureList>();
					Bitmap bi = BitmapFactory.decodeResource(getResources(), drawable_cd_small);
					while (cu.moveToNext()) {
						songs.add(new pictureList(cu.getString(SongColumn), bi, true));
					}
					pa_songs = new pictureAdapter(this, songs, 2);
					listViewSongs.setAdapter(pa_songs);
				}
			} else {
				aa_songs = new FastArrayAdapter(this);
				aa_songs.add("Not enough Filters!");
				listViewSongs.setAdapter(aa_songs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.dumpStacktraceToSD(this, e);
		} finally {
			safeCloseCursor(cu);
		}
	}

	/**
	 * Drives the drill-down: a genre click opens Artists filtered by that genre, an artist or
	 * album-artist click opens Albums for it, an album click opens Songs, and a song or playlist
	 * click opens its context menu. Show all rows clear the filter and reload the full list on a
	 * worker thread. Each step sets its own filter part, clears the parts below it and updates the
	 * filter labels.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
			// For a genre, the artists, album artists and albums lists are all rebuilt, each with
			// a Show all row at index 0 marked by num -2.
			if (parent == listViewGenres) {
				mTabHost.setCurrentTab(3);
				flingScrollView(500);
				try {
					// Clearing the lower filter parts first means a new genre never keeps an
					// artist or album from the previous one.
					filter.setSong("");
					filter.setAlbum("");
					filter.setAlbumArtist("");
					filter.setArtist("");
					tv_filter_artist.setVisibility(View.GONE);
					tv_filter_album_artist.setVisibility(View.GONE);
					tv_filter_album.setVisibility(View.GONE);

					currentGenre = listViewGenres.getItemAtPosition(position).toString();
					filter.setGenre(currentGenre);
					tv_filter_genre.setText("Genre: " + currentGenre);
					tv_filter_genre.setVisibility(View.VISIBLE);

					// artists of the genre
					if (myDB != null) {
						cu = myDB.rawQuery("SELECT DISTINCT Interpret FROM Songs WHERE Genre = '"
								+ currentGenre.replaceAll("'", "''") + "' ORDER BY Interpret COLLATE NOCASE ASC;", null);
						if (cu.getCount() > 0) {
							aa_artists = new ButtonAdapterArtists(MainActivity.this, 1);
							int ArtistColumn = cu.getColumnIndex("Interpret");
							aa_artists.add("Show all Artists", -2);
							while (cu.moveToNext()) {
								aa_artists.add(cu.getString(ArtistColumn), -1);
							}
							listViewArtists.setAdapter(aa_artists);
							refreshNumberAlbumsForArtists(0);
						}
						safeCloseCursor(cu);
					}
					// album artists of the genre
					if (myDB != null) {
						cu = myDB.rawQuery("SELECT DISTINCT Albumartist FROM Songs WHERE Genre = '"
								+ currentGenre.replaceAll("'", "''") + "' ORDER BY Albumartist COLLATE NOCASE ASC;",
								null);
						if (cu.getCount() > 0) {
							int AlbumArtistColumn = cu.getColumnIndex("Albumartist");
							aa_albumArtists = new ButtonAdapterArtists(MainActivity.this, 2);
							aa_albumArtists.add("Show all Album Artists", -2);
							while (cu.moveToNext()) {
								aa_albumArtists.add(cu.getString(AlbumArtistColumn), -1);
							}
							listViewAlbumArtists.setAdapter(aa_albumArtists);
							refreshNumberAlbumsForAlbumArtists(0);
						}
						safeCloseCursor(cu);
					}
					// albums of the genre
					if (myDB != null) {
						cu = myDB.rawQuery("SELECT DISTINCT Album FROM Songs WHERE Genre = '"
								+ currentGenre.replaceAll("'", "''") + "' ORDER BY Album COLLATE NOCASE ASC;", null);
						if (cu.getCount() > 0) {
							int AlbumColumn = cu.getColumnIndex("Album");
							albums = new ArrayList<pictureList>();
							Bitmap cover = BitmapFactory.decodeResource(getResources(), drawable_cd_small);

							albums.add(new pictureList("Show all Albums", -2, null, false));
							while (cu.moveToNext()) {
								albums.add(new pictureList(cu.getString(AlbumColumn), -1, cover, false));
							}
							pa_albums = new pictureAdapter(MainActivity.this, albums, 1);
							listViewAlbums.setAdapter(pa_albums);
							refreshNumberSongsAndCoverForAlbums(1);
						}
						safeCloseCursor(cu);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} finally {
					safeCloseCursor(cu);
				}
			}
			if (parent == listViewArtists) {
				try {
					// Show all Artists clears the whole filter, not just the artist, and reloads
					// every artist in the background; artistsMessageHandler attaches the result.
					if (aa_artists.getItem(position).equals("Show all Artists")) {
						filter.clear();
						tv_filter_genre.setVisibility(View.GONE);
						tv_filter_artist.setVisibility(View.GONE);
						tv_filter_album_artist.setVisibility(View.GONE);
						tv_filter_album.setVisibility(View.GONE);

						final ProgressDialog myProgressDialog = ProgressDialog.show(MainActivity.this,
								"Please wait...", "Please wait...", true);
						new Thread() {
							public void run() {
								Cursor cu = null; // this thread's own cursor, not the field
								synchronized (this) {
									try {
										cu = myDB.rawQuery(
												"SELECT DISTINCT Interpret FROM Songs ORDER BY Interpret COLLATE NOCASE ASC;",
												null);
										aa_artists = new ButtonAdapterArtists(MainActivity.this, 1);
										int ArtistColumn = cu.getColumnIndex("Interpret");
										if (cu != null) {
											while (cu.moveToNext()) {
												aa_artists.add(cu.getString(ArtistColumn), -1);
											}
										}
										artistsMessageHandler.sendMessage(Message.obtain(artistsMessageHandler));
									} catch (Exception e) {
										e.printStackTrace();
										Logger.dumpStacktraceToSD(MainActivity.this, e);
									} finally {
										safeCloseCursor(cu);
									}
									myProgressDialog.dismiss();
								}
							}
						}.start();
					} else {
						// A real artist opens the Albums tab with albums matching the filter,
						// which still holds any genre chosen earlier.
						mTabHost.setCurrentTab(5);
						flingScrollView(750);

						// The Songs list has no adapter until an album is picked on this path.
						listViewSongs.setAdapter(null);
						filter.setAlbum("");
						filter.setAlbumArtist("");
						tv_filter_album_artist.setVisibility(View.GONE);
						tv_filter_album.setVisibility(View.GONE);

						filter.setArtist(aa_artists.getItem(position));
						tv_filter_artist.setText("Artist: " + filter.getArtist());
						tv_filter_artist.setVisibility(View.VISIBLE);

						if (myDB != null) {
							cu = myDB.rawQuery("SELECT DISTINCT Album FROM Songs WHERE " + filter.getWhereString()
									+ " ORDER BY Album COLLATE NOCASE ASC;", null);
							int AlbumColumn = cu.getColumnIndex("Album");
							albums = new ArrayList<pictureList>();
							Bitmap bi = BitmapFactory.decodeResource(getResources(), drawable_cd_small);
							albums.add(new pictureList("Show all Albums", -2, null, false));
							if (cu != null) {
								while (cu.moveToNext()) {// 5 (listViewAlbums)
									albums.add(new pictureList(cu.getString(AlbumColumn), -1, bi, false));
								}
							}
							safeCloseCursor(cu);
							pa_albums = new pictureAdapter(MainActivity.this, albums, 1);
							listViewAlbums.setAdapter(pa_albums);
							refreshNumberSongsAndCoverForAlbums(1);
						}
					}

				} catch (NullPointerException npe) {
					npe.printStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, npe);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					safeCloseCursor(cu);
				}
			}
			if (parent == listViewAlbumArtists) {
				try {
					if (aa_albumArtists.getItem(position).equals("Show all Album Artists")) {
						filter.clear();
						tv_filter_genre.setVisibility(View.GONE);
						tv_filter_artist.setVisibility(View.GONE);
						tv_filter_album_artist.setVisibility(View.GONE);
						tv_filter_album.setVisibility(View.GONE);

						final ProgressDialog myProgressDialog = ProgressDialog.show(MainActivity.this,
								"Please wait...", "Please wait...", true);
						new Thread() {
							public void run() {
								Cursor cu = null; // this thread's own cursor, not the field
								synchronized (this) {
									try {
										cu = myDB.rawQuery(
												"SELECT DISTINCT Albumartist FROM Songs ORDER BY Albumartist COLLATE NOCASE ASC;",
												null);
										aa_albumArtists = new ButtonAdapterArtists(MainActivity.this, 2);
										int AlbumArtistColumn = cu.getColumnIndex("Albumartist");
										if (cu != null) {
											while (cu.moveToNext()) {
												aa_albumArtists.add(cu.getString(AlbumArtistColumn), -1);
											}
										}
										albumArtistsMessageHandler.sendMessage(Message
												.obtain(albumArtistsMessageHandler));
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										safeCloseCursor(cu);
									}
									myProgressDialog.dismiss();
								}
							}
						}.start();
					} else {
						flingScrollView(500);
						mTabHost.setCurrentTab(5);

						// Album artist replaces artist here, so only one of the two is set on this
						// path.
						filter.setAlbumArtist(listViewAlbumArtists.getItemAtPosition(position).toString());
						filter.setArtist("");
						filter.setAlbum("");
						filter.setArtist("");
						tv_filter_artist.setVisibility(View.GONE);
						tv_filter_album.setVisibility(View.GONE);

						tv_filter_album_artist.setText("Album Artist: " + filter.getAlbumArtist());
						tv_filter_album_artist.setVisibility(View.VISIBLE);

						cu = myDB.rawQuery("SELECT DISTINCT Album FROM Songs WHERE " + filter.getWhereString()
								+ " ORDER BY Album COLLATE NOCASE ASC;", null);
						int AlbumColumn = cu.getColumnIndex("Album");
						albums = new ArrayList<pictureList>();
						Bitmap bi = BitmapFactory.decodeResource(getResources(), drawable_cd_small);

						albums.add(new pictureList("Show all Albums", -2, null, false));
						if (cu != null) {
							while (cu.moveToNext()) {// 5 (listViewAlbums)
								albums.add(new pictureList(cu.getString(AlbumColumn), -1, bi, false));
							}
						}
						pa_albums = new pictureAdapter(MainActivity.this, albums, 1);
						listViewAlbums.setAdapter(pa_albums);
						refreshNumberSongsAndCoverForAlbums(1);
					}
				} catch (NullPointerException npe) {
					npe.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, npe);
				} catch (Exception e) {
					e.getStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} finally {
					safeCloseCursor(cu);
				}
			}

			// Any album click enables the songs list, which starts disabled.
			if (parent == listViewAlbums) {
				listViewSongs.setClickable(true);
				listViewSongs.setLongClickable(true);
				listViewSongs.setEnabled(true);
				if (pa_albums.getItem(position).getAlbum().equals("Show all Albums")) {
					filter.clear();
					tv_filter_genre.setVisibility(View.GONE);
					tv_filter_artist.setVisibility(View.GONE);
					tv_filter_album_artist.setVisibility(View.GONE);
					tv_filter_album.setVisibility(View.GONE);

					final ProgressDialog myProgressDialog = ProgressDialog.show(MainActivity.this, "Please wait...",
							"Please wait...", true);
					new Thread() {
						public void run() {
							Cursor cu = null; // this thread's own cursor, not the field
							synchronized (this) {
								try {
									cu = myDB
											.rawQuery(
													"SELECT DISTINCT Album FROM Songs ORDER BY Album COLLATE NOCASE ASC;",
													null);
									int AlbumColumn = cu.getColumnIndex("Album");
									albums = new ArrayList<pictureList>();
									Bitmap bi = BitmapFactory.decodeResource(getResources(), drawable_cd_small);
									albums.add(new pictureList("Show all Albums", -2, null, false));
									if (cu != null) {
										while (cu.moveToNext()) {// 5
											// (listViewAlbums)
											albums.add(new pictureList(cu.getString(AlbumColumn), -1, bi, false));
										}
									}
									pa_albums = new pictureAdapter(MainActivity.this, albums, 1);
									albumMessageHandler.sendMessage(Message.obtain(albumMessageHandler));
								} catch (Exception e) {
									e.printStackTrace();
									Logger.dumpStacktraceToSD(MainActivity.this, e);
								} finally {
									safeCloseCursor(cu);
								}
								myProgressDialog.dismiss();
							}
						}
					}.start();
				} else {
					flingScrollView(500);
					mTabHost.setCurrentTab(6);
					try {
						// With pa_albums attached the name comes from albums, its backing list;
						// with another adapter the row text is used.
						if (listViewAlbums.getAdapter() == (pa_albums)) {
							filter.setAlbum(albums.get(position).getAlbum());
						} else {
							filter.setAlbum(listViewAlbums.getItemAtPosition(position).toString());
						}
						tv_filter_album.setText("Album: " + filter.getAlbum());
						tv_filter_album.setVisibility(View.VISIBLE);

						cu = myDB.rawQuery("SELECT Song, TrackNo FROM Songs WHERE " + filter.getWhereString()
								+ " ORDER BY TrackNo ASC;", null);
						int SongColumn = cu.getColumnIndex("Song");
						// posi_artist above -1 gives every song row the album's current cover;
						// after the all-albums button set it to -1 the rows get the default disc
						// picture.
						songs = new ArrayList<pictureList>();
						// if on AlbumTab or ArtistsTab
						if (posi_artist > -1) {
							if (cu != null) {
								while (cu.moveToNext()) {// 6
									songs.add(new pictureList(cu.getString(SongColumn), albums.get(position)
											.getpicture(), true));
								}
							}
							// if on AllAlbumsTab
						} else {
							if (cu != null) {
								Bitmap bi = BitmapFactory.decodeResource(getResources(), drawable_cd_small);
								while (cu.moveToNext()) {// 6
									songs.add(new pictureList(cu.getString(SongColumn), bi, true));
								}
							}
						}
						// Stored so AlbumContext can send this album later.
						posi_album = position;
						pa_songs = new pictureAdapter(MainActivity.this, songs, 2);
						listViewSongs.setAdapter(pa_songs);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.dumpStacktraceToSD(MainActivity.this, e);
					} finally {
						safeCloseCursor(cu);
					}
				}
			}

			if (parent == (listViewSongs)) {
				posi_song = position;
				// A song tap opens the same menu as a long press.
				v.showContextMenu();
			}
			if (parent == (listViewPlaylists)) {
				v.showContextMenu();
			}
		}
	}

	/**
	 * Letter buttons act only on tabs 3, 4 and 5, the same tabs on which the tab listener shows
	 * the letter bar.
	 */
	class LetterClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Button clickedLetter = (Button) v;

			switch (mTabHost.getCurrentTab()) {
			case 3:
				setPositionOnSimpleList(aa_artists, listViewArtists, clickedLetter.getText().toString());
				break;
			case 4:
				setPositionOnSimpleList(aa_albumArtists, listViewAlbumArtists, clickedLetter.getText().toString());
				break;
			case 5:
				setPositionOnList(albums, listViewAlbums, clickedLetter.getText().toString());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * These handlers run on the UI thread and attach the adapters that worker threads built,
	 * because views may only be changed on that thread.
	 */
	private Handler artistsMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listViewArtists.setAdapter(aa_artists);
			refreshNumberAlbumsForArtists(0);
		}
	};
	private Handler albumArtistsMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listViewAlbumArtists.setAdapter(aa_albumArtists);
			refreshNumberAlbumsForAlbumArtists(0);
		}
	};
	private Handler albumMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listViewAlbums.setAdapter(pa_albums);
			refreshNumberSongsAndCoverForAlbums(1);
		}
	};
	private Handler playlistMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listViewPlaylists.setAdapter(aa_playlists);
		}
	};
	/**
	 * Loader threads send the adapter they changed as msg.obj; notifyDataSetChanged runs here on
	 * the UI thread so the rows redraw. A null or non-adapter object is ignored.
	 */
	private Handler refreshFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				BaseAdapter ba = (BaseAdapter) msg.obj;
				ba.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Queries add getWhereString after WHERE only when getNumFilters is above zero; the tab
	 * listener and click handlers set and clear its parts.
	 */
	private Filter filter;

	/**
	 * Drains a queue of song paths on a priority-3 thread, requesting one cover per path over a
	 * new socket unless 3G mode is on. Each result, or null, goes into pictureMessageHandler's
	 * fields with position i + 1 and kind album before a message is sent, so the first queued path
	 * maps to albums index 1, just after the Show all row.
	 */
	public class getAlbumArt extends Thread {
		String Path = "";
		Socket theSocket;
		OutputStreamWriter os;
		PrintWriter out;
		BufferedInputStream is;
		int i = 0;
		Queue<String> pics;

		public getAlbumArt(Queue<String> queue) {
			this.pics = queue;
		}

		@Override
		public void run() {
			setPriority(Thread.MIN_PRIORITY + 2);
			while (pics.size() > 0) {
				try {
					Path = pics.poll();
					if (!pref_3gMode) {
						theSocket = new Socket(IPAdress, Integer.parseInt(Port));
						os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
						out = new PrintWriter(os, true);
						is = new BufferedInputStream(theSocket.getInputStream());

						byte[] bitmapCache = new byte[16384];
						BitmapFactory.Options bo = new BitmapFactory.Options();

						out.println("getAlbumPicture");
						out.println(Path);

						bo.inTempStorage = bitmapCache;
						Bitmap pic = BitmapFactory.decodeStream(is, null, bo);

						if (pic != null)
							pictureMessageHandler.setPicture(pic);
						else
							pictureMessageHandler.setPicture(null);
					} else {
						pictureMessageHandler.setPicture(null);
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} catch (IOException e) {
					e.printStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, e);
				} catch (Exception ex) {
					ex.printStackTrace();
					Logger.dumpStacktraceToSD(MainActivity.this, ex);
				} finally {
					// The streams may still be null when the socket failed, so close errors are
					// ignored.
					try {
						out.close();
						is.close();
						theSocket.close();
						os.close();
					} catch (Exception ex) {
					}
				}
				pictureMessageHandler.setPos(i + 1);
				pictureMessageHandler.setKind("album");
				pictureMessageHandler.setIsNew(true);
				pictureMessageHandler.sendMessage(Message.obtain(pictureMessageHandler));
				i++;
			}
		}
	}

	/**
	 * Handler that carries its data in its own fields rather than in the Message: the sender sets
	 * picture, position, kind and the new flag, then sends an empty message, and handleMessage
	 * reads the fields as they are when it runs.
	 */
	public class myHandler extends Handler {

		private String kind;
		private boolean isnew;
		private Bitmap picture;
		private int pos;

		public void setPicture(Bitmap pic) {
			this.picture = pic;
		}

		public Bitmap getPicture() {
			return picture;
		}

		public void setPos(int pos) {
			this.pos = pos;
		}

		public int getPos() {
			return pos;
		}

		public void setKind(String kind) {
			this.kind = kind;
		}

		public String getKind() {
			return kind;
		}

		public boolean isnew() {
			return isnew;
		}

		public void setIsNew(boolean isnew) {
			this.isnew = isnew;
		}
	}

	/**
	 * Sets the picture of the album row at the stored position and redraws; only kind album with a
	 * non-null picture is applied, and any index error is caught.
	 */
	private myHandler pictureMessageHandler = new myHandler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (getKind().equals("album") && getPicture() != null && getPos() <= albums.size()) {
					albums.get(getPos()).setpicture(getPicture());
					pa_albums.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Loads lazily: nothing happens during scrolling, and once a list settles the loaders start
	 * from its first visible row, so only rows near the screen are filled.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view == (listViewArtists))
					refreshNumberAlbumsForArtists(view.getFirstVisiblePosition());
				if (view == (listViewAlbumArtists))
					refreshNumberAlbumsForAlbumArtists(view.getFirstVisiblePosition());
				if (view == (listViewAlbums)) {
					int start = view.getFirstVisiblePosition();
					refreshNumberSongsAndCoverForAlbums(start);
				}
			}
		}
	}

	private LoadPicturesThread loadPicturesThread;

	/**
	 * Starts a new loader for up to 25 album rows from start; the field keeps only the most recent
	 * thread.
	 */
	private void refreshNumberSongsAndCoverForAlbums(int start) {
		loadPicturesThread = new LoadPicturesThread(start);
		loadPicturesThread.start();
	}

	/**
	 * For each of up to 25 rows from start whose num is -1, meaning not loaded yet, reads the
	 * album artist, song count and number of distinct album artists under the current filter. One
	 * album artist is shown by name, more than one as Various Artists, and the song count replaces
	 * -1 so the row is not loaded again. Rows with no album artist keep -1 and are tried again on
	 * the next scroll. The cover comes from the SD cache first, then from the server when neither
	 * 3G mode nor stopLoadCovers is set; a failed decode gets the default disc.
	 */
	private class LoadPicturesThread extends Thread {
		int start;

		public LoadPicturesThread(int start) {
			this.start = start;
		}

		@Override
		public void run() {
			// MIN_PRIORITY plus 1 is priority 2, below the other loaders here, which use 3 and 4.
			setPriority(MIN_PRIORITY + 1);
			Bitmap cover;
			Cursor mCursor = null;
			Bitmap nullCover = BitmapFactory.decodeResource(getResources(), drawable_cd_small);

			synchronized (this) {
				try {
					if (pa_albums != null) {
						String whereString = filter.getWhereString();
						// isInterrupted is checked before each row, so an interrupt stops the
						// batch between rows.
						for (int i = start; i < start + 25; i++) {
							if (isInterrupted()) {
								break;
							}
							if (pa_albums.getNum(i) == -1) {
								if (filter.getNumFilters() > 0) {
									mCursor = myDB.rawQuery("SELECT Albumartist, COUNT(Song), COUNT(DISTINCT Albumartist) FROM Songs WHERE " + whereString + " AND Album = '"
											+ pa_albums.getItem(i).getAlbum().replaceAll("'", "''") + "';", null);
								} else {
									mCursor = myDB.rawQuery("SELECT Albumartist, COUNT(Song), COUNT(DISTINCT Albumartist) FROM Songs WHERE Album = '"
											+ pa_albums.getItem(i).getAlbum().replaceAll("'", "''") + "';", null);
								}
								if (mCursor.moveToFirst()) {
									if (mCursor.getInt(2) == 1) {
										pa_albums.getItem(i).setArtist(mCursor.getString(0));
										pa_albums.getItem(i).setNum(mCursor.getInt(1));
									}
									if (mCursor.getInt(2) > 1) {
										pa_albums.getItem(i).setArtist("Various Artists");
										pa_albums.getItem(i).setNum(mCursor.getInt(1));
									}
								}
								safeCloseCursor(mCursor);

								cover = getImageFromSDCard(pa_albums.getItem(i).getAlbum());
								if (cover != null) {
									pa_albums.getItem(i).setpicture(cover);
									Message msg = new Message();
									msg.obj = pa_albums;
									// Each row posts its own refresh, so covers appear one by one
									// instead of after the whole batch.
									refreshFinishedHandler.sendMessage(msg);
								} else {
									if (filter.getNumFilters() > 0) {
										mCursor = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE " + whereString
												+ " AND Album = '" + pa_albums.getItem(i).getAlbum().replaceAll("'", "''") + "' LIMIT 1;",
												null);
									} else {
										mCursor = myDB.rawQuery("SELECT DISTINCT Path FROM Songs WHERE Album = '"
												+ pa_albums.getItem(i).getAlbum().replaceAll("'", "''") + "' LIMIT 1;",
												null);
									}
									if (mCursor.moveToFirst()) {
										String coverPath = mCursor.getString(0);
										if (!pref_3gMode && !pref_stopLoadCovers) {
											Socket theSocket = new Socket(IPAdress, Integer.parseInt(Port));
											OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(),"UTF-16LE");
											PrintWriter out = new PrintWriter(os, true);
											BufferedInputStream is = new BufferedInputStream(theSocket.getInputStream());

											byte[] bitmapCache = new byte[16384];
											BitmapFactory.Options bo = new BitmapFactory.Options();

											out.println("getAlbumPicture");
											out.println(coverPath);

											bo.inTempStorage = bitmapCache;
											cover = BitmapFactory.decodeStream(is);

											if (cover != null) {
												pa_albums.getItem(i).setpicture(cover);
												writeImageToSDCard(cover, pa_albums.getItem(i).getAlbum(), false);
											} else {
												pa_albums.getItem(i).setpicture(nullCover);
											}
											out.close();
											os.close();
											is.close();
											theSocket.close();
										}
									}
									safeCloseCursor(mCursor);
									Message msg = new Message();
									msg.obj = pa_albums;
									refreshFinishedHandler.sendMessage(msg);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An exception ends the batch; rows already loaded keep their data.
					return;
				} finally {
					safeCloseCursor(mCursor);
				}
			}
		}
	}

	/**
	 * Counts distinct albums for up to 30 artist rows from start whose num is still -1, on a new
	 * thread. Only the genre part of the filter narrows the count; the other parts are not used
	 * here. The finally block sends a refresh message with the current adapter in every case.
	 */
	private void refreshNumberAlbumsForArtists(int start) {
		new Thread() {
			public void run() {
				synchronized (this) {
					try {
						if (aa_artists != null) {
							for (int i = start; i < start + 30; i++) {
								if (aa_artists.getNum(i) == -1) {
									Cursor mCursor;
									if (!filter.getGenre().equals("")) {
										mCursor = myDB.rawQuery("SELECT COUNT(DISTINCT Album) FROM Songs WHERE Genre = '"
												+ filter.getGenre().replaceAll("'", "''") + "' AND Interpret = '"
												+ aa_artists.getItem(i).replaceAll("'", "''") + "';", null);
									} else {
										mCursor = myDB.rawQuery(
												"SELECT COUNT(DISTINCT Album) FROM Songs WHERE Interpret = '"
														+ aa_artists.getItem(i).replaceAll("'", "''") + "';", null);
									}
									mCursor.moveToFirst();
									aa_artists.setNum(i, mCursor.getInt(0));
									safeCloseCursor(mCursor);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Message msg = new Message();
						msg.obj = aa_artists;
						refreshFinishedHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Same as the artist counter but for album-artist rows, matched on the Albumartist column.
	 */
	private void refreshNumberAlbumsForAlbumArtists(int start) {
		new Thread() {
			public void run() {
				synchronized (this) {
					try {
						if (aa_albumArtists != null) {
							Cursor mCursor;
							for (int i = start; i < start + 30; i++) {
								if (aa_albumArtists.getNum(i) == -1) {
									if (!filter.getGenre().equals("")) {
										mCursor = myDB.rawQuery(
												"SELECT COUNT(DISTINCT Album) FROM Songs WHERE Genre = '"
														+ filter.getGenre().replaceAll("'", "''") + "' AND Albumartist = '"
														+ aa_albumArtists.getItem(i).replaceAll("'", "''") + "';",
												null);
									} else {
										mCursor = myDB.rawQuery(
												"SELECT COUNT(DISTINCT Album) FROM Songs WHERE Albumartist = '"
														+ aa_albumArtists.getItem(i).replaceAll("'", "''") + "';",
												null);
									}
									mCursor.moveToFirst();
									aa_albumArtists.setNum(i, mCursor.getInt(0));
									mCursor.close();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.dumpStacktraceToSD(MainActivity.this, e);
					} finally {
						Message msg = new Message();
						msg.obj = aa_albumArtists;
						refreshFinishedHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * One-shot cover request: sends getAlbumPicture and the path, then decodes the reply stream as
	 * an image. Returns null when the reply is not a decodable image or the connection fails;
	 * close errors, including null streams after a failed connect, are ignored.
	 */
	private Bitmap getThumbFromServer(String path) {
		Socket socket = null;
		OutputStreamWriter os = null;
		PrintWriter out = null;
		BufferedInputStream is = null;
		Bitmap cover = null;
		try {
			socket = new Socket(IPAdress, Integer.parseInt(Port));
			os = new OutputStreamWriter(socket.getOutputStream(), "UTF-16LE");
			out = new PrintWriter(os, true);
			is = new BufferedInputStream(socket.getInputStream());

			byte[] bitmapCache = new byte[16384];
			BitmapFactory.Options bo = new BitmapFactory.Options();

			out.println("getAlbumPicture");
			out.println(path);

			bo.inTempStorage = bitmapCache;
			cover = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
				out.close();
				os.close();
				socket.close();
			} catch (Exception ex) {
			}
		}
		return cover;
	}

	/**
	 * Bulk cover download behind messageHandler's cover prompt. It first reads every distinct
	 * album name, then for each album without a cached file fetches the cover of its first song
	 * path, writes it and recycles the bitmap. Progress is updated every fifth album, and the
	 * Cancel button interrupts the thread, which is checked before each album. However it ends, it
	 * dismisses the dialog and stores stopLoadCovers as true, so the row loader stops asking the
	 * server.
	 */
	private class LoadThumbsThread extends Thread {
		private ProgressDialog myProgressDialog;
		private Cursor mCursor;
		private ArrayList<String> list = new ArrayList<String>();

		public LoadThumbsThread(ProgressDialog pd) {
			this.myProgressDialog = pd;
		}

		@Override
		public void run() {
			synchronized (this) {

				try {
					mCursor = myDB.rawQuery("SELECT DISTINCT Album FROM Songs;", null);
					if (mCursor.getCount() > 0) {
						int AlbumColum = mCursor.getColumnIndex("Album");
						myProgressDialog.setMax(mCursor.getCount());
						while (mCursor.moveToNext()) {
							list.add(mCursor.getString(AlbumColum));
						}
					}
					safeCloseCursor(mCursor);
					for (int i = 0; i < list.size(); i++) {
						if (isInterrupted())
							break;

						if (!fileExists(list.get(i))) {
							mCursor = myDB.rawQuery("SELECT Path FROM Songs WHERE Album = '"
									+ list.get(i).replaceAll("'", "''") + "' LIMIT 1;", null);
							if (mCursor.moveToFirst()) {
								String path = mCursor.getString(0);
								// A null bitmap writes nothing, so albums without a cover stay
								// uncached and are requested again on a later run.
								writeImageToSDCard(getThumbFromServer(path), list.get(i), true);
							}
							safeCloseCursor(mCursor);
						}
						if (i % 5 == 0) {
							myProgressDialog.setProgress(i);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				myProgressDialog.dismiss();
				writeBooleanPref(strStopLoadCovers, true);
				pref_stopLoadCovers = true;
			}
		}
	}

	/**
	 * Builds a horizontal progress dialog that Back cannot cancel; its Cancel button interrupts
	 * the worker, and the worker dismisses the dialog itself when it ends.
	 */
	public void downloadAllAlbumThumbs(Context c) {
		final ProgressDialog myProgressDialog = new ProgressDialog(c);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		myProgressDialog.setMessage("Loading Covers...");
		myProgressDialog.setCancelable(false);
		final LoadThumbsThread loadThumbs = new LoadThumbsThread(myProgressDialog);
		myProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadThumbs.interrupt();
			}
		});
		myProgressDialog.show();
		loadThumbs.start();
	}

	/**
	 * These getters let code outside this class reach the search tab's intent and the tab host.
	 */
	public Intent getSearchIntent() {
		return mediaLibrarySearch;
	}

	public TabHost getTabHost() {
		return mTabHost;
	}

	/**
	 * Goes through getImageCacheFile, so a rejected name or unmounted storage counts as not
	 * cached.
	 */
	private boolean fileExists(String filename) {
		File f = getImageCacheFile(filename);
		return f != null && f.exists();
	}

	/**
	 * Undoes what getSettings and the loaders set up: stops call listening, clears the static
	 * server address, releases both locks, detaches and drops the adapters and lists, closes the
	 * cursor and database, and cancels the playback notifications.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (telephonyManager != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		// Any class reading IPAdress or Port after this point sees null.
		IPAdress = null;
		Port = null;
		switchWiFiLock(false);
		switchWakeLock(false);

		listViewAlbumArtists.setAdapter(null);
		listViewAlbums.setAdapter(null);
		listViewArtists.setAdapter(null);
		listViewSongs.setAdapter(null);
		listViewGenres.setAdapter(null);

		aa_artists = null;
		aa_albumArtists = null;
		aa_albums = null;
		aa_genres = null;
		aa_playlists = null;
		aa_songs = null;

		pa_albums = null;
		pa_songs = null;

		if (songs != null)
			songs.clear();
		songs = null;
		if (albums != null)
			albums.clear();
		albums = null;
		try {
			safeCloseCursor(cu);
			safeCloseDatabase(myDB);
		} catch (Exception e) {
		}
		if (awc.getNotificationManager() != null)
			awc.getNotificationManager().cancelAll();

		// Only a request to the runtime, which may ignore it.
		System.gc();
	}
}
