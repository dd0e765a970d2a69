/*
 * Passes each ringtone choice to the Preferences screen. It calls onRingtoneChanged with the
 * ringtone preference given to the constructor and the new value cast to String, then returns true
 * so the value is saved.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.Preference;
import android.preference.RingtonePreference;

final class RingtoneChangeListener implements Preference.OnPreferenceChangeListener {
    RingtoneChangeListener(Preferences preferences, RingtonePreference ringtonePreference) {
        this.preferences = preferences;
        this.ringtonePreference = ringtonePreference;
    }

    public final boolean onPreferenceChange(Preference preference, Object value) {
        preferences.onRingtoneChanged(ringtonePreference, (String) value);
        return true;
    }

    private Preferences preferences;
    private RingtonePreference ringtonePreference;
}
