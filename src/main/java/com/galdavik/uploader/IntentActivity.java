/*
 * Handles share intents without showing anything. onCreate passes the intent to intentSend and
 * then finishes. Text shares need a "text…" type and EXTRA_TEXT; image, video and audio shares
 * need EXTRA_STREAM with a content or file URI. A match is stored in ActMain's static fields and
 * ActMain is started; any other share is dropped without a message.
 */
package com.galdavik.uploader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

public class IntentActivity extends Activity {
	static final String TAG = "IntentActivity";
	EditText messageView = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageView = findViewById(R.id.main_message_edit);
        
        Intent intent = getIntent();
        intentSend(intent);
        
        // finish runs after any startActivity call, so this activity closes while ActMain carries
        // on.
        finish();
    }

	private void intentSend(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		debug("Intent action=" + action);
		debug("Intent type=" + type);
		// Only ACTION_SEND with a non-null type goes on; the type is needed for the prefix tests
		// below.
		if (
				action.equals(android.content.Intent.ACTION_SEND)
				&&
				type != null
		) {
			Bundle extras = intent.getExtras();
			debug("Intent extras=" + extras);
			if (extras != null) {
				Uri uri;
				String scheme;

				// indexOf(...) == 0 is a prefix test: "text/plain" matches, but "application/text"
				// does not.
				if (
					type.indexOf("text") == 0
					&&
					extras.containsKey(android.content.Intent.EXTRA_TEXT)
				) {
					// Text is checked first, so a text type never takes the media branch.
					kickMainActivity(ActMain.IntentType.text, extras.getCharSequence(android.content.Intent.EXTRA_TEXT).toString());
				}

				else if (
						(
								type.indexOf("image") == 0
								||
								type.indexOf("video") == 0
								||
								type.indexOf("audio") == 0
						)
						&&
						extras.containsKey(android.content.Intent.EXTRA_STREAM)
				) {
					uri = extras.getParcelable(android.content.Intent.EXTRA_STREAM);
					debug("Intent uri=" + uri);
					scheme = uri.getScheme();
					debug("Intent scheme=" + scheme);
					
					// A content URI is turned into a file path through the MediaStore DATA column.
					// If the cursor is empty, null or has no such column, nothing is launched.
					if (scheme.equals("content")) {
						String[] projection = {MediaStore.Images.Media.DATA};
					    ContentResolver contentResolver = getContentResolver();
					    Cursor cursor = contentResolver.query(uri, projection, null, null, null);
					    if (cursor != null) {
					    	// getColumnIndex returns -1 for a missing column, so this check keeps
					    	// getColumnIndexOrThrow from throwing.
					    	if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
					    		kickMainActivity(ActMain.IntentType.file, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
					    	}
					    	// The cursor is closed whether or not a path was found.
					    	cursor.close();
					    }
					}
					
					else if (scheme.equals("file")) {
						// For file URIs the path is used directly; any other scheme is ignored.
						kickMainActivity(ActMain.IntentType.file, uri.getPath());
					}
				}
			}
		}
	}
	
	/**
	 * The static fields are set before startActivity so ActMain can read them when it starts. They
	 * are shared global state, so a later share replaces them.
	 */
	private void kickMainActivity(ActMain.IntentType intentType, String intentData) {
		ActMain.intentType = intentType;
		ActMain.intentData = intentData;
		
		debug("kick type=" + intentType);
		debug("kick data=" + intentData);
		
		Intent kickoff = new Intent(this, ActMain.class);
		startActivity(kickoff);
	}
	
	/**
	 * Logs at info level under this class's tag.
	 */
	public void debug(String text) {
		Log.i(TAG, text);
	}
	
	public void toaster(String text) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		toast.show();
	}
}
