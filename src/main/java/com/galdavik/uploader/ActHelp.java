/*
 * Shows a help screen by reading the raw helptext resource and rendering it as HTML, falling back
 * to a plain message if reading fails.
 */
package com.galdavik.uploader;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;

public class ActHelp extends Activity {
	private TextView textViewHelp = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
                
        textViewHelp = findViewById(R.id.TextViewHelp);
        
        try {
        	Resources r = getResources();
        	if( r != null ) {
        		InputStream is = r.openRawResource(R.raw.helptext);
        		if( is != null ) {
        			// Sizes the buffer from available() and fills it with one read() call.
        			byte []b = new byte[is.available()];
        			is.read(b);
        			is.close();
        			textViewHelp.setText(Html.fromHtml(new String(b)));
        		}
        	}
        }
        catch( Exception e ) {
        	// Any exception while opening or reading lands here and shows this plain text instead.
        	textViewHelp.setText("Can't show help text.");
        }
        
	}
}
