/*
 * Shows a remote player's playlist and edits it over a line-based TCP protocol in UTF-16LE, where
 * each request opens a new socket, sends a command word and its arguments, and may read reply
 * lines. getPlaylist fills the static playlist, its adapter pa and the entries table on a worker
 * thread, then a Handler attaches the adapter to the list. The search button switches the list
 * between pa and a filtered adapter spa built from entries. Deletes and moves are sent to the
 * server and then mirrored locally in playlist, entries and the adapter's current entry. Static
 * fields and methods let other classes read or change the current entry and refresh or clear the
 * list.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class Playlist extends Activity {
	/**
	 * Values of mode: in CUT the context menu offers "Cut"; after a cut it switches to PASTE and
	 * offers the two paste items.
	 */
	private static final int CUT = 1;
	private static final int PASTE = 2;

	/**
	 * Full playlist, where the row at index k holds number k+1; playlist_s holds search matches
	 * that keep their full-list numbers.
	 */
	static List<PlaylistItem> playlist;
	static List<PlaylistItem> playlist_s;
	/**
	 * pa always shows playlist and spa shows playlist_s; code tells which one is on screen by
	 * comparing lv's adapter with them.
	 */
	static Playlist_Adapter pa = null;
	static Playlist_Adapter spa = null;
	public MenuItem autorefresh;
	public int activityresult;
	private static ListView lv;
	int arrayadapter;
	private int i;
	private int x;
	private String IPAdress = "";
	private String Port = "";
	/**
	 * Last known current-entry value, used to scroll the list back to the playing song.
	 */
	private static int y;
	private boolean pref_disableBackground;
	public SharedPreferences prefs = null;
	SQLiteDatabase myDB = null;
	int position_cache = -1;
	/**
	 * Maps a 0-based row of playlist to its raw "artist~title" line; filterPL reads keys
	 * 0..size-1, so the keys must stay contiguous.
	 */
	Hashtable<Integer, String> entries;
	String color = null;
	private EditText filterText = null;
	private static int drawable_undo;
	private static int drawable_search;
	private Button bt_search;
	private Button bt_save;
	private Button bt_refresh;
	/**
	 * Starts in CUT; onContextItemSelected toggles it to PASTE on a cut and back to CUT on either
	 * paste.
	 */
	private int mode = 1;
	/**
	 * Row chosen by the last "Cut", used as the move source when pasting.
	 */
	private int cutFrom = 0;
	/**
	 * Kept for clearPlaylist, which is static and needs a Context to build a new adapter.
	 */
	private static Playlist self; 
	private static String skin;

	private void loadLayout() {
		skin = GlobalPreferences.getStringFromPreferences(this, "theme", "black");
		if (skin.equals("blue")) {
			setContentView(R.layout.main_playlist);
		} else {
			setContentView(R.layout.black_main_playlist);
		}
	}
	
	/**
	 * Order matters: loadLayout sets skin, which configureDrawables reads, and the views are only
	 * found after setContentView. The server address comes from the "ip" and "port" intent extras.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		self = this;
		loadLayout();
		configureDrawables();
		IPAdress = getIntent().getExtras().getString("ip");
		Port = getIntent().getExtras().getString("port");

		Thread
				.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(
						this));

		lv = (ListView) findViewById(R.id.ListView01);
		filterText = (EditText) findViewById(R.id.ed_playlist_search);
		bt_search = (Button) findViewById(R.id.bt_search_playlist);
		bt_save = (Button) findViewById(R.id.bt_save_playlist);
		bt_refresh = (Button) findViewById(R.id.bt_refresh_playlist);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pref_disableBackground = prefs.getBoolean("disableBackground", false);
		// Change BackGround if set in settings
		if (this.pref_disableBackground) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout01);
			layout.setBackgroundColor(Color.parseColor("#000000"));
			lv.setCacheColorHint(Color.parseColor("#000000"));
			lv.setBackgroundDrawable(null);
		}

		// Pressing Enter in the filter field runs the same toggle as the search button.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		filterText.setTextColor(Color.BLACK);
		filterText.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					doSearch();
				}
				return false;
			}

		});

		getPlaylist();

		// Jumps the player to the tapped song, mapping the row to its full-list number through
		// whichever adapter is shown. Example: a search result row whose number is 12 sends
		// "jumpTo" and "11", because the server counts from 0.
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Socket theSocket = null;
				try {
					int pos;
					theSocket = new Socket(IPAdress, Integer
							.parseInt(Port));
					OutputStreamWriter os = new OutputStreamWriter(theSocket
							.getOutputStream(), "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					if (lv.getAdapter() == pa)
						pos = playlist.get(position).getNumber();
					else
						pos = playlist_s.get(position).getNumber();
					out.println("jumpTo");
					out.println("" + (pos - 1));
					out.close();
					theSocket.close();
					// Both y and the highlighted entry take the 1-based number just sent.
					y = pos;
					pa.setCurrent(pos);
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(Playlist.this, e);
					e.getStackTrace();
				} finally {
					try {
						theSocket.close();
					} catch (Exception e) {
					}
				}
			}
		});

		// Clearing and re-enabling text input undoes the TYPE_NULL that doSearch sets after
		// filtering.
		filterText.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				filterText.setText("");
				filterText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

		});

		bt_search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				doSearch();
			}
		});

		bt_save.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(Playlist.this, SavePlaylist.class);
				startActivityForResult(i, activityresult);
			}
		});

		bt_refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getPlaylist();
			}
		});

		// "Move Behind Current" is left out for the playing row and for search results; "Cut" is
		// left out for the playing row, and the paste items appear only after a cut.
		lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {

				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				// Songname as title in context menu
				menu.setHeaderTitle(((Playlist_Adapter) lv.getAdapter()).getItem(info.position).getTitle());
				// Delete entry from playlist
				menu.add(0, 0, 0, "Delete From Playlist");
				// Move entry Behind current
				if (lv.getAdapter() != spa && info.position != pa.getCurrent()-1) 
					menu.add(0, 1, 0, "Move Behind Current");
				
				//Cut entry
				if (mode == CUT && info.position != pa.getCurrent()-1)
					menu.add(0, 2, 0, "Cut");
				
				//Options if mode is set to PASTE
				else if (mode == Playlist.PASTE) {
					menu.add(0, 3, 0, "Paste before");
					menu.add(0, 4, 0, "Paste behind");
				}

				menu.add(0, 5, 0, "Search Songs of Artist");
				menu.add(0, 6, 0, "Search Albums of Artist");
			}
		});
	}

	/**
	 * Picks the search and undo icons that doSearch swaps onto the search button to match the
	 * skin.
	 */
	private void configureDrawables() {
		if (skin.equals("blue")) {
			drawable_search = R.drawable.ic_menu_search;
			drawable_undo = R.drawable.bt_undo_search;
		} else {
			drawable_search = R.drawable.black_ic_menu_search;
			drawable_undo = R.drawable.black_bt_undo_search;
		}
	}
	
	/**
	 * Volume keys send fixed value strings to the server through SendVolume, and Menu opens the
	 * options menu; these keys and Back are consumed, all others go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			MainActivity.goToHomeScreen();

			status = true;
			break;

		// Overwrite Volume keys
		case KeyEvent.KEYCODE_VOLUME_UP:

			SendVolume up = new SendVolume("-200", IPAdress, Integer
					.parseInt(Port));
			up.start();
			status = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:

			SendVolume down = new SendVolume("-100", IPAdress, Integer
					.parseInt(Port));
			down.start();
			status = true;
			break;

		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			status = true;
			break;
		default:
			status = super.onKeyDown(keyCode, event);

		}
		return status;
	}

	/**
	 * Consuming the key-up as well keeps the volume keys from reaching the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// ignore VolumeKeyUp

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Sends the 0-based server index (number - 1), then removes the row locally and lowers the
	 * number of every later row by one. In entries, the keys from the deleted row to the old end
	 * are dropped and refilled from the shifted list, so the last key disappears. Example: 5 rows,
	 * delete row 1 → keys 1..4 removed, keys 1..3 rewritten. Any exception is swallowed.
	 */
	private void deleteEntry(int menupos) {
		try {

			if (this.lv.getAdapter() == pa) {
				int pos = playlist.get(menupos).getNumber();
				DeleteFromPlaylistThread del = new DeleteFromPlaylistThread(
						("" + (pos - 1)), IPAdress, Integer.parseInt(Port));
				del.start();
				playlist.remove(menupos);
				for (int i = menupos; i < playlist.size(); i++)
					playlist.get(i).setNumber(playlist.get(i).getNumber() - 1);

				// Remove selected Entry from Entries Array
				int h = entries.size();
				for (int i = menupos; i < h; i++)
					entries.remove(i);

				// Put new correct positions into final Entries Array
				for (int i = menupos; i < playlist.size(); i++)
					entries.put(i, playlist.get(i).getArtist() + "~"
							+ playlist.get(i).getTitle());
				pa.notifyDataSetChanged();

				// Set Current entry
				if (pos < pa.getCurrent())
					pa.setCurrent(pa.getCurrent() - 1);
			} else {
				// In search mode menupos indexes playlist_s, but pos is the full-list number, so
				// playlist.remove(pos - 1) depends on row = number - 1.
				int pos = playlist_s.get(menupos).getNumber();
				DeleteFromPlaylistThread del = new DeleteFromPlaylistThread(
						("" + (pos - 1)), IPAdress, Integer.parseInt(Port));
				del.start();
				playlist_s.remove(menupos);

				playlist.remove(pos - 1);

				// Later matches sit later in the full list, so their numbers also drop by one.
				for (int i = menupos; i < playlist_s.size(); i++)
					playlist_s.get(i).setNumber(
							playlist_s.get(i).getNumber() - 1);
				for (int i = (pos - 1); i < playlist.size(); i++)
					playlist.get(i).setNumber(playlist.get(i).getNumber() - 1);
				spa.notifyDataSetChanged();
				pa.notifyDataSetChanged();
				int h = entries.size();
				for (int i = pos - 1; i < h; i++)
					entries.remove(i);

				// Put new correct positions into final Entries Array
				for (int i = (pos - 1); i < playlist.size(); i++)
					entries.put(i, playlist.get(i).getArtist() + "~"
							+ playlist.get(i).getTitle());
				// Set Current entry, in the results and in the full list
				if (pos < spa.getCurrent())
					spa.setCurrent(spa.getCurrent() - 1);
				if (pos < pa.getCurrent())
					pa.setCurrent(pa.getCurrent() - 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the move on the server in the background, then mirrors it locally. Moving up sends
	 * from and to; moving down sends from and to-1 and mirrors with to-1. Example: from=2, to=6
	 * sends "2" and "5" and shifts local rows 2..5.
	 */
	private void moveItem(final int from, final int to) {
		// The move and its local mirror run on this worker thread; only notifyDataSetChanged is
		// passed to swapFinishedHandler.
		new Thread() {
			Socket theSocket;
			OutputStreamWriter os;
			PrintWriter out;

			public void run() {
				try {
					//Connect to server
					theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					//Send req
					os = new OutputStreamWriter(theSocket.getOutputStream(),
							"UTF-16LE");
					out = new PrintWriter(os, true);
					//Set correct order 
					//MoveUp
					if (from > to) {
						out.println("moveItem");
						out.println("" + from);
						out.println("" + to);
						refreshNumbers(from, to);
					}
					//MoveDown
					if (from < to) {
						out.println("moveItem");
						out.println("" + from);
						out.println("" + (to - 1));
						refreshNumbers(from, to - 1);
					}
					swapFinishedHandler.sendMessage(swapFinishedHandler
							.obtainMessage());
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(Playlist.this, e);
					e.printStackTrace();
				} finally {
					// If the connection failed these fields may still be null; the resulting
					// exception is swallowed by the empty catch.
					try {
						theSocket.close();
						os.close();
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			deleteEntry(menuInfo.position);
			break;
		// to is the 1-based current number, i.e. the row just after the playing song. Example:
		// current 5 (row 4), moving row 1 gives moveItem(1, 5), which sends 1 and 4; the song
		// lands on row 4 and the playing song moves up to row 3.
		case 1:
			moveItem(menuInfo.position, pa.getCurrent());
			break;
		// Cut only remembers the row; nothing is sent until a paste.
		case 2:
			cutFrom = menuInfo.position;
			mode = PASTE;
			break;
		// Paste before: moveItem(cutFrom, position). Example: cut row 2, paste before row 5 →
		// sends 2 and 4, so the song sits just above the old row 5.
		case 3:
			moveItem(cutFrom, menuInfo.position);
			mode = CUT;
			break;
		// Paste behind targets position + 1. Example: cut row 2, paste behind row 5 → moveItem(2,
		// 6) sends 2 and 5.
		case 4:
			moveItem(cutFrom, menuInfo.position + 1);
			mode = CUT;
			break;
		// If the search screen has no instance yet, the artist goes into the search intent as an
		// extra before switching to tab 8; otherwise the tab is switched and the search is called
		// directly.
		case 5:
			if (MediaLibrarySearch.getInstance() == null) {
				Intent i = MainActivity.instance.getSearchIntent();
				i.putExtra("playlistsearchsong", ((Playlist_Adapter) lv
						.getAdapter()).getItem(menuInfo.position).getArtist());
				MainActivity.instance.changeTab(8);
			} else {
				MainActivity.instance.changeTab(8);
				MediaLibrarySearch.getInstance().searchForSong(
						((Playlist_Adapter) lv.getAdapter()).getItem(
								menuInfo.position).getArtist());
			}
			break;
		// The album search is also given the song's artist.
		case 6:
			if (MediaLibrarySearch.getInstance() == null) {
				Intent i = MainActivity.instance.getSearchIntent();
				i.putExtra("playlistsearchalbum", ((Playlist_Adapter) lv
						.getAdapter()).getItem(menuInfo.position).getArtist());
				MainActivity.instance.changeTab(8);
			} else {
				MainActivity.instance.changeTab(8);
				MediaLibrarySearch.getInstance().searchForAlbum(
						((Playlist_Adapter) lv.getAdapter()).getItem(
								menuInfo.position).getArtist());
			}
			break;

		}

		return true;
	}

	/**
	 * Swaps only artist and title, so each row keeps its number and rows stay numbered by
	 * position.
	 */
	private void swapEntries(Playlist_Adapter p, int from, int to) {
		String artist = p.getItem(from).getArtist();
		String title = p.getItem(from).getTitle();
		p.getItem(from).setArtist(p.getItem(to).getArtist());
		p.getItem(from).setTitle(p.getItem(to).getTitle());
		p.getItem(to).setArtist(artist);
		p.getItem(to).setTitle(title);

	}

	/**
	 * Bubbles the row at from to the position to with adjacent swaps, rewriting each touched key
	 * in entries. Example: from=2, to=5 moves row 2 to 5, and rows 3..5 each move up one. The
	 * current entry follows its song: a move from before it to behind it lowers it by one, the
	 * reverse raises it by one.
	 */
	private void refreshNumbers(int from, int to) {
		if (pa != null) {
			if (from < to) {
				for (int i = from; i < to; i++) {
					swapEntries(pa, i, i + 1);
					entries.remove(i);
					entries.put(i, pa.getItem(i).getArtist() + "~"
							+ pa.getItem(i).getTitle());

				}
				entries.remove(to);
				entries.put(to, pa.getItem(to).getArtist() + "~"
						+ pa.getItem(to).getTitle());
			}
			if (from > to) {
				for (int i = from; i > to; i--) {
					swapEntries(pa, i, i - 1);
					entries.remove(i);
					entries.put(i, pa.getItem(i).getArtist() + "~"
							+ pa.getItem(i).getTitle());

				}
				entries.remove(to);
				entries.put(to, pa.getItem(to).getArtist() + "~"
						+ pa.getItem(to).getTitle());

			}
			// pa holds the current entry 1-based; current is its 0-based row
			int current = pa.getCurrent() - 1;
			// Example: current row 3 (pa holds 4); a move from 1 to 5 runs setCurrent(3), so the
			// playing song is now on row 2.
			if (current == from)
				pa.setCurrent(to + 1);
			else if (from < current && current <= to)
				pa.setCurrent(current);
			else if (to <= current && current < from)
				pa.setCurrent(current + 2);
		}
	}

	/**
	 * Refreshes the list after moveItem's worker has rewritten pa's items.
	 */
	private Handler swapFinishedHandler = new Handler() {
		public void handleMessage(Message msg) {
			pa.notifyDataSetChanged();
		}
	};

	/**
	 * Matches the request code that the save button passes to startActivityForResult; on RESULT_OK
	 * the chosen name is sent to the server.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If called from SavePlaylist
		if (requestCode == this.activityresult) {
			// If Savebutton was pressed
			if (resultCode == RESULT_OK) {
				String plname = data.getStringExtra("plname");
				SendPlaylistNameThread t = new SendPlaylistNameThread(plname,
						IPAdress, Integer.parseInt(Port));
				t.start();
				Toast.makeText(this, "Playlist saved as '" + plname + "'", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Toggles the list: on the full list it filters by the typed text, then blocks typing and
	 * shows the undo icon; on results it restores the full list, the search icon and an empty
	 * field.
	 */
	private void doSearch() {
		if (lv.getAdapter() == pa) {
			// The two tests together hold only for empty text, so an empty search does nothing.
			if (filterText.getText().toString().length() <= 1
					&& filterText.getText().toString().equals("")) {

			} else {
				filterPL(filterText.getText().toString());
				filterText.setInputType(InputType.TYPE_NULL);
				bt_search.setCompoundDrawablesWithIntrinsicBounds(
						drawable_undo, 0, 0, 0);
			}
		}

		else if (lv.getAdapter() == spa) {
			// Scrolls to a few rows above y so the playing song is not at the top; if that throws,
			// it falls back to y itself.
			lv.setAdapter(pa);
			try {
				lv.setSelection(y - 4);
			} catch (Exception e) {
				lv.setSelection(y);
			}
			bt_search.setCompoundDrawablesWithIntrinsicBounds(drawable_search,
					0, 0, 0);
			filterText.setText("");
		}
	}

	/**
	 * Posted by getPlaylist's worker to attach the new adapter, whether or not the read succeeded.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lv.setAdapter(pa);
			try {
				lv.setSelection(y - 4);
			} catch (IndexOutOfBoundsException e) {
				lv.setSelection(y);
			}
		}
	};

	/**
	 * Protocol: send "getPL", read a count line, then that many "artist~title" lines, then the
	 * server's 0-based current index. A line without two "~" tokens throws, which is logged, and
	 * the rest of the read is skipped.
	 */
	public void getPlaylist() {
		final ProgressDialog myProgressDialog = ProgressDialog.show(this,
				"Please wait...", "Getting Playlist...", true);
		myProgressDialog.setCancelable(true);

		new Thread() {

			public void run() {
				Socket theSocket = null;
				try {

					theSocket = new Socket(IPAdress, Integer
							.parseInt(Port));
					OutputStream outputStream = theSocket.getOutputStream();
					OutputStreamWriter os = new OutputStreamWriter(
							outputStream, "UTF-16LE");
					PrintWriter out = new PrintWriter(os, true);
					InputStream inputStream = theSocket.getInputStream();
					InputStreamReader reader = new InputStreamReader(
							inputStream, "UTF-16LE");
					BufferedReader in = new BufferedReader(reader);
					playlist = new ArrayList<PlaylistItem>();

					// read Playlist from the server into ArrayList
					out.println("getPL");
					i = Integer.parseInt(in.readLine());

					// Hashtable used for filtering
					entries = new Hashtable<Integer, String>();
					String input;
					// Uses the fields i and x as the count and loop index; the row index x gives
					// number x+1 and entries key x.
					for (x = 0; x < i; x++) {
						input = in.readLine();

						StringTokenizer st = new StringTokenizer(input, "~");

						playlist.add(new PlaylistItem(x + 1, st.nextToken(), st
								.nextToken()));
						entries.put(x, input);
					}

					// Get Number of current entry and
					// setCurrentEntry
					y = Integer.parseInt(in.readLine());
					// The server's index is 0-based, so the adapter receives it plus one.
					pa = new Playlist_Adapter(Playlist.this, playlist, y + 1,
							skin);

					out.close();
					in.close();
					theSocket.close();
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(Playlist.this, e);
					e.getStackTrace();
				} finally {
					try {
						theSocket.close();
					} catch (Exception e) {
					}
				}
				// The dialog is dismissed and the handler posted on both success and failure.
				myProgressDialog.dismiss();
				messageHandler.sendMessage(messageHandler.obtainMessage());
			}
		}.start();
	}

	/**
	 * msg.arg1 is the server's 0-based index. Example: 10 → current 11, and the list scrolls to
	 * row 7 so the song shows a few rows down.
	 */
	private Handler GetPlaylistPosHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int currentEntry = msg.arg1;

			if (pa != null) {
				pa.setCurrent(currentEntry + 1);
				pa.notifyDataSetChanged();
			}

			// Scroll to currentEntry
			if (lv != null)
				try {
					lv.setSelection(currentEntry - 3);
				} catch (Exception e) {
					lv.setSelection(currentEntry + 1);
				}

		}
	};

	// Asks the server for the number of the currently playing entry in
	// Playlist
	private void getPlaylistPos() {
		// Sends "getPlaylistPos", reads one line and hands the parsed index to
		// GetPlaylistPosHandler.
		new Thread() {
			Socket theSocket = null;
			OutputStreamWriter os = null;
			PrintWriter out = null;
			BufferedReader in = null;

			public void run() {
				try {
					int currentEntry;
					theSocket = new Socket(IPAdress, Integer.parseInt(Port));
					os = new OutputStreamWriter(theSocket.getOutputStream(),
							"UTF-16LE");
					out = new PrintWriter(os, true);
					in = new BufferedReader(new InputStreamReader(theSocket
							.getInputStream(), "UTF-16LE"));
					out.println("getPlaylistPos");
					currentEntry = Integer.parseInt(in.readLine());

					Message msg = new Message();
					msg.arg1 = currentEntry;

					GetPlaylistPosHandler.sendMessage(msg);
				} catch (Exception e) {
					Logger.dumpStacktraceToSD(Playlist.this, e);
					e.printStackTrace();
				} finally {
					try {
						in.close();
						out.close();
						os.close();
						theSocket.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Matches case-insensitively against the whole "artist~title" line, so a search can match
	 * across the separator. Each match keeps its full-list number x+1, so taps and deletes map
	 * back to the server.
	 */
	private void filterPL(String search) {
		playlist_s = new ArrayList<PlaylistItem>();
		for (int x = 0; x < entries.size(); x++) {
			String s = entries.get(x);
			if (s != null) {
				String _s = s;
				s = s.toLowerCase();
				search = search.toLowerCase();
				if (s.contains(search)) {
					StringTokenizer st = new StringTokenizer(_s, "~");
					playlist_s.add(new PlaylistItem(x + 1, st.nextToken(), st
							.nextToken()));
				}
			}
		}
		// Setting adapter to playlist searchresult
		spa = new Playlist_Adapter(Playlist.this, playlist_s, y, skin);
		// Lowers the filtered adapter's current value by one from what its constructor received
		// from y.
		spa.setCurrent(spa.getCurrent() - 1);
		lv.setAdapter(spa);
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	public void writeBooleanPref(String name, Boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = prefs.edit();

		spe.putBoolean(name, value);
		spe.commit();
	}

	/**
	 * Stores the same value in the adapter and in y, so later scrolling uses it.
	 */
	public static void setCurrentEntry(int current) {
		if (pa != null) {
			pa.setCurrent(current);
			pa.notifyDataSetChanged();
		}
		y = current;
	}

	/**
	 * Returns -1 when no playlist has been loaded yet.
	 */
	public static int getCurrentEntry() {
		if (pa != null) {
			return pa.getCurrent();
		}
		return -1;
	}

	/**
	 * Redraws and scrolls four rows above the current entry, falling back to the current entry if
	 * that throws.
	 */
	public static void forceRefresh() {
		if (pa != null)
			pa.notifyDataSetChanged();
		if (lv != null && pa != null) {
			try {
				lv.setSelection(pa.getCurrent() - 4);
			} catch (Exception e) {
				lv.setSelection(pa.getCurrent());
			}
		}
	}

	/**
	 * Needs a loaded playlist and a created activity; it empties the shared list and attaches a
	 * new adapter with current 0.
	 */
	public static void clearPlaylist() {
		if (pa != null && self != null && playlist != null) {
			playlist.clear();
			pa = new Playlist_Adapter(self, playlist, 0, skin);
			lv.setAdapter(pa);
		}
	}

	/**
	 * Refreshes the highlighted entry each time the screen comes back, since the song may have
	 * changed meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getPlaylistPos();
	}

}
