/*
 * Counts presses of the feedback dialog's cancel button in shared preferences, then closes the
 * dialog.
 */
package com.weldanor.alarmclock.feedback;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class CancelCountListener implements DialogInterface.OnClickListener {
    private SharedPreferences prefs;

    CancelCountListener(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	int cancelCount = prefs.getInt("feedback_cancel_count", 0);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("feedback_cancel_count", cancelCount + 1);
   		// cancelCount holds the value from before this press, so the fifth cancel is the first to
   		// set "sometimes": stored counts go 0 to 4, then 5. Every later cancel sets it again.
   		if (cancelCount >= 4) {
   			editor.putString("feedback", "sometimes");
   		}
   		editor.commit();
		dialog.cancel();
    }
}
