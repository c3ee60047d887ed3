/*
 * Shows the wallpaper's settings screen, whose preferences and stored values come wholly from the
 * settings XML resource.
 */
package com.garsania.notewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LiveWallpaperSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
