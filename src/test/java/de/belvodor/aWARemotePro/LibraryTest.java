/*
 * Checks the media library end to end against a PcServer on this machine. The main screen syncs
 * the server's library into a database, and the tests read that database back. They browse the
 * lists by tapping rows and filter labels, jump by letter, play and enqueue through context menus
 * and + buttons, and read the server's playlist to see what arrived. Covers and the crash log are
 * checked as files on the SD card, library line cutting through reflection, and Filter directly.
 * Most tests start from synced, which fills the list fields that the helpers below use.
 */
package de.belvodor.aWARemotePro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs C1 to C8: the media library's sync, browser, covers, enqueueing, search and crash log. */
public class LibraryTest extends JobTest {

	/**
	 * Reads every song row as one pipe-joined line of its seven columns, then sorts the lines, so
	 * the comparison with expectedSongs does not depend on row order.
	 */
	private List<String> songs(SQLiteDatabase db) {
		List<String> rows = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT Interpret, Album, Song, Path, TrackNo, Genre, Albumartist FROM Songs", null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < 7; i++)
				row.append(c.getString(i)).append('|');
			rows.add(row.toString());
		}
		c.close();
		// Closes the database that was passed in, so callers hand over a freshly opened one.
		db.close();
		java.util.Collections.sort(rows);
		return rows;
	}

	/**
	 * Builds the same seven-field lines from the server's own library, in the same column order
	 * and with the same trailing pipe.
	 */
	private List<String> expectedSongs() {
		List<String> rows = new ArrayList<String>();
		for (pcserver.PcServer.Song s : server.library)
			rows.add(s.artist + "|" + s.album + "|" + s.title + "|" + s.path + "|" + s.trackNo + "|" + s.genre + "|" + s.albumArtist + "|");
		java.util.Collections.sort(rows);
		return rows;
	}

	/**
	 * The texts an adapter holds: album rows are pictureList items and give their album name, and
	 * every other item gives its toString.
	 */
	private List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			items.add(item instanceof pictureList ? ((pictureList) item).getAlbum() : item.toString());
		}
		return items;
	}

	/**
	 * A condition for waitFor. It holds once the list has an adapter and its items print exactly
	 * as the given text, e.g. "[Jazz, Pop, Rock]".
	 */
	private Callable<Boolean> rowsOf(final ListView list, final String rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && items(list).toString().equals(rows);
			}
		};
	}

	/** The label of a row as its adapter shows it: "N Albums" on artists, "N Songs, artist" on albums. */
	private Callable<Boolean> countOf(final ListView list, final int position, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The label is read from a freshly built row view, and callers poll it through
				// waitFor instead of asserting at once.
				TextView num = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_num);
				return num.getText().toString().equals(text);
			}
		};
	}

	/**
	 * Filled by synced. Tests that start from openMain alone leave them unset.
	 */
	private ListView genres, artists, albumArtists, albums, songs;

	/** The main screen with the stand-in's library synced, and its lists. */
	private MainActivity synced() throws Exception {
		MainActivity main = openMain();
		// false keeps the library in the app's own database, not on the SD card.
		syncLibrary(main, false);
		genres = (ListView) main.findViewById(R.id.genrelist);
		artists = (ListView) main.findViewById(R.id.artistslist);
		albumArtists = (ListView) main.findViewById(R.id.albumartistlist);
		albums = (ListView) main.findViewById(R.id.albumlist);
		songs = (ListView) main.findViewById(R.id.songslist);
		// Three genres in the list show that the sync has reached the browser.
		waitFor("the lists", rowsOf(genres, "[Jazz, Pop, Rock]"));
		return main;
	}

	@Test
	public void browseNarrowsByGenreArtistAndAlbumAndLabelsDropTheirFilter() throws Exception {
		MainActivity main = synced();
		TextView genreLabel = (TextView) main.findViewById(R.id.tv_filter_genre);

		// Tab 2 holds the genres. A tap on a genre moves on to tab 3, the artists, with the genre
		// as its filter.
		main.getTabHost().setCurrentTab(2);
		tap(genres, 0);
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals("Genre: Jazz", genreLabel.getText().toString());
		assertTrue(genreLabel.isShown());
		// A filtered list starts with its "Show all" row, so the two Jazz artists sit at positions
		// 1 and 2.
		assertEquals("[Show all Artists, O'Brien Quartet, The Copper Kettles]", items(artists).toString());
		waitFor("album count", countOf(artists, 1, "1 Album"));

		tap(artists, 1);
		// A tap on an artist moves to tab 5, the albums, and a tap on an album moves to tab 6, the
		// songs.
		assertEquals(5, main.getTabHost().getCurrentTab());
		assertEquals("Artist: O'Brien Quartet", ((TextView) main.findViewById(R.id.tv_filter_artist)).getText().toString());
		assertEquals("[Show all Albums, Blue Notes]", items(albums).toString());
		waitFor("song count", countOf(albums, 1, "2 Songs, O'Brien Quartet"));
		tap(albums, 1);
		assertEquals(6, main.getTabHost().getCurrentTab());
		assertEquals("[Harbour Blues, Paddy's Waltz]", items(songs).toString());

		main.getTabHost().setCurrentTab(4);
		assertEquals("[Show all Album Artists, O'Brien Quartet, The Copper Kettles]", items(albumArtists).toString());
		// Row 0 is "Show all Album Artists". It drops the genre filter, so all five album artists
		// return and the genre label hides.
		tap(albumArtists, 0);
		waitFor("all album artists", rowsOf(albumArtists, "[7 Seas Collective, Luna Park, Nightfall Avenue, O'Brien Quartet, The Copper Kettles]"));
		assertFalse(genreLabel.isShown());
		// In the unfiltered list, row 1 is Luna Park, the second name in alphabetical order after
		// 7 Seas Collective.
		tap(albumArtists, 1);
		assertEquals("Album Artist: Luna Park", ((TextView) main.findViewById(R.id.tv_filter_album_artist)).getText().toString());
		assertEquals("[Show all Albums, Moonlight, Summer Hits]", items(albums).toString());
		// Row 2 of Luna Park's albums is Summer Hits. With the album artist filter set, it holds
		// only Sunburn.
		tap(albums, 2);
		assertEquals("[Sunburn]", items(songs).toString());

		// a tap on a label drops its filter: all songs of the album again, in track order
		main.findViewById(R.id.tv_filter_album_artist).performClick();
		// Tidewater, by 7 Seas Collective, joins Sunburn once the album artist filter is gone.
		assertEquals("[Sunburn, Tidewater]", items(songs).toString());
		// "Show all Albums" stays the header row, and a song's menu plays that song
		assertEquals(android.view.View.GONE, albums.getAdapter().getView(0, null, albums).findViewById(R.id.tv_num).getVisibility());
		// Item 6 on a song row plays that song alone: the playlist then holds just it.
		contextItem(main, songs, 1, 6);
		waitForPlaylist("7 Seas Collective~Tidewater");
		// With Summer Hits as album filter, the artists list holds only that album's two artists,
		// with no "Show all" row.
		assertEquals("[7 Seas Collective, Luna Park]", items(artists).toString());
		main.getTabHost().setCurrentTab(5);
		tap(albums, 0);
		// With no filter left, "Show all Albums" still heads the list, and the seven albums follow
		// in alphabetical order.
		waitFor("all albums", rowsOf(albums, "[Show all Albums, 1000 Harbours, Blue Notes, Midnight Drive, Moonlight, "
				+ "Neon Streets, Steam & Brass, Summer Hits]"));
		// Summer Hits, row 7, has two album artists, so its label names "Various Artists" instead
		// of one artist.
		waitFor("two album artists", countOf(albums, 7, "2 Songs, Various Artists"));

		// without its genre, an artist's album artists count all their albums
		main.getTabHost().setCurrentTab(2);
		tap(genres, 1);
		tap(artists, 2);
		genreLabel.performClick();
		waitFor("album artist count", countOf(albumArtists, 0, "2 Albums"));
	}

	@Test
	public void syncFillsTheProfilesLibraryInternally() throws Exception {
		MainActivity main = openMain();
		// the empty library's notice disabled the lists; the synced ones are enabled again
		main.getTabHost().setCurrentTab(3);
		syncLibrary(main, false);
		// ML_Home: the library database carries the name of the profile "Home" that openMain set
		// up.
		List<String> rows = songs(context.openOrCreateDatabase("ML_Home", 0, null));
		assertEquals(expectedSongs(), rows);
		assertTrue(rows.toString().contains("O'Brien Quartet|Blue Notes|Paddy's Waltz|"));
		// A title holding a semicolon arrives whole, because the sync cuts its lines by length.
		assertTrue(rows.toString().contains("|Intro; Reprise|"));
		final ListView artists = (ListView) main.findViewById(R.id.artistslist);
		waitFor("artists", new Callable<Boolean>() {
			public Boolean call() {
				// Five rows mean the list no longer shows the one-row empty-library notice.
				return artists.getAdapter().getCount() == 5;
			}
		});
		assertEquals("[7 Seas Collective, Luna Park, Nightfall Avenue, O'Brien Quartet, The Copper Kettles]", items(artists).toString());
		assertTrue(artists.isEnabled());
		assertEquals("[Jazz, Pop, Rock]", items((ListView) main.findViewById(R.id.genrelist)).toString());

		// Sync Library, then Back on the location screen: the library is open as before
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
		android.content.Intent pick = startedForResult(main, ML_Location.class);
		ML_Location location = start(ML_Location.class, pick);
		// Back ends the location screen with the Activity default, RESULT_CANCELED and no intent,
		// and the main screen gets exactly that result.
		location.onBackPressed();
		shadowOf(main).receiveResult(pick, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		// The genre tap still filters the artists, so the synced library stayed open.
		tap((ListView) main.findViewById(R.id.genrelist), 0);
		assertEquals("[Show all Artists, O'Brien Quartet, The Copper Kettles]", items(artists).toString());
	}

	@Test
	public void syncToTheMountedSdCardKeepsTheLibraryThere() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = openMain();
		syncLibrary(main, true);
		// The SD card copy lives under aWARemote/database with a .sqlite ending, and no copy is
		// left among the app's own databases.
		File file = new File(Environment.getExternalStorageDirectory(), "aWARemote/database/ML_Home.sqlite");
		assertTrue(file.isFile());
		assertEquals(expectedSongs(), songs(SQLiteDatabase.openDatabase(file.getPath(), null, 0)));
		assertFalse(context.getDatabasePath("ML_Home").exists());
	}

	@Test
	public void emptyLibraryShowsItsNoticeAndAsksOnceUntilDeclined() throws Exception {
		MainActivity main = openMain();
		// Every list shows the same one-row notice while the library has no songs.
		for (int list : new int[] { R.id.artistslist, R.id.albumlist, R.id.albumartistlist, R.id.genrelist, R.id.songslist })
			assertEquals("[Library is empty. Press Menu -> Sync Library.]", items((ListView) main.findViewById(list)).toString());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Media Library", shadowOf(ask).getTitle().toString());
		// Yes on the "Media Library" question opens ML_Location for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(startedForResult(main, ML_Location.class));

		// No on the same dialog, then a second main screen: its lists show the notice, but no new
		// question comes, so the declined answer is kept.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Clearing the dialog record makes the null below mean that the new screen asked nothing.
		ShadowAlertDialog.reset();
		MainActivity again = start(MainActivity.class, main.getIntent());
		waitFor("the notice", rowsOf((ListView) again.findViewById(R.id.artistslist), "[Library is empty. Press Menu -> Sync Library.]"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Clicks every letter button whose text matches, then idles the main looper so that the
	 * selection takes effect.
	 */
	private void letter(MainActivity main, String letter) {
		int[] ids = { R.id.Button0_9, R.id.ButtonL, R.id.ButtonM, R.id.ButtonN, R.id.ButtonQ, R.id.ButtonS };
		for (int id : ids)
			if (((TextView) main.findViewById(id)).getText().toString().equals(letter))
				main.findViewById(id).performClick();
		idle();
	}

	@Test
	public void lettersJumpToTheFirstEntryWithThem() throws Exception {
		MainActivity main = synced();
		main.getTabHost().setCurrentTab(3);
		assertTrue(main.findViewById(R.id.HorizontalScrollView02).isShown());
		letter(main, "#");
		assertEquals(0, artists.getSelectedItemPosition());
		letter(main, "N");
		assertEquals(2, artists.getSelectedItemPosition());
		// No artist starts with Q, and the selection stays on Nightfall Avenue, where N put it.
		letter(main, "Q");
		assertEquals(2, artists.getSelectedItemPosition());

		main.getTabHost().setCurrentTab(4);
		letter(main, "L");
		assertEquals(1, albumArtists.getSelectedItemPosition());

		main.getTabHost().setCurrentTab(5);
		tap(albums, 0);
		waitFor("all albums", countOf(albums, 7, "2 Songs, Various Artists"));
		letter(main, "#");
		// With "Show all Albums" at row 0, # lands on 1000 Harbours at row 1.
		assertEquals(1, albums.getSelectedItemPosition());
		letter(main, "M");
		// M lands on Midnight Drive, row 3. Q, with no album of its own, leaves the selection
		// there.
		assertEquals(3, albums.getSelectedItemPosition());
		letter(main, "Q");
		assertEquals(3, albums.getSelectedItemPosition());
		// "Show all ..." rows are passed over
		letter(main, "S");
		assertEquals(6, albums.getSelectedItemPosition());
		main.getTabHost().setCurrentTab(2);
		// Among the Pop artists, L lands on row 2. S matches only the "Show all" row, so it leaves
		// the selection on row 2.
		tap(genres, 1);
		letter(main, "L");
		assertEquals(2, artists.getSelectedItemPosition());
		letter(main, "S");
		assertEquals(2, artists.getSelectedItemPosition());
		main.getTabHost().setCurrentTab(6);
		// The letter bar is hidden on tab 6, the songs.
		assertFalse(main.findViewById(R.id.HorizontalScrollView02).isShown());
	}

	/** The + button of a row on screen, as a tap reaches it. */
	private void plus(ListView list, int position) {
		// Measures and lays out the list at 480×800 so its row views exist. The child index is the
		// position minus the first visible position.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.bt_add).performClick();
	}

	/**
	 * Waits until the server's playlist equals the entries exactly and in order.
	 */
	private void waitForPlaylist(final String... entries) throws Exception {
		waitFor("the playlist " + java.util.Arrays.toString(entries), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return playlist().equals(java.util.Arrays.asList(entries));
			}
		});
	}

	@Test
	public void everyListPlaysAndEnqueuesItsSongs() throws Exception {
		MainActivity main = synced();

		main.getTabHost().setCurrentTab(3);
		// Item 0 on an artist row plays that artist: the playlist becomes Luna Park's two songs,
		// and playback starts.
		contextItem(main, artists, 1, 0);
		waitForPlaylist("Luna Park~Carousel", "Luna Park~Sunburn");
		assertEquals("1", ask(1, "getIsPlaying").get(0));
		assertEquals("Added 'Luna Park' to Playlist (2 Items)", ShadowToast.getTextOfLatestToast());

		main.getTabHost().setCurrentTab(5);
		tap(albums, 0);
		waitFor("all albums", countOf(albums, 7, "2 Songs, Various Artists"));
		// Item 4 on album row 5, Neon Streets, appends its three songs.
		contextItem(main, albums, 5, 4);
		waitForPlaylist("Luna Park~Carousel", "Luna Park~Sunburn", "Nightfall Avenue~City Lights",
				"Nightfall Avenue~Rain on Chrome", "Nightfall Avenue~Last Train");
		// Item 3 on row 1, 1000 Harbours, replaces the playlist with its one song.
		contextItem(main, albums, 1, 3);
		waitForPlaylist("7 Seas Collective~Anchor");
		// The + on row 4, Moonlight, appends its song the way the enqueue item does.
		plus(albums, 4);
		waitForPlaylist("7 Seas Collective~Anchor", "Luna Park~Carousel");

		main.getTabHost().setCurrentTab(2);
		// Item 14 on Jazz inserts its four songs right after Anchor and ahead of Carousel, which
		// was appended earlier.
		contextItem(main, genres, 0, 14);
		waitForPlaylist("7 Seas Collective~Anchor", "The Copper Kettles~Intro; Reprise", "The Copper Kettles~Whistle Stop",
				"O'Brien Quartet~Harbour Blues", "O'Brien Quartet~Paddy's Waltz", "Luna Park~Carousel");
		// Item 12 on Rock replaces the playlist. Only the first getPL line, the count 4, is
		// checked.
		contextItem(main, genres, 2, 12);
		waitFor("rock", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ask(1, "getPL").get(0).equals("4");
			}
		});

		main.getTabHost().setCurrentTab(4);
		// The + on album artist row 3 appends two more songs, for a count of 6.
		plus(albumArtists, 3);
		waitFor("album artist", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ask(1, "getPL").get(0).equals("6");
			}
		});

		main.getTabHost().setCurrentTab(3);
		// Artist row 2, then album row 1, narrow the songs to Overpass alone.
		tap(artists, 2);
		tap(albums, 1);
		assertEquals("[Overpass]", items(songs).toString());
		contextItem(main, songs, 0, 6);
		waitForPlaylist("Nightfall Avenue~Overpass");
		plus(songs, 0);
		// Adding the same song twice keeps both entries.
		waitForPlaylist("Nightfall Avenue~Overpass", "Nightfall Avenue~Overpass");
		assertEquals("Added 'Overpass' to Playlist (1 Items)", ShadowToast.getTextOfLatestToast());
		main.getTabHost().setCurrentTab(3);
		// The + on artist row 4, The Copper Kettles, appends both of their songs.
		plus(artists, 4);
		waitForPlaylist("Nightfall Avenue~Overpass", "Nightfall Avenue~Overpass", "The Copper Kettles~Intro; Reprise",
				"The Copper Kettles~Whistle Stop");

		// one genre twenty times at once: each time all its songs arrive
		final List<String> pop = new ArrayList<String>(), before = playlist();
		// The expected entries are the Pop songs once for each of the twenty requests. They are
		// sorted, since the order between requests is not checked.
		for (int k = 0; k < 20; k++)
			for (pcserver.PcServer.Song s : server.library)
				if (s.genre.equals("Pop"))
					pop.add(s.artist + "~" + s.title);
		java.util.Collections.sort(pop);
		// One menu item, item 13 on Pop, is reused for all twenty calls, each of which enqueues
		// the genre.
		org.robolectric.fakes.RoboMenuItem enqueue = menuItem(genres, 1, 13);
		for (int i = 0; i < 20; i++)
			main.onContextItemSelected(enqueue);
		waitFor("the genre's songs twenty times", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> added = playlist();
				// Only entries after the snapshot taken before the requests count.
				added = new ArrayList<String>(added.subList(before.size(), added.size()));
				java.util.Collections.sort(added);
				return added.equals(pop);
			}
		});
	}

	private File covers() {
		return new File(Environment.getExternalStorageDirectory(), "aWARemote/covers");
	}

	/**
	 * Holds once the covers folder exists and has exactly n files. list() gives null while the
	 * folder is missing.
	 */
	private Callable<Boolean> coversInCache(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				String[] files = covers().list();
				return files != null && files.length == n;
			}
		};
	}

	@Test
	public void coversComeFromTheServerIntoTheCacheAndFromThereOntoAlbumRows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = openMain();
		syncLibrary(main, true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Album Thumbnails", shadowOf(offer).getTitle().toString());
		// No to the bulk download, so only the album rows can fill the cache.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// no bulk download: rows fetch their covers from the server and keep them
		ListView albums = (ListView) main.findViewById(R.id.albumlist);
		main.getTabHost().setCurrentTab(5);
		tap(albums, 0);
		// Seven files, one per album, are cached just by showing the album rows.
		waitFor("covers fetched", coversInCache(7));
		// The cache is emptied so the bulk download below is seen to fill it afresh.
		for (File f : covers().listFiles())
			assertTrue(f.delete());

		// the bulk download after a sync fills the cache, and rows then take their covers from there
		syncLibrary(main, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("covers downloaded", coversInCache(7));
		// Cover files are named after their album, with spaces and & kept.
		assertTrue(new File(covers(), "Steam & Brass").isFile());
		// With the server closed, the rows can only take their covers from the cache.
		server.close();
		main.getTabHost().setCurrentTab(5);
		tap(albums, 0);
		final pictureAdapter rows = (pictureAdapter) albums.getAdapter();
		waitFor("cached covers on the rows", new Callable<Boolean>() {
			public Boolean call() {
				// the cached picture, not the CD placeholder that a row starts with
				return rows.getItem(6).getpicture() != null && rows.getItem(6).getpicture().getWidth() != 48;
			}
		});
	}

	@Test
	public void coverCacheRefusesNamesThatLeaveItsFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A two-song library in a temp folder. Where one song has Fine, the other has ../escape, a
		// name that points outside the covers folder.
		File folder = java.nio.file.Files.createTempDirectory("pc").toFile();
		java.nio.file.Files.copy(new File("stubs/server/pcserver/cover.png").toPath(), new File(folder, "cover.png").toPath());
		java.nio.file.Files.write(new File(folder, "library.txt").toPath(),
				("C:\\x.mp3\tx\tA\t../escape\tPop\t1\tA\t60\nC:\\y.mp3\ty\tB\tFine\tPop\t1\tB\t60\n").getBytes("UTF-8"));
		// Replaces the server from startServer with one that serves the temp folder. stopAll
		// closes this one.
		server.close();
		server = new pcserver.PcServer(0, folder);
		addProfile("Home", "127.0.0.1", "" + server.getPort());
		MainActivity main = start(MainActivity.class, nextStarted(openProfile()));
		syncLibrary(main, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the fine cover", coversInCache(1));
		// Gives any late write time to land before the folder is listed.
		Thread.sleep(300);
		assertEquals("[Fine]", java.util.Arrays.toString(covers().list()));
		// Nothing was written beside the covers folder.
		assertFalse(new File(covers().getParentFile(), "escape").exists());
	}

	private MediaLibrarySearch searchTab(MainActivity main) {
		// Tab 8 is the search tab, whose activity the LocalActivityManager keeps under the id
		// "Search".
		main.getTabHost().setCurrentTab(8);
		return (MediaLibrarySearch) main.getLocalActivityManager().getActivity("Search");
	}

	private String search(MediaLibrarySearch search, int button, String text) {
		((android.widget.EditText) search.findViewById(R.id.ed_ml_search)).setText(text);
		// The results are read straight after the click, with no wait. Album and song rows are
		// String arrays and are printed as arrays.
		search.findViewById(button).performClick();
		ListView results = (ListView) search.findViewById(R.id.ListView01);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			Object row = results.getAdapter().getItem(i);
			rows.add(row instanceof String[] ? java.util.Arrays.toString((String[]) row) : row.toString());
		}
		return rows.toString();
	}

	@Test
	public void searchTabFindsInTheLocalLibraryAndSendsItsResults() throws Exception {
		MainActivity main = synced();
		MediaLibrarySearch search = searchTab(main);
		ListView results = (ListView) search.findViewById(R.id.ListView01);
		// "park" finds Luna Park, so the artist search matches inside names and ignores case.
		assertEquals("[Luna Park]", search(search, R.id.bt_ml_search_artists, "park"));
		assertEquals("[[Luna Park, Moonlight], [Luna Park, Summer Hits]]", search(search, R.id.bt_ml_search_albums, "park"));
		assertEquals("[7 Seas Collective]", search(search, R.id.bt_ml_search_album_artist, "seas"));
		// The empty search leaves the list as the album artist search left it.
		assertEquals("[7 Seas Collective]", search(search, R.id.bt_ml_search_songs, ""));
		search(search, R.id.bt_ml_search_artists, "zzz");
		// A search with no match shows the "Nothing found" toast.
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());

		android.widget.EditText box = (android.widget.EditText) search.findViewById(R.id.ed_ml_search);
		box.setText("o'brien");
		// Enter in the box searches songs. The quote in o'brien is matched, giving the band's two
		// songs as {artist, album, song} rows.
		box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("[O'Brien Quartet, Blue Notes, Paddy's Waltz]", java.util.Arrays.toString((String[]) results.getAdapter().getItem(1)));

		// Play now makes that song the whole playlist and starts playback.
		contextItem(search, results, 1, MediaLibrarySearch.CONTEXT_PLAYNOW);
		waitForPlaylist("O'Brien Quartet~Paddy's Waltz");
		assertEquals("1", ask(1, "getIsPlaying").get(0));
		search(search, R.id.bt_ml_search_albums, "summer");
		// An album result carries its artist, so enqueueing Luna Park's Summer Hits adds Sunburn
		// but not the other artist's Tidewater.
		contextItem(search, results, 0, MediaLibrarySearch.CONTEXT_ENQUEUE);
		waitForPlaylist("O'Brien Quartet~Paddy's Waltz", "Luna Park~Sunburn");
		search(search, R.id.bt_ml_search_album_artist, "7");
		// Enqueue after current puts the album artist's two songs behind the first entry.
		contextItem(search, results, 0, MediaLibrarySearch.CONTEXT_ENQUEUE_AFTER_CURRENT);
		waitForPlaylist("O'Brien Quartet~Paddy's Waltz", "7 Seas Collective~Tidewater", "7 Seas Collective~Anchor",
				"Luna Park~Sunburn");
		search(search, R.id.bt_ml_search_artists, "kettles");
		// The + on the artist row appends their two songs, for six entries in all.
		plus(results, 0);
		waitFor("the kettles", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return playlist().size() == 6 && ShadowToast.showedToast("Added 'The Copper Kettles' to Playlist (2 Items)");
			}
		});
	}

	@Test
	public void playlistEntrySearchesItsArtistsSongsAndAlbums() throws Exception {
		MainActivity main = synced();
		main.getTabHost().setCurrentTab(1);
		final Playlist playlist = (Playlist) main.getLocalActivityManager().getActivity("Playlist");
		final ListView list = (ListView) playlist.findViewById(R.id.ListView01);
		// The server's playlist starts with twelve entries.
		waitFor("the playlist", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 12;
			}
		});
		// Item 5 on entry 4 searches that artist's songs and switches to tab 8. Item 6 on entry 0
		// further down searches its artist's albums.
		contextItem(playlist, list, 4, 5);
		assertEquals(8, main.getTabHost().getCurrentTab());
		ListView results = (ListView) searchTab(main).findViewById(R.id.ListView01);
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Intro; Reprise", ((String[]) results.getAdapter().getItem(0))[2]);
		main.getTabHost().setCurrentTab(1);
		contextItem(playlist, list, 0, 6);
		assertEquals(8, main.getTabHost().getCurrentTab());
		// Neon Streets comes before Midnight Drive, so album results are not sorted by name.
		assertEquals("[[Nightfall Avenue, Neon Streets], [Nightfall Avenue, Midnight Drive]]",
				java.util.Arrays.deepToString(new Object[] { results.getAdapter().getItem(0), results.getAdapter().getItem(1) }));
	}

	private File crashLog() {
		return new File(Environment.getExternalStorageDirectory(), "aWARemote/stacktrace.txt");
	}

	@Test
	public void crashIsLoggedToTheSdCardNotificationGoesAndTheCrashIsHandedOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Records what reaches the default handler. The previous handler is restored in finally.
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		});
		try {
			openMain();
			final android.app.NotificationManager nm = (android.app.NotificationManager) context
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// The main screen's one notification must be up before the crash, so that its removal
			// can be seen.
			waitFor("notification", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(nm).size() == 1;
				}
			});
			final RuntimeException crash = new IllegalStateException("crash on a worker");
			Thread worker = new Thread() {
				public void run() {
					throw crash;
				}
			};
			// The crash happens on a thread of its own. The app's handler logs it to the SD card,
			// removes the notification and passes the throwable to the handler set before
			// openMain.
			worker.start();
			worker.join();
			assertSame(crash, handedOn[0]);
			assertEquals(0, shadowOf(nm).size());
			String log = new String(java.nio.file.Files.readAllBytes(crashLog().toPath()), "UTF-8");
			assertTrue(log.contains("java.lang.IllegalStateException: crash on a worker"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void libraryLinesAreCutByTheirLengths() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = openMain();
		// cutIncomingData is private, so reflection calls it.
		java.lang.reflect.Method cut = MainActivity.class.getDeclaredMethod("cutIncomingData", String.class);
		cut.setAccessible(true);
		// The seven lengths cut a.mp, Hello, Bob, Songs, Rock, 7 and Bo in turn, and the method
		// returns them in the order Bob, Songs, Hello, a.mp, 7, Rock, Bo.
		assertEquals("[Bob, Songs, Hello, a.mp, 7, Rock, Bo]",
				java.util.Arrays.toString((String[]) cut.invoke(main, "4;5;3;5;4;1;2;a.mpHelloBobSongsRock7Bo")));
		// Cutting goes by length, so a semicolon inside a field stays part of it.
		assertEquals("[Bob, Songs, He;lo, a.mp, 7, Rock, Bo]",
				java.util.Arrays.toString((String[]) cut.invoke(main, "4;5;3;5;4;1;2;a.mpHe;loBobSongsRock7Bo")));
		// Only six lengths for seven fields gives null.
		assertNull(cut.invoke(main, "4;5;3;5;4;1;a.mpHelloBobSongsRock7"));
		// x is not a number, so the method returns null and logs the exception.
		assertNull(cut.invoke(main, "4;x;3;5;4;1;2;a.mpHelloBobSongsRock7Bo"));
		// the bad line goes to the crash log with its extra lines
		String log = new String(java.nio.file.Files.readAllBytes(crashLog().toPath()), "UTF-8");
		assertTrue(log.contains("NumberFormatException"));
		assertTrue(log.contains("4;x;3;5;4;1;2;a.mpHelloBobSongsRock7Bo"));
		// a length past the end keeps the fields cut so far
		assertEquals("[Unknown, Unknown, Unknown, a.mp, Unknown, Unknown, Unknown]",
				java.util.Arrays.toString((String[]) cut.invoke(main, "4;50;3;5;4;1;2;a.mpHelloBob")));
	}

	@Test
	public void filterQuotesItsValuesAndCountsTheSetOnes() {
		Filter filter = new Filter();
		// A new Filter has nothing set: a count of 0 and an empty WHERE string.
		assertEquals(0, filter.getNumFilters());
		assertEquals("", filter.getWhereString());
		filter.setGenre("Jazz");
		filter.setArtist("O'Brien Quartet");
		filter.setAlbum("Paddy's");
		assertEquals(3, filter.getNumFilters());
		assertEquals("Genre = 'Jazz' AND Interpret = 'O''Brien Quartet' AND Album = 'Paddy''s'", filter.getWhereString());
		// Setting a value back to "" unsets it. Interpret drops out, and the set columns keep
		// their fixed order: Genre, Albumartist, Album, Song.
		filter.setArtist("");
		filter.setAlbumArtist("Luna Park");
		filter.setSong("Carousel");
		assertEquals("Genre = 'Jazz' AND Albumartist = 'Luna Park' AND Album = 'Paddy''s' AND Song = 'Carousel'",
				filter.getWhereString());
		filter.clear();
		assertEquals(0, filter.getNumFilters());
	}
}
