/*
 * When a dialog is cancelled, this finishes the Preferences activity and then ends the whole
 * process with System.exit(0).
 */
package com.weldanor.alarmclock.preferences;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    ExitOnCancelListener(Preferences preferences) {
        this.preferences = preferences;
    }

    public final void onCancel(DialogInterface dialog) {
        preferences.finish();
        System.exit(0);
    }

    private Preferences preferences;
}
