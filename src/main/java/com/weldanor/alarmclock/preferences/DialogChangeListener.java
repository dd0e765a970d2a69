/*
 * Turns a preference change into a dialog. It shows the dialog for the stored message id on the
 * Preferences screen.
 */
package com.weldanor.alarmclock.preferences;

import android.preference.Preference;

final class DialogChangeListener implements Preference.OnPreferenceChangeListener {
    public DialogChangeListener(Preferences preferences, int messageId) {
        this.preferences = preferences;
        this.messageId = messageId;
    }

    public final boolean onPreferenceChange(Preference preference, Object obj) {
        preferences.showDialog(messageId);
        // Returning false makes Android drop the new value, so the preference keeps its old state.
        return false;
    }


    private Preferences preferences;
    private final int messageId;
}
