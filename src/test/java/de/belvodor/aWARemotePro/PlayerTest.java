/*
 * Runs the app's screens under Robolectric against a server reached through the JobTest helpers:
 * each test sets the server's state, opens the main screen, acts on views or calls listeners by
 * hand, then waits until the server or the screen shows the expected result. Small builders such
 * as shows, playState and drawableOf make conditions for waitFor, which checks them afresh each
 * time. State is shared through the static awc.isPlaying and Playlist.getCurrentEntry, the fields
 * of server and the default SharedPreferences. OnHomeScreen creates a home-screen widget, runs a
 * test body on it and deletes it in a finally block.
 */
package de.belvodor.aWARemotePro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs B1 to B15: the player, playlist, equalizer, menu, settings and widget. */
public class PlayerTest extends JobTest {

	/**
	 * Returns the child activity registered under the tab tag "Playback". The cast holds only
	 * while that tab hosts an awc.
	 */
	private awc playback(MainActivity main) {
		return (awc) main.getLocalActivityManager().getActivity("Playback");
	}

	/**
	 * The view is read each time the condition is called, not once when it is built, so waitFor
	 * sees later updates. The match is exact, with no trimming.
	 */
	private Callable<Boolean> shows(final TextView view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		};
	}

	@Test
	public void playbackFollowsTheServersSong() throws Exception {
		// Rating and playback are set before the main screen opens, so its first poll already
		// finds a playing song rated 4.
		ask(0, "setRating", "4", "play");
		awc player = playback(openMain());
		TextView artist = (TextView) player.findViewById(R.id.main_tv_artist);
		TextView title = (TextView) player.findViewById(R.id.main_tv_title);
		// The title is waited for first because the screen fills in asynchronously. The artist and
		// length are asserted directly only after the song has arrived.
		waitFor("first song", shows(title, "Rain on Chrome"));
		assertEquals("Nightfall Avenue", artist.getText().toString());
		// "3:34" is 214 seconds (3 * 60 + 34), the same length later sent with DoThings.
		assertEquals("3:34", ((TextView) player.findViewById(R.id.main_tv_all)).getText().toString());
		// Rating 4 lights star 4 and leaves star 5 plain. Each check compares the resource the
		// background was created from.
		assertEquals(R.drawable.black_bt_star_enabled, shadowOf(player.findViewById(R.id.bt_star4).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.black_bt_star, shadowOf(player.findViewById(R.id.bt_star5).getBackground()).getCreatedFromResId());
		final TextView position = (TextView) player.findViewById(R.id.main_tv_null);
		waitFor("position", new Callable<Boolean>() {
			public Boolean call() {
				// This is a string comparison, which works here because both sides read m:ss. For
				// example, "0:10" passes because '1' > '0' at the third character. It waits until
				// at least two seconds have passed, which shows that the position moves.
				return position.getText().toString().compareTo("0:02") >= 0;
			}
		});

		// The loop waits until the image is a BitmapDrawable, the type the height assertion casts
		// to. The 160 it checks is 120 for the cover plus 40 for the reflection.
		final ImageView cover = (ImageView) player.findViewById(R.id.ImageView01);
		waitFor("cover", new Callable<Boolean>() {
			public Boolean call() {
				// Each check idles the main looper for up to a second, so that work posted to the
				// main thread, such as setting the loaded cover, gets to run.
				org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
				return cover.getDrawable() instanceof BitmapDrawable;
			}
		});
		// the stand-in's 120x120 cover with its reflection below
		assertEquals(160, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());

		// The song is changed on the server side only, so the title can change only through the
		// screen's own polling.
		ask(0, "next");
		waitFor("next song", shows(title, "City Lights"));
	}

	/**
	 * Tests compare the resource id a background was created from, not drawable objects, because a
	 * new drawable is made for each load.
	 */
	private int drawableOf(android.view.View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** awc.isPlaying and the play button both say playing (1) or paused (3), as a tap or the poll left them. */
	private Callable<Boolean> playState(final awc player, final int state) {
		// Both parts must agree: the static flag, and the icon that offers the opposite action.
		// That is the pause icon while playing (1) and the play icon while paused (3).
		return new Callable<Boolean>() {
			public Boolean call() {
				return awc.isPlaying == state
						&& drawableOf(player.findViewById(R.id.bt_play)) == (state == 1 ? R.xml.black_bt_pause : R.xml.black_bt_play);
			}
		};
	}

	/**
	 * Takes the first reply line of getStates, for example "200~0~0~0", and returns one "~" field.
	 * Field 0 follows the volume bar. Fields 1 and 2 go to "0" after the shuffle and repeat taps
	 * below.
	 */
	private String state(int field) throws Exception {
		return ask(1, "getStates").get(0).split("~")[field];
	}

	@Test
	public void buttonsDriveThePlayerAndShowItsStates() throws Exception {
		// Shuffle and repeat are switched on before the screen opens, so their enabled icons must
		// come from the first poll.
		ask(0, "shuffle", "repeat", "play");
		final awc player = playback(openMain());
		waitFor("states", new Callable<Boolean>() {
			public Boolean call() {
				return drawableOf(player.findViewById(R.id.bt_shuffle)) == R.drawable.black_bt_shuffle_enabled;
			}
		});
		assertEquals(R.drawable.black_bt_repeat_enabled, drawableOf(player.findViewById(R.id.bt_repeat)));

		// The song is playing, so the first tap pauses it (3) and the second plays it again (1).
		// The server is checked first and then the icon and flag.
		player.findViewById(R.id.bt_play).performClick();
		waitForServer("getIsPlaying", "3");
		waitFor("paused", playState(player, 3));
		player.findViewById(R.id.bt_play).performClick();
		waitForServer("getIsPlaying", "1");
		waitFor("playing", playState(player, 1));
		// paused on the PC: the poll says so, and a tap starts it again
		ask(0, "pause");
		// This pause comes from the server, not a tap, so only the poll can switch the flag and
		// icon back to paused.
		waitFor("paused on the PC", playState(player, 3));
		player.findViewById(R.id.bt_play).performClick();
		waitForServer("getIsPlaying", "1");

		// Shuffle was on, so this tap turns it off, and field 1 of getStates becomes "0".
		player.findViewById(R.id.bt_shuffle).performClick();
		waitFor("shuffle off", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state(1).equals("0");
			}
		});
		// Next moves the server's 0-based playlist position from 0 to 1, and previous moves it
		// back to 0.
		player.findViewById(R.id.bt_next).performClick();
		waitForServer("getPlaylistPos", "1");
		player.findViewById(R.id.bt_previous).performClick();
		waitForServer("getPlaylistPos", "0");
		// Repeat was on. After the tap, field 2 must read "0" and field 1 must still read "0", so
		// the tap did not touch shuffle.
		player.findViewById(R.id.bt_repeat).performClick();
		waitFor("repeat and shuffle off", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state(1).equals("0") && state(2).equals("0");
			}
		});
		assertEquals(R.drawable.black_bt_repeat, drawableOf(player.findViewById(R.id.bt_repeat)));
		// The server's mute flag is polled directly. Once it is set, the button must show the
		// plain mute drawable.
		player.findViewById(R.id.bt_mute).performClick();
		waitFor("mute", new Callable<Boolean>() {
			public Boolean call() {
				return server.mute;
			}
		});
		assertEquals(R.drawable.black_bt_mute, drawableOf(player.findViewById(R.id.bt_mute)));
	}

	@Test
	public void volumeBarAndVolumeKeysSetTheServersVolume() throws Exception {
		// Nothing was asked of the server first, so 128 is its starting volume, the same value the
		// back-key test waits for.
		final awc player = playback(openMain());
		final SeekBar volume = (SeekBar) player.findViewById(R.id.sb_volume);
		waitFor("volume from the server", new Callable<Boolean>() {
			public Boolean call() {
				return volume.getProgress() == 128;
			}
		});
		volume.setProgress(200);
		// The listener is called by hand with fromUser true, as a drag would call it. setProgress
		// alone only moves the bar.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 200, true);
		waitForServer("getStates", "200~0~0~0");
		// Each volume key moves the volume by 10: 200 to 210 with up, then back to 200 with down.
		// The bar must follow too.
		player.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
		waitForServer("getStates", "210~0~0~0");
		assertEquals(210, volume.getProgress());
		player.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null);
		waitForServer("getStates", "200~0~0~0");
		// The short sleep and second read catch any extra step after the wait has passed. A
		// repeated key would leave 210 or 190 instead of 200.
		Thread.sleep(300);
		assertEquals("200~0~0~0", ask(1, "getStates").get(0));
	}

	@Test
	public void releasingThePositionBarAndTheStarsSetTheServer() throws Exception {
		ask(0, "play");
		awc player = playback(openMain());
		// Waits for the length so the song is loaded before seeking.
		waitFor("length", shows((TextView) player.findViewById(R.id.main_tv_all), "3:34"));
		SeekBar position = (SeekBar) player.findViewById(R.id.main_sb_tracking);
		position.setProgress(120);
		// Only onStopTrackingTouch is called, as when the finger lifts. The bar's progress of 120
		// is sent then. The check uses >= because playback keeps moving after the seek.
		shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
		waitFor("position 120", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Integer.parseInt(ask(1, "getTitlePos").get(0)) >= 120;
			}
		});

		player.findViewById(R.id.bt_star3).performClick();
		// A star tap sends artist~title~length~rating in one DoThings line: 214 seconds and rating
		// 3 here.
		waitForServer("DoThings", "Nightfall Avenue~Rain on Chrome~214~3");
		assertEquals(R.drawable.black_bt_star_enabled, drawableOf(player.findViewById(R.id.bt_star3)));
		assertEquals(R.drawable.black_bt_star, drawableOf(player.findViewById(R.id.bt_star4)));
		// The delete star sends the same line with rating 0.
		player.findViewById(R.id.bt_star_delete).performClick();
		waitForServer("DoThings", "Nightfall Avenue~Rain on Chrome~214~0");
	}

	@Test
	public void coverAndControlsFlipByButtonAndSwipe() throws Exception {
		awc player = playback(openMain());
		android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) player.findViewById(R.id.ViewFlipper01);
		// The two buttons switch the flipper between child 0, the cover, and child 1, the
		// controls.
		player.findViewById(R.id.bt_changetocontrols).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		player.findViewById(R.id.bt_changetocover).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		android.view.View cover = player.findViewById(R.id.RelativeLayout_cover);
		android.view.View.OnTouchListener touch = shadowOf(cover).getOnTouchListener();
		// The three events share down time t and form a swipe from x = 300 to x = 100 at a fixed y
		// = 100 over 40 ms. That leftward move of 200 px must show the controls.
		long t = android.os.SystemClock.uptimeMillis();
		touch.onTouch(cover, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 100, 0));
		touch.onTouch(cover, android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 200, 100, 0));
		touch.onTouch(cover, android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void notificationShowsTheSongOpensTheLauncherAndGoesWithTheMainScreen() throws Exception {
		MainActivity main = openMain();
		final android.app.NotificationManager nm = (android.app.NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Opening the main screen posts one notification. The wait is for exactly one.
		waitFor("notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification title joins artist and title with " - ".
		assertEquals("Nightfall Avenue - Rain on Chrome", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
		android.content.Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		// The notification's intent starts LicenseCheck, not the main screen.
		assertEquals(LicenseCheck.class.getName(), opens.getComponent().getClassName());

		// Once the activities are stopped, the notification must be gone.
		stopAll();
		assertEquals(0, shadowOf(nm).size());
	}

	private void setting(String key, boolean value) {
		// commit writes synchronously, so the setting is stored before the screen or a listener
		// reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	private void call(int state) {
		// Robolectric's telephony shadow sets the call state that the app's call handling reacts
		// to.
		shadowOf((android.telephony.TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setCallState(state);
	}

	@Test
	public void callPausesAPlayingPlayerAndOnlyThenItsEndResumes() throws Exception {
		setting("pauseOnCall", true);
		ask(0, "play");
		final MainActivity main = openMain();
		waitFor("the states", new Callable<Boolean>() {
			public Boolean call() {
				return awc.isPlaying == 1;
			}
		});
		// With pauseOnCall on, a ringing call pauses a playing player. The poll then shows the
		// pause.
		call(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		waitForServer("getIsPlaying", "3");
		waitFor("the poll sees the pause while it rings", playState(playback(main), 3));
		// Answering (offhook) must not resume playback. The sleep lets that state be handled
		// before the call ends.
		call(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
		Thread.sleep(300); // the call is answered, and ends later
		// Only the end of the call (idle) resumes, because the call itself caused the pause.
		call(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		waitForServer("getIsPlaying", "1");

		// paused on the PC before the call: its end leaves the player paused
		waitFor("playing", playState(playback(main), 1));
		// This time the player is already paused before the call, so the ring has nothing to pause
		// and the end must not start playback.
		ask(0, "pause");
		waitFor("paused on the PC", playState(playback(main), 3));
		call(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		call(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		Thread.sleep(300);
		// A resume would have turned this into "1".
		assertEquals("3", ask(1, "getIsPlaying").get(0));
	}

	/** A widget on the home screen, driven through the AppWidgetManager; removed again at the end. */
	private abstract class OnHomeScreen {
		/**
		 * These initialisers run for each anonymous subclass, so every test gets a fresh widget
		 * id, created with the main_widget layout.
		 */
		final android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
		final int id = shadowOf(manager).createWidget(Widget.class, R.layout.main_widget);

		android.view.View view(int viewId) {
			// The view is fetched from the manager on each call, so it reflects the latest update
			// to the widget.
			return shadowOf(manager).getViewFor(id).findViewById(viewId);
		}

		Callable<Boolean> shows(final int viewId, final String text) {
			return new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) view(viewId)).getText().toString().equals(text);
				}
			};
		}

		abstract void use() throws Exception;

		/**
		 * The widget is deleted in finally, so a failed assertion still removes it and it does not
		 * carry over into later tests.
		 */
		void run() throws Exception {
			try {
				use();
			} finally {
				new Widget().onDeleted(context, new int[] { id });
			}
		}
	}

	@Test
	public void widgetShowsTheSongAndItsButtonsDriveThePlayer() throws Exception {
		// Opening the main screen first gives the widget a last-used profile. Without one it shows
		// "Last Used Profile" and "Not Found.", as the next test checks.
		openMain();
		new OnHomeScreen() {
			void use() throws Exception {
				waitFor("widget title", shows(R.id.tv_widget_title, "Rain on Chrome"));
				assertEquals("Nightfall Avenue", ((TextView) view(R.id.tv_widget_artist)).getText().toString());
				view(R.id.bt_widget_play).performClick();
				waitForServer("getIsPlaying", "1");
				// After play, the pause button shows and the play button hides. The two swap on
				// each state.
				waitFor("pause button", new Callable<Boolean>() {
					public Boolean call() {
						return view(R.id.bt_widget_pause).getVisibility() == android.view.View.VISIBLE;
					}
				});
				assertEquals(android.view.View.INVISIBLE, view(R.id.bt_widget_play).getVisibility());
				view(R.id.bt_widget_next).performClick();
				waitForServer("getPlaylistPos", "1");
				view(R.id.bt_widget_previous).performClick();
				waitForServer("getPlaylistPos", "0");
				// Tapping the widget body starts LicenseCheck, the same target as the
				// notification.
				view(R.id.WidgetRelativeLayout01).performClick();
				android.content.Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(LicenseCheck.class.getName(), opened.getComponent().getClassName());
			}
		}.run();
	}

	@Test
	public void widgetWithoutAProfileSaysSo() throws Exception {
		new OnHomeScreen() {
			void use() throws Exception {
				waitFor("no profile", shows(R.id.tv_widget_title, "Last Used Profile"));
				assertEquals("Not Found.", ((TextView) view(R.id.tv_widget_artist)).getText().toString());
			}
		}.run();
	}

	@Test
	public void widgetTakesOnlyWholeRepliesAndShowsPlayOrPause() throws Exception {
		final java.util.Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<String, String>();
		// The empty first reply makes the widget's first refresh fail. The preferences point the
		// widget's last-used address at the fake server.
		replies.put("getTitleWidget", "");
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("lastUsedIP", "127.0.0.1").putString("lastUsedPort", "" + fakeServer(replies)).commit();
		new OnHomeScreen() {
			void use() throws Exception {
				// the first refresh gets no answer; a later one gets it
				Thread.sleep(1500);
				// In "Artist~Title~1" the final 1 shows the pause button. In "Artist~Other~3"
				// further on, 3 shows the play button instead.
				replies.put("getTitleWidget", "Artist~Title~1");
				waitFor("whole reply", shows(R.id.tv_widget_title, "Title"));
				assertEquals(android.view.View.VISIBLE, view(R.id.bt_widget_pause).getVisibility());
				// an empty artist leaves two fields: the reply is not taken
				replies.put("getTitleWidget", "~Other~3");
				// The wait covers the time any refresh would need, and the main looper is then
				// drained. The title must still read "Title", so the two-field reply was ignored.
				Thread.sleep(2500);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				assertEquals("Title", ((TextView) view(R.id.tv_widget_title)).getText().toString());
				assertEquals(android.view.View.VISIBLE, view(R.id.bt_widget_pause).getVisibility());
				replies.put("getTitleWidget", "Artist~Other~3");
				waitFor("paused", shows(R.id.tv_widget_title, "Other"));
				assertEquals(android.view.View.VISIBLE, view(R.id.bt_widget_play).getVisibility());
				assertEquals(android.view.View.INVISIBLE, view(R.id.bt_widget_pause).getVisibility());

				// a second update takes the place of the first: once deleted, the widget is not refreshed
				new Widget().onUpdate(context, manager, new int[] { id });
				// The widget is deleted right after the second update. Three seconds later the
				// reply has changed to "Gone", yet the title still reads "Other".
				new Widget().onDeleted(context, new int[] { id });
				replies.put("getTitleWidget", "Artist~Gone~1");
				Thread.sleep(3000);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				assertEquals("Other", ((TextView) view(R.id.tv_widget_title)).getText().toString());
			}
		}.run();
	}

	private Playlist playlistTab(MainActivity main) throws Exception {
		// Tab 1 hosts the playlist. The wait ends only when the adapter holds as many rows as the
		// server's playlist.
		main.getTabHost().setCurrentTab(1);
		final Playlist playlist = (Playlist) main.getLocalActivityManager().getActivity("Playlist");
		final ListView list = (ListView) playlist.findViewById(R.id.ListView01);
		waitFor("the playlist", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == server.playlist.size();
			}
		});
		return playlist;
	}

	private String row(ListView list, int position) {
		// Rows read as "number title", and numbers are 1-based. For example, position 2 reads "3
		// Last Train".
		PlaylistItem item = (PlaylistItem) list.getAdapter().getItem(position);
		return item.getNumber() + " " + item.getTitle();
	}

	@Test
	public void playlistTabShowsJumpsFiltersAndSaves() throws Exception {
		// jumpTo 2 makes the third entry current, so getCurrentEntry, which is 1-based, returns 3.
		ask(0, "jumpTo", "2");
		MainActivity main = openMain();
		Playlist playlist = playlistTab(main);
		final ListView list = (ListView) playlist.findViewById(R.id.ListView01);
		assertEquals("3 Last Train", row(list, 2));
		assertEquals(3, Playlist.getCurrentEntry());
		android.view.View shown = list.getAdapter().getView(2, null, list);
		assertEquals("Nightfall Avenue", ((TextView) shown.findViewById(R.id.tv_interpret)).getText().toString());
		assertEquals("Last Train", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());

		tap(list, 5);
		waitForServer("getPlaylistPos", "5");

		EditText search = (EditText) playlist.findViewById(R.id.ed_playlist_search);
		// "luna" leaves two rows that keep their playlist numbers, 9 and 10. Tapping row 1, number
		// 10, jumps the server to 0-based position 9.
		search.setText("luna");
		playlist.findViewById(R.id.bt_search_playlist).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("9 Carousel", row(list, 0));
		assertEquals("10 Sunburn", row(list, 1));
		tap(list, 1);
		waitForServer("getPlaylistPos", "9");
		// A second press brings back all 12 rows, even though the field still reads "luna".
		playlist.findViewById(R.id.bt_search_playlist).performClick();
		assertEquals(12, list.getAdapter().getCount());

		playlist.findViewById(R.id.bt_save_playlist).performClick();
		// The test checks that main asked for SavePlaylist with a result. It then starts that
		// activity itself and passes its result to the playlist by hand.
		Intent ask = startedForResult(main, SavePlaylist.class);
		SavePlaylist save = start(SavePlaylist.class, ask);
		((EditText) save.findViewById(R.id.pl_save_name)).setText("Road Trip");
		save.findViewById(R.id.bt_ok).performClick();
		playlist.onActivityResult(0, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		waitForServer("getPlaylists", "1");
		// "2595" seconds is 43 * 60 + 15, the "00:43:15" the playlists tab shows later.
		assertEquals(java.util.Arrays.asList("1", "Road Trip", "12", "2595"), ask(4, "getPlaylists"));

		// The first entry is removed on the server. Refresh must reload the 11 rows and renumber
		// them from 1.
		ask(0, "deleteFromPlaylist", "0");
		playlist.findViewById(R.id.bt_refresh_playlist).performClick();
		waitFor("reload", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 11;
			}
		});
		assertEquals("1 City Lights", row(list, 0));
	}

	@Test
	public void playlistLongPressKeepsNumbersAndCurrentEntryInStepWithTheServer() throws Exception {
		// jumpTo 4 makes the fifth entry current, so the mark reads 5.
		ask(0, "jumpTo", "4");
		Playlist playlist = playlistTab(openMain());
		ListView list = (ListView) playlist.findViewById(R.id.ListView01);
		assertEquals(5, Playlist.getCurrentEntry());

		// delete before the current entry: the rows behind move up, and so does the current one
		contextItem(playlist, list, 1, 0);
		// Item 0 deletes row 1. Row 2, "Last Train", moves up to index 1 and is numbered 2. The
		// current entry moves from 5 to 4, which is server position 3.
		assertEquals("2 Last Train", row(list, 1));
		assertEquals(4, Playlist.getCurrentEntry());
		waitForServer("getPlaylistPos", "3");

		// move behind current, from before and from behind it
		move(playlist, list, 0, 1);
		// Each move is checked by move against the server, including the mark.
		move(playlist, list, 9, 1);
		// cut then paste from behind the current entry: before the first row, behind the second
		contextItem(playlist, list, 4, 2);
		move(playlist, list, 0, 3);
		contextItem(playlist, list, 6, 2);
		move(playlist, list, 1, 4);
		// on one side of the current entry (row 5): before it, behind it; then the current entry itself
		contextItem(playlist, list, 0, 2);
		move(playlist, list, 3, 3);
		contextItem(playlist, list, 6, 2);
		move(playlist, list, 8, 4);
		contextItem(playlist, list, 4, 2);
		move(playlist, list, 9, 4);
		// After all the moves, the current entry has reached row 10.
		assertEquals(10, Playlist.getCurrentEntry());
	}

	/** A long-press that moves an entry; then the rows, their numbers and the mark read as on the server. */
	private void move(Playlist playlist, final ListView list, int position, int itemId) throws Exception {
		// The server's playlist is saved before the long-press. The next wait then needs a real
		// change, so the check after it cannot pass on the old order.
		final List<String> before = playlist();
		contextItem(playlist, list, position, itemId);
		waitFor("the server's move", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !playlist().equals(before);
			}
		});
		waitFor("the rows and the mark as on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> server = playlist();
				// Row i must carry number i + 1 and match the server's artist~title at index i.
				// The server's 0-based position plus 1 must equal the mark.
				for (int i = 0; i < server.size(); i++) {
					PlaylistItem item = (PlaylistItem) list.getAdapter().getItem(i);
					if (item.getNumber() != i + 1 || !server.get(i).equals(item.getArtist() + "~" + item.getTitle()))
						return false;
				}
				return Integer.parseInt(ask(1, "getPlaylistPos").get(0)) + 1 == Playlist.getCurrentEntry();
			}
		});
	}

	@Test
	public void playlistsTabListsSavedPlaylistsAndPlaysOrEnqueuesThem() throws Exception {
		// The current playlist is saved as "Road Trip", then cleared and replaced by library item
		// 4, leaving one entry.
		ask(0, "savePlaylist", "Road Trip", "clearPlaylist", "ml_enqueue", "1", server.library.get(4).path);
		MainActivity main = openMain();
		// Tab 7 lists the saved playlists.
		main.getTabHost().setCurrentTab(7);
		final ListView list = (ListView) main.findViewById(R.id.pllist);
		waitFor("playlists", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Road Trip", ((TextView) row.findViewById(R.id.tv_playlist)).getText().toString());
		assertEquals("12 Tracks", ((TextView) row.findViewById(R.id.tv_numItems)).getText().toString());
		assertEquals("00:43:15", ((TextView) row.findViewById(R.id.tv_numSeconds)).getText().toString());

		// Items 11 and 10 each append the 12 saved tracks: 1 + 12 = 13, then 13 + 12 = 25. Item 9
		// replaces the playlist with those 12 tracks and plays them.
		contextItem(main, list, 0, 11);
		waitForServer("getPL", "13");
		// The first saved song follows the single enqueued entry at index 1.
		assertEquals("Nightfall Avenue~Rain on Chrome", playlist().get(1));
		contextItem(main, list, 0, 10);
		waitForServer("getPL", "25");
		contextItem(main, list, 0, 9);
		waitForServer("getPL", "12");
		assertEquals("1", ask(1, "getIsPlaying").get(0));
	}

	private SeekBar band(Equalizer eq, int n) {
		// n runs from 1 to 3. Any other value throws ArrayIndexOutOfBoundsException.
		return (SeekBar) eq.findViewById(new int[] { R.id.main_eq_band1, R.id.main_eq_band2, R.id.main_eq_band3 }[n - 1]);
	}

	private void waitForBand(final int n, final String value) throws Exception {
		waitFor("band " + n, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads ten lines of getEQ and compares line n - 1 with the value.
				return ask(10, "getEQ").get(n - 1).equals(value);
			}
		});
	}

	@Test
	public void equalizerFollowsTheServerAndKeepsPresets() throws Exception {
		// The server's bands are set before opening. A preset "Air" with all bands at 20 is
		// written straight into the "EQ" database, so the spinner has an entry that must not load
		// by itself.
		ask(0, "setEQ0", "10", "setEQ1", "63", "enableEQ");
		android.database.sqlite.SQLiteDatabase db = context.openOrCreateDatabase("EQ", 0, null);
		db.execSQL("CREATE TABLE EQData (Name, eq1, eq2, eq3, eq4, eq5, eq6, eq7, eq8, eq9, eq10)");
		db.execSQL("INSERT INTO EQData VALUES ('Air', 20, 20, 20, 20, 20, 20, 20, 20, 20, 20)");
		db.close();
		MainActivity main = openMain();
		main.getTabHost().setCurrentTab(9);
		idle();
		final Equalizer eq = (Equalizer) main.getLocalActivityManager().getActivity("Equalizer");
		// opening the tab loads no preset: the bars and the PC keep the PC's values
		Thread.sleep(300);
		// Band 1 still holds 10, not Air's 20. The bars show 63 minus the server value: 63 - 10 =
		// 53 and 63 - 63 = 0.
		assertEquals("10", ask(10, "getEQ").get(0));
		assertEquals(53, band(eq, 1).getProgress());
		assertEquals(0, band(eq, 2).getProgress());
		waitFor("EQ on", new Callable<Boolean>() {
			public Boolean call() {
				return drawableOf(eq.findViewById(R.id.button1)) == R.drawable.black_bt_equalizer_enabled;
			}
		});

		SeekBar third = band(eq, 3);
		third.setProgress(60);
		shadowOf(third).getOnSeekBarChangeListener().onStopTrackingTouch(third);
		// A bar at 60 sends 63 - 60 = 3 for band 3.
		waitForBand(3, "3");
		// button1 toggles the equalizer, so this tap turns it off.
		eq.findViewById(R.id.button1).performClick();
		waitForServer("getEQStatus", "0");

		// The empty name is refused with a toast. "Bass" is saved. Each result is passed to the
		// equalizer by hand.
		for (String name : new String[] { "", "Bass" }) {
			eq.findViewById(R.id.bt_save_eq).performClick();
			Intent ask = startedForResult(main, SaveEqualizer.class);
			SaveEqualizer save = start(SaveEqualizer.class, ask);
			((EditText) save.findViewById(R.id.eq_save_name)).setText(name);
			save.findViewById(R.id.bt_ok).performClick();
			eq.onActivityResult(0, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		}
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Please enter a name!"));
		assertEquals("EQ Preset saved as 'Bass'", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		idle();
		// Saving a preset leaves the bars as they were.
		assertEquals(60, third.getProgress());

		// the user's pick loads the preset
		ask(0, "setEQ2", "31");
		third.setProgress(32);
		android.widget.Spinner presets = (android.widget.Spinner) eq.findViewById(R.id.Spinner01);
		assertEquals("Bass", presets.getItemAtPosition(1));
		presets.setSelection(1);
		idle();
		assertEquals(60, third.getProgress());
		waitForBand(3, "3");

		eq.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.del_eq));
		assertEquals("All EQ Profiles with Name 'Bass' deleted!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Deleting "Bass" leaves only "Air" in the spinner.
		assertEquals(1, presets.getAdapter().getCount());
	}

	private android.app.AlertDialog confirm(MainActivity main, int item) {
		// Selects the menu item and returns the newest dialog, on the assumption that the item
		// shows one.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void optionsMenuItemsDoTheirWork() throws Exception {
		final MainActivity main = openMain();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(7, menu.size());
		Playlist playlist = playlistTab(main);

		// The settings item starts GlobalPreferences.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.preferences));
		assertEquals(GlobalPreferences.class.getName(), nextStarted(main).getComponent().getClassName());

		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.Visualization));
		waitFor("visualization", new Callable<Boolean>() {
			public Boolean call() {
				return server.visualization;
			}
		});

		// This item opens a web page through ACTION_VIEW.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.likefacebook));
		Intent page = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("http://www.facebook.com/pages/"));

		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.StartWinamp));
		// Against the default server, the start item must not show the error toast. The sleep and
		// idle let its reply arrive.
		Thread.sleep(300);
		idle();
		assertFalse(org.robolectric.shadows.ShadowToast.showedToast("Error starting Winamp"));

		// Confirming the dialog clears the server's playlist and empties the playlist tab.
		confirm(main, R.id.clearPlaylist).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitForServer("getPL", "0");
		assertEquals(0, ((ListView) playlist.findViewById(R.id.ListView01)).getAdapter().getCount());

		// Confirming shutdown powers off the server and finishes the main screen.
		confirm(main, R.id.shutdownpc).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("power off", new Callable<Boolean>() {
			public Boolean call() {
				return server.poweredOff && main.isFinishing();
			}
		});
	}

	@Test
	public void startWinampReportsAnyOtherReply() throws Exception {
		java.util.Map<String, String> replies = new java.util.HashMap<String, String>();
		replies.put("getVersion", "25");
		// startWA gets a reply that is not the default server's, and the screen must report it
		// with the error toast.
		replies.put("startWA", "WAnotfound");
		addProfile("Home", "127.0.0.1", "" + fakeServer(replies));
		// openProfile's next started intent is the one that opens the main screen for this
		// profile.
		MainActivity main = start(MainActivity.class, nextStarted(openProfile()));
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.StartWinamp));
		waitFor("error", new Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowToast.showedToast("Error starting Winamp");
			}
		});
	}

	@Test
	public void settingsHoldEveryKeyAndChangesReachTheOpenMainScreen() throws Exception {
		setting("pauseOnCall", true);
		awc player = playback(openMain());
		GlobalPreferences settings = start(GlobalPreferences.class, new Intent(context, GlobalPreferences.class));
		for (String key : new String[] { "theme", "showNotification", "showReflection", "3gMode", "wifilock",
				"keepScreenOn", "pauseOnCall", "disableBackground", "showEmptyDialog", "stopLoadCovers", "allowWidget3g" })
			assertNotNull(key, settings.findPreference(key));

		((android.preference.CheckBoxPreference) settings.findPreference("keepScreenOn")).setChecked(true);
		// Checking keepScreenOn takes a wake lock at once.
		assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
		((android.preference.CheckBoxPreference) settings.findPreference("pauseOnCall")).setChecked(false);
		// With pauseOnCall now off, a ringing call must leave playback at "1".
		player.findViewById(R.id.bt_play).performClick();
		waitForServer("getIsPlaying", "1");
		call(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		Thread.sleep(300);
		assertEquals("1", ask(1, "getIsPlaying").get(0));
	}

	@Test
	public void blueThemePicksTheBlueLayouts() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", "blue").commit();
		MainActivity main = openMain();
		android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(android.R.id.content);
		// With the blue theme, the root of both the main screen and the player has the background
		// colour 0xFF0A2F52.
		assertEquals(0xFF0A2F52, ((android.graphics.drawable.ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		final awc player = playback(main);
		content = (android.view.ViewGroup) player.findViewById(android.R.id.content);
		assertEquals(0xFF0A2F52, ((android.graphics.drawable.ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		waitFor("blue state indicators", new Callable<Boolean>() {
			public Boolean call() {
				// getCompoundDrawables()[0] is the left drawable. The blue theme shows the states
				// there.
				return ((android.widget.Button) player.findViewById(R.id.bt_shuffle)).getCompoundDrawables()[0] != null;
			}
		});
	}

	@Test
	public void backWalksUpTheLibraryAndCloses_volumeKeysWorkOnEveryTab() throws Exception {
		// The notification is switched off before the main screen opens.
		setting("showNotification", false);
		MainActivity main = openMain();
		TabHost tabs = main.getTabHost();
		tabs.setCurrentTab(6);
		// From tab 6, back steps through tabs 5, 3, 2 and 0. One more back finishes the screen.
		for (int expected : new int[] { 5, 3, 2, 0 }) {
			main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
			assertEquals(expected, tabs.getCurrentTab());
		}
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());

		MainActivity again = start(MainActivity.class, main.getIntent());
		waitForServer("getStates", "128~0~0~0");
		int volume = 128;
		for (int tab = 0; tab < 10; tab++) {
			again.getTabHost().setCurrentTab(tab);
			android.app.Activity child = again.getLocalActivityManager().getCurrentActivity();
			(tab == 0 || tab == 1 || tab == 8 || tab == 9 ? child : again).onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
			volume += 10;
			waitForServer("getStates", volume + "~0~0~0");
		}
		Thread.sleep(300);
		// The short sleep catches any extra step that arrived after the last wait.
		assertEquals(volume + "~0~0~0", ask(1, "getStates").get(0));
	}

	@Test
	public void timesReadAsMinutesOnPlaybackAndAsHoursOnPlaylists() throws Exception {
		MainActivity main = openMain();
		awc player = playback(main);
		// awc gives m:ss with unpadded minutes, so 125 reads "2:05". The main screen pads hours,
		// so 3725 = 1 h 2 m 5 s reads "01:02:05", and 360000 seconds reads "100:00:00".
		assertEquals("0:05", player.secToMin(5));
		assertEquals("2:05", player.secToMin(125));
		assertEquals("10:00", player.secToMin(600));
		assertEquals("00:00:59", main.secToMin(59));
		assertEquals("01:02:05", main.secToMin(3725));
		assertEquals("100:00:00", main.secToMin(360000));
	}
}
