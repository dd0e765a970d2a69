/*
 * Opens the help site for an error: cancels the dialog, builds the search URL from the help path
 * resource and the message text, and starts a viewer for it.
 */
package com.weldanor.alarmclock.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.weldanor.alarmclock.os.ErrorLogger;

final class HelpLinkListener implements DialogInterface.OnClickListener {
    private ErrorActivity activity;
    private String messageText;
    private int helpResId;

    HelpLinkListener(ErrorActivity activity, int helpResId, String messageText) {
        this.activity = activity;
        this.helpResId = helpResId;
        this.messageText = messageText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	dialog.cancel();
    	Uri uri = ErrorActivity.buildHelpUri(activity, helpResId, messageText);
    	Log.v("KosAlarm", "opening " + uri);
    	// Any failure to start a viewer, for example when no app handles the URL, is logged
    	// instead of escaping the click handler.
    	try {
    	    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	} catch (Exception e) {
    		ErrorLogger.log("Cannot open", e);
    	}
    }
}
