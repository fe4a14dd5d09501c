/*
 * Shows the app's settings screen from R.xml.preferences and hooks two of its entries to ActMain.
 * Tapping the forget-credentials entry asks for confirmation first, and only "Yes" calls
 * ActMain.forgetLoginCredentials. A change to the location entry is passed to
 * ActMain.changeLocation before the framework saves it. The two static getters read the same
 * default SharedPreferences with the key constants, so other code can read these settings without
 * opening this screen.
 */
package com.galdavik.uploader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ActSettings extends PreferenceActivity {
	
    /**
     * These keys tie the entries in R.xml.preferences to the static getters below: findPreference
     * looks entries up by them, and the getters read the stored values under the same names.
     */
    private static final String PREF_LOCATION = "prefLocation";
    private static final String PREF_FORGETCREDENTIALS = "prefForgetCredentials";
    private static final String PREF_DEBUG = "prefDebug";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        
        // findPreference returns null when no entry in the loaded XML has this key, so the
        // listener call on the next line would then throw.
        Preference myPrefForgetCredentials = findPreference(PREF_FORGETCREDENTIALS);
        myPrefForgetCredentials.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// One listener serves both buttons; `which` tells them apart, and only the
				// positive button does anything.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            //Yes button clicked
				        	ActMain.forgetLoginCredentials();
				        	Toast.makeText(getApplicationContext(), "The login credentials have been forgotten.", Toast.LENGTH_LONG).show(); 
				        	break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				// The builder takes the activity rather than the application context so the dialog
				// appears over this screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(ActSettings.this);
				builder.setMessage("Are you sure you want the app to forget your login credentials?").setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
				// Returning true tells the framework the click is handled.
				return true;
			}
        	
        });
        
        Preference myPrefLocation = findPreference(PREF_LOCATION);
        // Returning true lets the framework save the new value. The listener runs before that
        // save, so ActMain is told first and getLocation still gives the old value during that
        // call.
        myPrefLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object modeObject) {
				ActMain.changeLocation(modeObject.toString());
				return true;
			}
        	
        });

    }
    
    /**
     * Returns "none" while no location has ever been saved.
     */
    public static String getLocation(Context context) {
    	return(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LOCATION, "none"));
    }
    
    /**
     * Returns false while the debug entry has never been saved.
     */
    public static boolean getDebug(Context context) {
    	return(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DEBUG, false));
    }
}
