/*
 * Handles a change to the device-supported setting. When the new value is TRUE and
 * ApplicationController reports no next alarm time (0L), it asks ApplicationController to
 * reschedule. It always returns true, so the new value is saved.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.Preference;

import com.weldanor.alarmclock.os.ApplicationController;

final class DeviceSupportedChangeListener implements Preference.OnPreferenceChangeListener {
    DeviceSupportedChangeListener (Preferences preferences) {
        this.preferences = preferences;
    }

    public final boolean onPreferenceChange(Preference preference, Object value) {
        if (value.equals(Boolean.TRUE) && ApplicationController.getNextAlarmTime(preferences) == 0L) {
            ApplicationController.rescheduleNext(preferences, 0L);
        }
        return true;
    }

    private Preferences preferences;
}
