package com.weldanor.alarmclock.service;

import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.klaxon.KlaxonListener;

/**
 * Shows an error when the klaxon was stopped unattended and stops
 * {@link WakeupKlaxonService}.
 * 
 */
final class WakeupKlaxonListener implements KlaxonListener {

    private WakeupKlaxonService service;

    WakeupKlaxonListener(WakeupKlaxonService klaxonService) {
        service = klaxonService;
    }

    /**
     * Called when the klaxon was stopped without the user; shows an error that asks to be shown
     * again.
     */
    @Override
    public final void onAlarmKilled() {
        Log.v("KosAlarm", "onAlarmKilled()"); //$NON-NLS-1$ //$NON-NLS-2$

        ErrorActivity.showErrorWithHelp(service,
                R.string.klaxon_stopped_unattended, true);

        service.stopSelf();
    }

}
