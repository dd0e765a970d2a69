/*
 * Lets a bound client set RecorderService's listener and start its sensing in one call, or restart
 * sensing.
 */
package com.weldanor.alarmclock.service;

import android.os.Binder;

import com.weldanor.alarmclock.klaxon.KlaxonListener;

/**
 * Simple subclass to forward sensors reporting to {@link RecorderService}.
 * 
 */
public final class RecorderBinder extends Binder {

    private RecorderService service;

    public RecorderBinder(RecorderService service) {
        this.service = service;
    }

    public final void restartDetection() {
        service.sensorProvider.restartSensing();
    }

    public final void setListener(KlaxonListener listener) {
        service.listener = listener;
        // Every call starts the provider; its start keeps only one hold on the wake lock.
        service.sensorProvider.start();
    }

}
