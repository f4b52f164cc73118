/*
 * Clears the saved removable SD card path when media is unmounted and changes an SD card pictures
 * folder access status of 1 to -1, leaving any other status as it is.
 */
package com.drarofen.notemade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SDCardUnmountReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("KEY_REMOVABLE_SDCARD_PATH", null);
			if (prefs.getInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 0) == 1)
				editor.putInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", -1);
			// commit writes both changes synchronously before onReceive returns.
			editor.commit();
		}
	}
}
