/*
 * Shows an about screen: it reads the app's label and version name from the package manager and
 * renders them, with fixed vendor lines, as HTML in one text view.
 */
package com.galdavik.uploader;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class ActAbout extends Activity {
	private TextView textViewAbout = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
                
        textViewAbout = findViewById(R.id.TextViewAbout);
        
        // Both stay "unknown" if the lookup below throws, because the empty catch block swallows
        // the exception.
        String appName = "unknown";
        String appVersion = "unknown";
        
        try {
        	// Get package info for app name and version name
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	appName = getString(pInfo.applicationInfo.labelRes);
        	appVersion = pInfo.versionName;
        }
        catch (Exception e) { }
        
        
        // Html.fromHtml turns the h1 and p tags into styled text before display.
        textViewAbout.setText(Html.fromHtml("<h1>" + appName + "</h1>" + 
        									"<p>Version " + appVersion + "</p>" +
        									"<p>Example Vendor</p>" +
        									"<p>info@vendor.example</p>" +
        									"<p>http://vendor.example</p>"));
	}
}
