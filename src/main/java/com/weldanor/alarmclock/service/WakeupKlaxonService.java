/*
 * Sounds the wake-up alarm. On create, it makes a Klaxon, whose listener stops this service when
 * the alarm is killed, and schedules the klaxon's start; destruction stops it. The first start
 * with an intent opens AlarmAlertScreen with the alarm extras and the test flag. Later starts do
 * nothing, and a null intent stops the service. Each bind returns a new WakeupKlaxonBinder that
 * can silence the klaxon.
 */
package com.weldanor.alarmclock.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldanor.alarmclock.AlarmManagerBase;
import com.weldanor.alarmclock.klaxon.AlarmAlertScreen;
import com.weldanor.alarmclock.klaxon.Klaxon;

/**
 * Launches {@link AlarmAlertScreen} for sounding an alarming sound.
 * 
 * 
 */
public class WakeupKlaxonService extends Service {

    /**
     * Keeps the alert screen from being opened again by repeated starts within one service
     * lifetime.
     */
    private boolean started;

    Klaxon klaxon;

    @Override
    public IBinder onBind(Intent intent) {
        return new WakeupKlaxonBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        klaxon = new Klaxon(this);
        klaxon.setListener(new WakeupKlaxonListener(this));
        klaxon.scheduleStart(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        klaxon.stop();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent == null) {
            stopSelf();
        } else if (!started) {
            started = true;
            // Make sure this activity is displayed at the moment alarm starts
            Intent alertIntent = new Intent(this, AlarmAlertScreen.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AlarmManagerBase.copyAlarmExtras(alertIntent, intent);
            boolean test = intent.getBooleanExtra("test", false); //$NON-NLS-1$
            // test defaults to false when the caller did not set it.
            alertIntent.putExtra("test", test); //$NON-NLS-1$
            startActivity(alertIntent);
        }
    }

}
