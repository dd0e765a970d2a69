/*
 * When the wallpaper preference is clicked, this shows the dialog for the fixed
 * pref_wallpaper_error message. It returns true to mark the click as handled.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.Preference;

import com.weldanor.alarmclock.R;

final class WallpaperErrorClickListener implements Preference.OnPreferenceClickListener {
    public WallpaperErrorClickListener(Preferences preferences) {
        this.preferences = preferences;
        messageId = R.string.pref_wallpaper_error;
    }

    public final boolean onPreferenceClick(Preference preference) {
        preferences.showDialog(messageId);
        return true;
    }

    private Preferences preferences;
    private final int messageId;
}
