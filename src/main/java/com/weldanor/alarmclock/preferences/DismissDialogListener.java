/*
 * Closes the dialog when any of its buttons is clicked, and does nothing else.
 */
package com.weldanor.alarmclock.preferences;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
