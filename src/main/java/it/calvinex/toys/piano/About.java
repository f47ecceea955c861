/*
 * Shows a fullscreen translucent about dialog with the app's version, and offers helpers that read
 * an asset as text and look up the installed version name.
 */
package it.calvinex.toys.piano;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class About {
	static char[] buf = new char[1024];
	static Dialog mDialog; 

	/**
	 * Joins the asset's lines with no separators, so line breaks are dropped; any IOException
	 * yields null instead of partial text.
	 */
	static String loadFileText(Context context, String filename)
	{
		try {
			StringBuilder fileData = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;
				fileData.append(line);
			}

			reader.close();
			return fileData.toString();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Falls back to the empty string when the package lookup fails.
	 */
	static String getVersionString(Activity activity)
	{
		String version = "";
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			if (pi != null)
				version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return version;
	}

	/**
	 * Each call builds a new dialog and stores it in mDialog, replacing the previous reference;
	 * the back button can dismiss it.
	 */
	static void show(Activity activity, boolean isreg)
	{
        mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mDialog.setTitle(null);
		mDialog.setCancelable(true);
		
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about_box,null);
		
		TextView title = (TextView)layout.findViewById(R.id.textView);
        title.setText("v."+getVersionString(activity)); 
		        
	
		mDialog.setContentView(layout);
		
		mDialog.show();
	}
}
