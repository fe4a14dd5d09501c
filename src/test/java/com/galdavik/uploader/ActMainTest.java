/*
 * Robolectric tests drive ActMain end to end: shares routed through IntentActivity, the OAuth
 * sign-in and upload against StubServer, the settings screen, debug toasts and the menu. setUp
 * points ActMain's static URLs at the local server and clears the consumer token, because static
 * state outlives each activity and each test. Sign-in and upload run on background threads while
 * Robolectric's main looper only runs when idled. So waitFor polls the condition and idles the
 * looper until a started activity or an expected toast appears.
 */
package com.galdavik.uploader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
	/**
	 * One server for the whole run; port 0 lets the system pick a free port.
	 */
	static StubServer stub;

	@Before
	public void setUp() throws Exception {
		if (stub == null) {
			stub = new StubServer(0);
		}
		ActMain.twitterUrl = stub.url();
		ActMain.uploadUrl = stub.url() + "upload";
		// Clears any token a previous test's sign-in left on the shared static consumer.
		ActMain.consumer.setTokenWithSecret(null, null);
	}

	// Shares through IntentActivity and starts what it started, as the system would.
	static Intent share(String type, String extra, Object value) {
		Intent send = new Intent(Intent.ACTION_SEND).setType(type);
		if (value instanceof Uri) send.putExtra(extra, (Uri) value);
		else if (value != null) send.putExtra(extra, (String) value);
		// Returns null when IntentActivity started nothing, which the mismatch test relies on.
		return shadowOf(Robolectric.buildActivity(IntentActivity.class, send).setup().get()).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ActMain main(Intent intent) {
		// Checks the share was routed to ActMain before building it.
		assertEquals(ActMain.class.getName(), intent.getComponent().getClassName());
		return start(ActMain.class, intent);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static void locate(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The shadow delivers the fix to registered listeners, and idling the main looper runs the
		// callback.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s. Each round idles the looper so posted UI work
		// and handler messages run, and the final assert fails on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static Intent send(ActMain activity) throws InterruptedException {
		activity.findViewById(R.id.main_send_button).performClick();
		// The browser intent is posted from the sign-in thread, so it appears only after polling.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void sharedTextFillsTheMessage() {
		assertEquals("hello", text(main(share("text/plain", Intent.EXTRA_TEXT, "hello")), R.id.main_message_edit));
		assertNull(ActMain.intentData);
	}

	@Test
	public void sharedPictureBecomesTheFile() {
		Uri content = Uri.parse("content://com.example.gallery/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(content, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public int getColumnIndexOrThrow(String column) { return 0; }
			public void close() {}
			public String getString(int column) { return "/sdcard/b.jpg"; }
		});
		// A file URI yields its path directly; the content URI is resolved through the faked
		// cursor, giving b.jpg.
		assertEquals("/sdcard/a.jpg", text(main(share("image/jpeg", Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.jpg"))), R.id.main_file_text));
		assertEquals("/sdcard/b.jpg", text(main(share("image/jpeg", Intent.EXTRA_STREAM, content)), R.id.main_file_text));
	}

	@Test
	public void shareThatDoesNotFitStartsNothing() {
		// Cases: a picture type carrying text, text with no value, and a content URI with no
		// cursor registered.
		assertNull(share("image/jpeg", Intent.EXTRA_TEXT, "hello"));
		assertNull(share("text/plain", Intent.EXTRA_TEXT, null));
		assertNull(share("image/jpeg", Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/8")));
	}

	// The README's start: a shared picture, sign-in and upload with the position.
	@Test
	public void sendSignsInThenUploadsMessageFileAndPosition() throws Exception {
		// Makes onCreate register for network fixes, so locate below reaches ActMain's listener.
		prefs().putString("prefLocation", "network").commit();
		File picture = File.createTempFile("picture", ".jpg");
		Files.writeString(picture.toPath(), "picture-bytes");
		ActMain activity = main(share("image/jpeg", Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		((TextView) activity.findViewById(R.id.main_message_edit)).setText("hi there");
		locate(LocationManager.NETWORK_PROVIDER, 48.5, 16.25);

		// No token is stored yet, so the first send opens the authorize page built from the stub's
		// request token.
		Uri authorize = send(activity).getData();
		assertTrue(authorize.toString().startsWith(stub.url() + "oauth/authorize?oauth_token="));
		// The callback launches a fresh ActMain. The stub ignores the verifier value and issues an
		// access token it then accepts on upload.
		start(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(ActMain.CALLBACK + "?oauth_verifier=1234")));
		waitFor(() -> "Signed in.".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.main_send_button).performClick();
		waitFor(() -> "done: 200".equals(ShadowToast.getTextOfLatestToast()));
		// The stub keeps the raw multipart body, so each part is checked as text: message, file
		// bytes and both coordinates.
		for (String part : new String[] {"hi there", "picture-bytes", "48.5", "16.25"}) {
			assertTrue(part, stub.lastUpload.contains(part));
		}
	}

	@Test
	public void uploadToNoServerShowsTheFailure() throws Exception {
		// A preset token skips sign-in; nothing listens on port 1, so the upload fails.
		prefs().putString("token", "t").putString("secret", "s").commit();
		ActMain.uploadUrl = "http://127.0.0.1:1/upload";
		start(ActMain.class, new Intent()).findViewById(R.id.main_send_button).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("failed: "));
	}

	@Test
	public void settingsChangeLocationAndForgetCredentials() throws Exception {
		prefs().putString("token", "t").putString("secret", "s").commit();
		ActMain activity = start(ActMain.class, new Intent());
		ActSettings settings = start(ActSettings.class, new Intent());

		ListPreference mode = (ListPreference) settings.findPreference("prefLocation");
		// Calls the preference's change listener directly, as selecting "gps" would.
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "gps");
		locate(LocationManager.GPS_PROVIDER, 1.5, 2.5);
		assertEquals(1.5, ActMain.latitude, 0);
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "none");
		assertEquals(0, ActMain.latitude, 0);

		settings.findPreference("prefForgetCredentials").getOnPreferenceClickListener().onPreferenceClick(null);
		// Presses the confirm button of the forget-credentials dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(ActMain.consumer.getToken());
		// With credentials gone, send restarts sign-in and opens a view intent.
		assertEquals(Intent.ACTION_VIEW, send(activity).getAction());
	}

	@Test
	public void debugToastsOnlyWhenPrefDebugIsOn() {
		start(ActMain.class, new Intent());
		// With the debug setting off, onCreate's debug line only logs.
		assertEquals(0, ShadowToast.shownToastCount());
		prefs().putBoolean("prefDebug", true).commit();
		start(ActMain.class, new Intent());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("intent type="));
	}

	@Test
	public void menuOpensSettingsHelpAndAbout() {
		ActMain activity = start(ActMain.class, new Intent());
		// Menu ids 0, 1 and 2 map to Settings, Help and About.
		shadowOf(activity).clickMenuItem(0);
		ActSettings settings = start(ActSettings.class, shadowOf(activity).getNextStartedActivity());
		for (String key : new String[] {"prefLocation", "prefForgetCredentials", "prefDebug"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		shadowOf(activity).clickMenuItem(1);
		assertTrue(text(start(ActHelp.class, shadowOf(activity).getNextStartedActivity()), R.id.TextViewHelp).contains("Forget login credentials"));
		shadowOf(activity).clickMenuItem(2);
		// (?s) lets .* span the lines after the version.
		assertTrue(text(start(ActAbout.class, shadowOf(activity).getNextStartedActivity()), R.id.TextViewAbout).matches("(?s)Uploader\\s+Version 1\\.0\\s.*"));
	}
}
