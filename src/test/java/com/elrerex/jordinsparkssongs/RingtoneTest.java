/*
 * Drives each screen's long-press context menu under Robolectric to set a track as ringtone,
 * notification or alarm sound, and checks the result in RingtoneManager, the media store and the
 * toasts. The helpers chain in a fixed order: open builds a screen, menu long-presses a row and
 * returns the dialog's list, pick clicks an entry, answer presses a button of the screen's dialog,
 * and answerStorageRequest plays the system permission screen. Each UI step idles the main looper
 * so that posted dialogs and results arrive before the next assertion. No sound is set until
 * host.runStartedServices is called, which is why the tests call it only after the access steps.
 */
package com.elrerex.jordinsparkssongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elrerex.jordinsparkssongs.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track set as ringtone, notification sound or alarm from a screen's context menu,
 * through the write-settings and storage steps, SetRingtoneService and the screens' toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The only runtime permission these tests grant or deny; answerStorageRequest also expects it
	 * to be the sole name requested.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Compared word for word with the dialog's message text in answer, so a change to the screen's
	 * wording must be made here too.
	 */
	private static final String WRITE_SETTINGS_MESSAGE = "To set a track as a sound, the app needs to modify system settings. Open the settings?";
	private static final String STORAGE_MESSAGE = "To set a track as a sound, the app saves it to storage. Allow access to storage?";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() {
		// A fresh Host for each test, so services started in one test never carry over to the
		// next.
		host = new Host(app);
		// Storage starts mounted; one test switches it to removed for a single pick and mounts it
		// again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void setsTrackAsSoundOnceSettingsAndStorageAccessAreGiven() throws Exception {
		// The bundled track is row 0 of the first screen and row 1 of the second.
		setThroughBothSteps(Audio562380.class, 0, "Set as ringtone", 1, RingtoneManager.TYPE_RINGTONE);
		// The bundled asset's bytes must come back unchanged from the media store entry, stored
		// under the Ringtones folder.
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("bundled_sample.mp3"));
		assertEquals("Set as ringtone", ShadowToast.getTextOfLatestToast());

		// The second screen is run through the same steps with a different row, entry and storage
		// request code (3 for alarm, where it is 1 for ringtone).
		setThroughBothSteps(Audio562387.class, 1, "Set as alarm sound", 3, RingtoneManager.TYPE_ALARM);
		assertSoundSet(RingtoneManager.TYPE_ALARM, "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM, asset("bundled_sample.mp3"));
		assertEquals("Set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	private void setThroughBothSteps(Class<? extends Activity> screen, int row, String entry, int requestCode, int type) throws Exception {
		// Both steps start refused, so the flow must pass through the settings dialog first and
		// then the storage request.
		allowWriteSettings(false);
		shadowOf(app).denyPermissions(STORAGE);
		Activity activity = open(screen);
		assertTrue(pick(menu(activity, row), entry));
		answer(WRITE_SETTINGS_MESSAGE, DialogInterface.BUTTON_POSITIVE);
		// Pressing the positive button should have started exactly one activity for result: the
		// write-settings screen for this package, with request code 50.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.elrerex.jordinsparkssongs"), settings.intent.getData());
		assertEquals(50, settings.requestCode);
		// No storage request is made while settings access is still pending.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		allowWriteSettings(true);
		// Access is allowed before the result comes back, since the screen goes on to the storage
		// step only once settings access is in place.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		answerStorageRequest(activity, requestCode, true);
		// Giving both kinds of access sets nothing yet; the sound changes only when the started
		// service runs on the next line.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		host.runStartedServices();
	}

	@Test
	public void remoteTrackIsFetchedAndAFailedFetchIsReported() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		Activity activity = open(Audio562380.class);
		// Row 1 of the first screen is changed here to point at the mock server, so its fetch can
		// be observed.
		AudioItem remote = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
		try (MockWebServer server = new MockWebServer()) {
			// Two responses are queued in order: the first pick receives these few bytes, the
			// second pick receives a 404.
			server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] { 'I', 'D', '3', 4, 0, 1 })));
			server.enqueue(new MockResponse().setResponseCode(404));
			remote.uri = server.url("/songs/remote_sample.mp3").toString();

			assertTrue(pick(menu(activity, 1), "Set as notification sound"));
			// Storage is already granted and the test is assumed to have write-settings access, so
			// the pick goes straight to the service with no dialog.
			host.runStartedServices();
			assertEquals("/songs/remote_sample.mp3", server.takeRequest().getPath());
			// The stored entry must hold exactly the bytes the server sent, under Notifications
			// and flagged only as a notification.
			assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, new byte[] { 'I', 'D', '3', 4, 0, 1 });
			assertEquals("Set as notification sound", ShadowToast.getTextOfLatestToast());

			assertTrue(pick(menu(activity, 1), "Set as alarm sound"));
			host.runStartedServices();
			// The failed fetch is reported with the track's address, and the alarm default stays
			// unset.
			assertEquals("Unable to set the alarm sound: " + remote.uri, ShadowToast.getTextOfLatestToast());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void liveStreamMissingStorageAndRingtoneWithoutPhoneAreRefused() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		for (Class<? extends Activity> screen : new Class[] { Audio562380.class, Audio562387.class }) {
			// The bundled track is row 0 on the first screen and row 1 on the second.
			int bundled = screen == Audio562380.class ? 0 : 1;
			// A phone type is set so that the ringtone entry is offered until the part about phone
			// service below.
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			Activity activity = open(screen);
			// Row 2 is the live stream on both screens; it is refused on the pick, with a toast.
			assertTrue(pick(menu(activity, 2), "Set as notification sound"));
			assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			assertTrue(pick(menu(activity, bundled), "Set as alarm sound"));
			// Storage is checked at the pick: with no external storage, the refusal comes as a
			// toast and no request or service follows.
			assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// Without phone service the menu offers no ringtone; a menu opened before it went
			// away is refused on the pick.
			ListView entries = menu(activity, bundled);
			// The phone type changes after the menu was built, so the stale menu still lists "Set
			// as ringtone".
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertTrue(pick(entries, "Set as ringtone"));
			assertEquals("Unable to set a ringtone: this device has no phone service", ShadowToast.getTextOfLatestToast());
			// A menu built afterwards lacks the entry, so pick returns false and dismisses it.
			assertFalse(pick(menu(activity, bundled), "Set as ringtone"));

			// None of the refusals above starts a service.
			assertNull(shadowOf(app).peekNextStartedService());
		}
		// All three defaults stay unset after both screens' refusals.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void deniedOrDeclinedAccessEndsTheFlowWithNothingSet() throws Exception {
		for (Class<? extends Activity> screen : new Class[] { Audio562380.class, Audio562387.class }) {
			allowWriteSettings(false);
			Activity activity = open(screen);
			// Settings dialog declined; then opened, but left without giving access.
			assertTrue(pick(menu(activity, 1), "Set as notification sound"));
			// Declining the settings dialog must start no activity at all.
			answer(WRITE_SETTINGS_MESSAGE, DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertTrue(pick(menu(activity, 1), "Set as notification sound"));
			answer(WRITE_SETTINGS_MESSAGE, DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			// Canceled while access is still refused: the flow ends, and no storage request
			// follows.
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());

			// Storage: the rationale dialog where the system wants one, declined; then the
			// request made and denied.
			allowWriteSettings(true);
			// When the system asks for a rationale, the screen shows STORAGE_MESSAGE before
			// requesting storage.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
			assertTrue(pick(menu(activity, 1), "Set as notification sound"));
			answer(STORAGE_MESSAGE, DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			assertTrue(pick(menu(activity, 1), "Set as notification sound"));
			answer(STORAGE_MESSAGE, DialogInterface.BUTTON_POSITIVE);
			// Request code 2 is the notification request; the denial ends the flow.
			answerStorageRequest(activity, 2, false);
			// Restored so that the next screen in the loop starts from the same state.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);

			// Nothing was started and nothing was set after any of the four refusals.
			assertNull(shadowOf(app).peekNextStartedService());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		}
	}

	private Activity open(Class<? extends Activity> screen) throws Exception {
		// setup() takes the screen through create, start and resume, so its list is laid out and
		// can be long-pressed.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// Runs the services the screen started while opening, so they do not mix with the ones a
		// pick starts later.
		host.runStartedServices();
		return activity;
	}

	/** Long-presses a row: the context menu that opens, as a list of its entries. */
	private static ListView menu(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The dialog is posted, so the looper is idled before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Picks the entry of an open context menu; false, and the menu closed, when it lacks one. */
	private static boolean pick(ListView entries, String entry) {
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(entries).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return true;
			}
		}
		// Dismissed so that a lingering menu is never taken as the latest dialog by a later step.
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	/** Presses a button of the dialog that the screen shows with that message. */
	private static void answer(String message, int button) {
		// The screens' prompts are support AlertDialogs, while the context menu in menu is a
		// platform one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is checked first, so a wrong dialog fails here instead of being answered.
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers, as the system's permission screen does, the storage request that the screen made. */
	private void answerStorageRequest(Activity activity, int requestCode, boolean grant) {
		// The screen's requestPermissions call is seen by the shadow as an activity started for
		// result with the system request action.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
		assertEquals(requestCode, request.requestCode);
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] { STORAGE }, names);
		if (grant) {
			// The grant is recorded in the app before the result is delivered, so any check the
			// screen makes in its callback sees the permission.
			shadowOf(app).grantPermissions(STORAGE);
		}
		// The result carries the names and one result per name, as the system returns them.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
		ShadowLooper.idleMainLooper();
	}

	private void allowWriteSettings(boolean allowed) {
		// The write-settings app-op for this uid and package: MODE_ERRORED makes the screen see
		// settings access as refused, MODE_ALLOWED as given.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The default sound of the type is a media store entry in its folder, flagged, with the audio. */
	private void assertSoundSet(int type, String folder, String flag, byte[] audio) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		try (Cursor entry = app.getContentResolver().query(uri, null, null, null, null)) {
			// The default URI must resolve to an actual media store row.
			assertTrue(entry.moveToFirst());
			assertEquals(folder, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			for (String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }) {
				// Exactly one of the three flags is 1 (the one for this type); the column name is
				// the failure message.
				assertEquals(column, column.equals(flag) ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(column)));
			}
		}
		// The stored audio, read back through the resolver, must match the expected bytes.
		assertArrayEquals(audio, read(app.getContentResolver().openInputStream(uri)));
	}

	private byte[] asset(String name) throws Exception {
		return read(app.getAssets().open(name));
	}

	private static byte[] read(InputStream in) throws Exception {
		// Closes the stream it was given, whether the asset or the content stream.
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toByteArray();
		}
	}
}
