/*
 * Robolectric tests that walk the app from the launcher through the profile list and the profile
 * editor to the main screen, checking which activity each screen starts, the extras it passes, the
 * toasts it shows and whether it finishes. Each test adds its profiles with addProfile before it
 * opens the list, because the profile screen acts on how many profiles exist when it opens. The
 * main-screen tests point a profile at the server on port, at a closed server or at a fakeServer
 * with a chosen getVersion answer, then check which dialog appears and that accepting it finishes
 * the main screen.
 */
package de.belvodor.aWARemotePro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1 to A6 and A8: the launcher, the profiles and the main screen's start. */
public class StartAndProfilesTest extends JobTest {

	@Test
	public void launcherIsRefusedByTheLicenceAndProfileCloses() {
		// A profile is added first because a single profile would otherwise open the main screen
		// at once, as the next test shows; the refusal must win over that.
		addProfile("Home", "127.0.0.1", port);
		LicenseCheck launcher = start(LicenseCheck.class, new Intent(context, LicenseCheck.class));
		Intent profileIntent = nextStarted(launcher);
		assertEquals(Profile.class.getName(), profileIntent.getComponent().getClassName());
		// The default of true means this passes only if the extra is present and false; a missing
		// extra would give true and fail.
		assertFalse(profileIntent.getBooleanExtra("LicenseApproved", true));
		assertTrue(launcher.isFinishing());

		Profile profile = start(Profile.class, profileIntent);
		assertTrue(ShadowToast.showedToast("This Application is not licensed. Please buy it from Android Market."));
		assertTrue(profile.isFinishing());
		// Nothing is started even though exactly one profile exists.
		assertNull(nextStarted(profile));

		// without the extra at all
		Profile bare = start(Profile.class, new Intent(context, Profile.class));
		// A missing LicenseApproved extra is treated like a refusal: the screen finishes and
		// starts nothing.
		assertTrue(bare.isFinishing());
		assertNull(nextStarted(bare));
	}

	@Test
	public void profilesListNameIpPortAndOnlyOneOpensTheMainScreenAtOnce() {
		// With no profiles, only the toast appears and no screen is started.
		Profile empty = openProfile();
		assertTrue(ShadowToast.showedToast("No Profiles found. Please create one."));
		assertNull(nextStarted(empty));

		addProfile("Home", "127.0.0.1", port);
		Profile one = openProfile();
		// With exactly one profile, the main screen starts at once. Its dbName is "ML_" plus the
		// profile name, so "Home" gives "ML_Home".
		Intent main = nextStarted(one);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("127.0.0.1", main.getStringExtra("ip"));
		assertEquals(port, main.getStringExtra("port"));
		assertEquals("ML_Home", main.getStringExtra("dbName"));

		addProfile("Office", "10.0.0.5", "9000");
		Profile two = openProfile();
		// With two profiles, nothing starts until the user picks a row.
		assertNull(nextStarted(two));
		ListView list = (ListView) two.findViewById(R.id.profiles_list);
		assertEquals(2, list.getAdapter().getCount());
		// The assertions expect the rows in the order the profiles were added, so row 1 is
		// "Office".
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Office", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("10.0.0.5", ((TextView) row.findViewById(R.id.tv_ip)).getText().toString());
		assertEquals("9000", ((TextView) row.findViewById(R.id.tv_port)).getText().toString());
	}

	/**
	 * Starts a new Preferences screen from the intent each time, fills in name, IP and port, and
	 * presses save. It returns the screen so the caller can check whether saving finished it.
	 */
	private Preferences preferences(Intent intent, String name, String ip, String port) {
		Preferences prefs = start(Preferences.class, intent);
		((EditText) prefs.findViewById(R.id.edPROFILENAME)).setText(name);
		((EditText) prefs.findViewById(R.id.edIP)).setText(ip);
		((EditText) prefs.findViewById(R.id.edPORT)).setText(port);
		((Button) prefs.findViewById(R.id.btnSAVE)).performClick();
		return prefs;
	}

