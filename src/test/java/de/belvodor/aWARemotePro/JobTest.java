package de.belvodor.aWARemotePro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import pcserver.PcServer;

/**
 * What every job test shares: the PC server stand-in on a free port of this machine, profiles, the
 * way from Profile to the main screen, and waiting for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected PcServer server;
	protected Context context;
	protected String port;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private final List<ServerSocket> fakes = new ArrayList<ServerSocket>();

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new PcServer(0, new File("stubs/server/pcserver"));
		port = String.valueOf(server.getPort());
	}

	@After
	public void stopAll() throws Exception {
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).pause().stop().destroy();
			} catch (Exception e) {
				// already gone
			}
		}
		server.close();
		for (ServerSocket fake : fakes)
			fake.close();
	}

	protected void addProfile(String name, String ip, String port) {
		SQLiteDatabase db = context.openOrCreateDatabase("ProfileDB", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Profiles (Name VARCHAR, IP VARCHAR, Port VARCHAR);");
		ContentValues row = new ContentValues();
		row.put("Name", name);
		row.put("IP", ip);
		row.put("Port", port);
		db.insert("Profiles", null, row);
		db.close();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Profile as it opens once the licence is approved. */
	protected Profile openProfile() {
		return start(Profile.class, new Intent(context, Profile.class).putExtra("LicenseApproved", true));
	}

	/** The one profile "Home" on the stand-in server: Profile opens the main screen at once. */
	protected MainActivity openMain() {
		addProfile("Home", "127.0.0.1", port);
		Intent main = shadowOf(openProfile()).getNextStartedActivity();
		MainActivity m = start(MainActivity.class, main);
		idle();
		return m;
	}

	protected Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The screen that the activity (or one of its tabs) opened for a result. */
	protected Intent startedForResult(Activity a, Class<?> screen) {
		while (true) {
			Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
			if (i.getComponent().getClassName().equals(screen.getName()))
				return i;
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads and the server work. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(25);
		}
	}

	/** A long-press on a list row, then the context menu item with that id. */
	protected boolean contextItem(Activity a, ListView list, int position, int itemId) {
		return a.onContextItemSelected(menuItem(list, position, itemId));
	}

	/** The context menu item with that id, as a long-press on the list row hands it over. */
	protected RoboMenuItem menuItem(ListView list, int position, int itemId) {
		View row = list.getAdapter().getView(position, null, list);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** Talks to the stand-in as another client: sends the lines, then reads that many reply lines. */
	protected List<String> ask(int replies, String... lines) throws Exception {
		return talk(replies, false, lines);
	}

	/** The stand-in's playlist as getPL gives it, an "artist~title" line an entry. */
	protected List<String> playlist() throws Exception {
		return talk(0, true, "getPL");
	}

	/** With counted, the first reply line says how many lines follow. */
	private List<String> talk(int replies, boolean counted, String... lines) throws Exception {
		Socket s = new Socket("127.0.0.1", server.getPort());
		s.setSoTimeout(5000);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-16LE"), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-16LE"));
		for (String line : lines)
			out.println(line);
		if (counted)
			replies = Integer.parseInt(in.readLine());
		List<String> reply = new ArrayList<String>();
		for (int i = 0; i < replies; i++)
			reply.add(in.readLine());
		s.close();
		return reply;
	}

	/** Waits until the stand-in answers the query with the expected line. */
	protected void waitForServer(final String query, final String expected) throws Exception {
		waitFor(query + " = " + expected, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ask(1, query).get(0).equals(expected);
			}
		});
	}

	/** Menu, Sync Library: ML_Location answered with the given place, then the sync to its end. */
	protected void syncLibrary(MainActivity main, boolean sdCard) throws Exception {
		ShadowToast.reset();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Intent pick = startedForResult(main, ML_Location.class);
		ML_Location location = start(ML_Location.class, pick);
		if (sdCard)
			((RadioButton) location.findViewById(R.id.rbt_external)).setChecked(true);
		location.findViewById(R.id.bt_location_ok).performClick();
		shadowOf(main).receiveResult(pick, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		waitFor("the sync", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Sync complete!");
			}
		});
	}

	/**
	 * Answers each command line with the reply that the map holds for it at that moment; to an
	 * empty reply it says nothing for 20 s, then closes.
	 */
	protected int fakeServer(final Map<String, String> replies) throws Exception {
		final ServerSocket fake = new ServerSocket(0);
		fakes.add(fake);
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = fake.accept();
						new Thread() {
							public void run() {
								try {
									BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-16LE"));
									PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-16LE"), true);
									String line;
									while ((line = in.readLine()) != null && replies.containsKey(line)) {
										if (replies.get(line).isEmpty()) {
											Thread.sleep(20000);
											break;
										}
										out.println(replies.get(line));
									}
									s.close();
								} catch (Exception e) {
									// the app went
								}
							}
						}.start();
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
		return fake.getLocalPort();
	}

	protected void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
