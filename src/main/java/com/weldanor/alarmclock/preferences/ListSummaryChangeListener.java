/*
 * Keeps a list preference's summary in step with its value. On each change,
 * Preferences.getSummaryForValue looks up the text for the new string value, and the change is
 * accepted.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener {
    ListSummaryChangeListener(ListPreference listPreference) {
        summaryPreference = listPreference;
    }

    public final boolean onPreferenceChange(Preference preference, Object value) {
        summaryPreference.setSummary(Preferences.getSummaryForValue(summaryPreference, (String) value));
        return true;
    }

    private ListPreference summaryPreference;
}
