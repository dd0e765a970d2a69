/*
 * Shows each new value, via its toString(), as the changed preference's summary and accepts the
 * change.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.Preference;

final class SummaryChangeListener implements Preference.OnPreferenceChangeListener {
    public final boolean onPreferenceChange(Preference preference, Object value) {
        preference.setSummary(value.toString());
        return true;
    }
}
