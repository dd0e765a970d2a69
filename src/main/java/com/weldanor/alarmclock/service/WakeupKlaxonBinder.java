/*
 * Binder handed to clients of WakeupKlaxonService. silence stops its klaxon and does nothing when
 * there is no klaxon.
 */
package com.weldanor.alarmclock.service;

import android.os.Binder;

/**
 * Lets clients silence the klaxon of {@link WakeupKlaxonService}.
 * 
 */
public final class WakeupKlaxonBinder extends Binder {

    private WakeupKlaxonService service;

    public WakeupKlaxonBinder(WakeupKlaxonService service) {
        this.service = service;
    }

    public final void silence() {
        if(service.klaxon != null) {
            service.klaxon.stop();
        }
    }

}
