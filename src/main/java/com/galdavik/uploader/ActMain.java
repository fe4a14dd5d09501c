/*
 * Lets the user compose a message, attach a shared file path and the current position, and upload
 * them through FileUploader, signing in first with three-legged OAuth. Shared text or a file path
 * arrives through the static intentType and intentData, which onCreate reads once and clears.
 * Sending with no stored token calls signIn(null), which fetches a request token and opens the
 * authorize page. The callback URI then launches a new ActMain whose onCreate passes the verifier
 * to signIn, which stores the access token. The static provider and consumer carry state between
 * those two instances, and the static location state is shared with the settings screen.
 */
package com.galdavik.uploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class ActMain extends Activity {
	static final String TAG = "ActMain";
	static final String CALLBACK = "galdavik-uploader://callback";
	private static final String PREF_TOKEN = "token";
	private static final String PREF_SECRET = "secret";

	public enum IntentType { text, file }
	/**
	 * Filled before this activity is created and read only in onCreate, which then clears both.
	 */
	static IntentType intentType = null;
	static String intentData = null;

	/**
	 * Not final, so tests can point the sign-in and upload requests at a local server.
	 */
	static String twitterUrl = "https://api.twitter.com/";
	static String uploadUrl = "https://upload.example/api/upload";

	static CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
	/**
	 * Static because the access-token step runs in a different ActMain instance from the
	 * request-token step that created it. A callback arriving with no earlier request step leaves
	 * this null, so the resulting exception lands in signIn's catch.
	 */
	static CommonsHttpOAuthProvider provider = null;
	static SharedPreferences prefs = null;

	static LocationManager locationManager = null;
	/**
	 * The listener overwrites both fields on every fix; 0,0 is kept when mode is "none".
	 */
	static double latitude = 0d;
	static double longitude = 0d;
	static LocationListener locationListener = location -> {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	};

	EditText messageView = null;
	TextView fileView = null;
	String file = "";

	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Upload results carry "message" and "response" keys; for example "done" and 200 show
			// as "done: 200".
			toaster(msg.getData().getString("message") + ": " + msg.getData().get("response"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		messageView = findViewById(R.id.main_message_edit);
		fileView = findViewById(R.id.main_file_text);
		findViewById(R.id.main_send_button).setOnClickListener(view -> send());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String token = prefs.getString(PREF_TOKEN, null);
		// With no stored token the consumer keeps whatever token it had; send checks prefs, not
		// the consumer.
		if (token != null) {
			consumer.setTokenWithSecret(token, prefs.getString(PREF_SECRET, null));
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Has to follow the getSystemService line, because changeLocation dereferences
		// locationManager.
		changeLocation(ActSettings.getLocation(this));

		debug("intent type=" + intentType + " data=" + intentData);
		if (intentType == IntentType.text) {
			messageView.setText(intentData);
		}
		else if (intentType == IntentType.file) {
			file = intentData;
			fileView.setText(file);
		}
		// Cleared so that later launches, such as the OAuth callback, do not reapply the old
		// share.
		intentType = null;
		intentData = null;

		Uri uri = getIntent().getData();
		if (uri != null && uri.toString().startsWith(CALLBACK)) {
			signIn(uri.getQueryParameter("oauth_verifier"));
		}
	}

	private void send() {
		if (prefs.getString(PREF_TOKEN, null) == null) {
			signIn(null);
			return;
		}
		String message = messageView.getText().toString();
		debug("upload " + uploadUrl + " file=" + file);
		// The upload reports back asynchronously through handler, so send returns at once.
		new FileUploader().upload(uploadUrl, file, message, message, latitude, longitude, handler, consumer);
	}

	// Without a verifier this fetches a request token and opens the authorize page; with the
	// verifier from the callback it fetches the access token and stores it.
	private void signIn(String verifier) {
		debug("sign in, verifier=" + verifier);
		if (verifier == null) {
			provider = new CommonsHttpOAuthProvider(twitterUrl + "oauth/request_token", twitterUrl + "oauth/access_token", twitterUrl + "oauth/authorize");
		}
		// Network calls stay off the UI thread; the browser launch and the toasts are posted back
		// with runOnUiThread.
		new Thread(() -> {
			try {
				if (verifier == null) {
					Uri authorize = Uri.parse(provider.retrieveRequestToken(consumer, CALLBACK));
					runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, authorize)));
				}
				else {
					provider.retrieveAccessToken(consumer, verifier);
					// commit writes synchronously, which this background thread can afford; send
					// reads these keys to decide whether to sign in.
					prefs.edit().putString(PREF_TOKEN, consumer.getToken()).putString(PREF_SECRET, consumer.getTokenSecret()).commit();
					runOnUiThread(() -> toaster("Signed in."));
				}
			} catch (Exception ex) {
				Log.i(TAG, "sign in failed", ex);
				runOnUiThread(() -> toaster("Sign in failed: " + ex.getMessage()));
			}
		}).start();
	}

	public static void changeLocation(String mode) {
		// Drops the previous registration, so switching from "gps" to "network" leaves one
		// subscription. Any other mode is passed as a provider name, and 0 ms and 0 m request
		// every update.
		locationManager.removeUpdates(locationListener);
		if (mode.equals("none")) {
			latitude = 0d;
			longitude = 0d;
		}
		else {
			locationManager.requestLocationUpdates(mode, 0, 0, locationListener);
		}
	}

	public static void forgetLoginCredentials() {
		// After this, send finds no token and starts sign-in again.
		prefs.edit().remove(PREF_TOKEN).remove(PREF_SECRET).commit();
		consumer.setTokenWithSecret(null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Settings");
		menu.add(0, 1, 1, "Help");
		menu.add(0, 2, 2, "About");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?>[] screens = {ActSettings.class, ActHelp.class, ActAbout.class};
		// Item ids 0, 1 and 2 from onCreateOptionsMenu index this array, so a new menu entry needs
		// a matching class here.
		startActivity(new Intent(this, screens[item.getItemId()]));
		return true;
	}

	public void debug(String text) {
		Log.i(TAG, text);
		// Always logged; shown as a toast only when the debug setting is on.
		if (ActSettings.getDebug(this)) {
			toaster(text);
		}
	}

	public void toaster(String text) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		toast.show();
	}
}