	@Test
	public void newProfileIsSavedAndItsRulesHold() {
		Profile profile = openProfile();
		profile.findViewById(R.id.btnNEW).performClick();
		Intent newProfile = nextStarted(profile);
		assertEquals(Preferences.class.getName(), newProfile.getComponent().getClassName());
		// "no" marks a new profile. The edit test expects "yes" plus a name.
		assertEquals("no", newProfile.getStringExtra("edit"));

		// An empty IP is refused, and the screen stays open so the user can correct it.
		Preferences empty = preferences(newProfile, "Home", "", port);
		assertEquals("Please fill in necessary data.", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		// The same intent is reused; a complete entry is saved and the screen finishes.
		Preferences saved = preferences(newProfile, "Home", "127.0.0.1", port);
		assertEquals("Profile created succesfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(saved.isFinishing());

		// The name alone decides a duplicate: "Home" is refused again even with a different IP and
		// port.
		Preferences twice = preferences(newProfile, "Home", "10.0.0.9", "1");
		assertEquals("Profile already exists. Please change Name.", ShadowToast.getTextOfLatestToast());
		assertFalse(twice.isFinishing());

		assertEquals("127.0.0.1", nextStarted(openProfile()).getStringExtra("ip"));
	}

	@Test
	public void editReplacesIpAndPortUnderTheLockedName() {
		addProfile("Home", "10.0.0.1", "1");
		addProfile("Office", "10.0.0.2", "2");
		Profile profile = openProfile();
		ListView list = (ListView) profile.findViewById(R.id.profiles_list);
		// The assertions below expect this context choice on the first row to open the editor for
		// "Home".
		contextItem(profile, list, 0, 1);
		Intent edit = nextStarted(profile);
		assertEquals("yes", edit.getStringExtra("edit"));
		assertEquals("Home", edit.getStringExtra("name"));

		Preferences prefs = start(Preferences.class, edit);
		// The name is locked while editing, so only the IP and port can change.
		assertFalse(prefs.findViewById(R.id.edPROFILENAME).isEnabled());
		((EditText) prefs.findViewById(R.id.edIP)).setText("127.0.0.1");
		((EditText) prefs.findViewById(R.id.edPORT)).setText(port);
		prefs.findViewById(R.id.btnSAVE).performClick();
		assertTrue(prefs.isFinishing());

		Profile again = openProfile();
		ListView rows = (ListView) again.findViewById(R.id.profiles_list);
		// Still two rows: the edit replaced Home's entry rather than adding one.
		assertEquals(2, rows.getAdapter().getCount());
		// Position 1 now holds Home, so the test expects the edited profile to follow Office.
		tap(rows, 1);
		Intent home = nextStarted(again);
		assertEquals("ML_Home", home.getStringExtra("dbName"));
		assertEquals("127.0.0.1", home.getStringExtra("ip"));
		assertEquals(port, home.getStringExtra("port"));
	}

	@Test
	public void deleteRemovesTheRowAndTheProfilesLibrary() {
		addProfile("Home", "10.0.0.1", "1");
		addProfile("Office", "10.0.0.2", "2");
		// Creates an empty ML_Home database so that its removal can be checked at the end.
		context.openOrCreateDatabase("ML_Home", 0, null).close();
		Profile profile = openProfile();
		ListView list = (ListView) profile.findViewById(R.id.profiles_list);
		contextItem(profile, list, 0, 2);
		assertEquals("Profile deleted!", ShadowToast.getTextOfLatestToast());
		// The open list's adapter shrinks in place, without reopening the screen.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Office", ((Profiles_List) list.getAdapter().getItem(0)).getName());
		// Deleting a profile also deletes its library database, named "ML_" plus the profile name.
		assertFalse(context.getDatabasePath("ML_Home").exists());
	}

	@Test
	public void tapOpensTheMainScreenWithThatProfile() {
		addProfile("Home", "10.0.0.1", "1");
		addProfile("Office", "10.0.0.2", "2");
		Profile profile = openProfile();
		tap((ListView) profile.findViewById(R.id.profiles_list), 1);
		Intent main = nextStarted(profile);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The extras come from the tapped row (Office), not from the first row.
		assertEquals("10.0.0.2", main.getStringExtra("ip"));
		assertEquals("2", main.getStringExtra("port"));
		assertEquals("ML_Office", main.getStringExtra("dbName"));
	}

	@Test
	public void mainScreenStartsItsTenTabsOnVersion25() throws Exception {
		final MainActivity main = openMain();
		// version 25: the (still empty) library is read, and the lists show its notice
		waitFor("the library", new Callable<Boolean>() {
			public Boolean call() {
				ListView artists = (ListView) main.findViewById(R.id.artistslist);
				// The artists list holds the notice string as its first item while the library is
				// empty.
				return artists.getAdapter().getItem(0).equals("Library is empty. Press Menu -> Sync Library.");
			}
		});
		// Once the library has been read, the latest alert is the Media Library dialog.
		assertEquals("Media Library", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TabHost tabs = main.getTabHost();
		String[] names = { "Playback", "Playlist", "Genres", "Artists", "Album Artists", "Albums", "Songs",
				"Playlists", "Search", "Equalizer" };
		assertEquals(10, tabs.getTabWidget().getTabCount());
		// Selects every tab in turn so that each tag is checked against names, in order.
		for (int i = 0; i < names.length; i++) {
			tabs.setCurrentTab(i);
			idle();
			assertEquals(names[i], tabs.getCurrentTabTag());
		}
		// Each tag is checked for the activity class it hosts; awc is used as named.
		assertTrue(main.getLocalActivityManager().getActivity("Playback") instanceof awc);
		assertTrue(main.getLocalActivityManager().getActivity("Playlist") instanceof Playlist);
		assertTrue(main.getLocalActivityManager().getActivity("Search") instanceof MediaLibrarySearch);
		assertTrue(main.getLocalActivityManager().getActivity("Equalizer") instanceof Equalizer);
	}

	/**
	 * Adds a Home profile on the given port, opens the main screen through the profile list, and
	 * expects the latest dialog to carry the given title. Pressing its positive button must then
	 * finish the main screen.
	 */
	private void assertVersionDialogCloses(String title, String port) throws Exception {
		addProfile("Home", "127.0.0.1", port);
		MainActivity main = start(MainActivity.class, nextStarted(openProfile()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void unreachableServerGivesTheVersionDialog() throws Exception {
		// The server is closed before the main screen starts, so the connection fails.
		server.close();
		assertVersionDialogCloses("Server Version", port);
	}

	@Test
	public void otherServerVersionIsRefused() throws Exception {
		// The server answers 24, not the version 25 that the main screen accepts in the tab test,
		// so the screen gives the "wrong" dialog.
		assertVersionDialogCloses("Server Version wrong", String.valueOf(fakeServer(Collections.singletonMap("getVersion", "24"))));
	}

	@Test
	public void silentServerIsGivenUpInSeconds() throws Exception {
		long start = System.currentTimeMillis();
		// it says nothing for 20 s: the Playback tab and the main screen each wait 2 s for it
		assertVersionDialogCloses("Server Version", String.valueOf(fakeServer(Collections.singletonMap("getVersion", ""))));
		// The two 2 s waits, plus overhead, must stay under 12 s, well short of the server's 20 s
		// of silence.
		assertTrue(System.currentTimeMillis() - start < 12000);
		// A timeout shows this toast on top of the version dialog.
		assertTrue(ShadowToast.showedToast("Connection Timeout. Check IP and Port settings."));
	}
}
