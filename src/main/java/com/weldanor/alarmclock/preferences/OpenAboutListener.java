/*
 * Dialog button handler that first closes the dialog. It then starts an ACTION_VIEW intent for the
 * about URL stored in the app's string resources, so the system opens that address in a suitable
 * app.
 */
package com.weldanor.alarmclock.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.weldanor.alarmclock.R;

final class OpenAboutListener implements DialogInterface.OnClickListener {

    OpenAboutListener(Preferences preferences) {
        this.preferences = preferences;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        preferences.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getResources().getString(R.string.url_about_full))));
    }

    private Preferences preferences;
}
