/*
 * When the connection is made, stores the RecorderBinder in WakeupService and registers that
 * service as the recorder's listener, which also starts sensing. On disconnect, the stored binder
 * is cleared. The cast assumes the bound service returns a RecorderBinder.
 */
package com.weldanor.alarmclock.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects {@link WakeupService} to the binder of {@link RecorderService}.
 * 
 */
final class WakeupConnection implements ServiceConnection {

    WakeupConnection(WakeupService wakeupService) {
        service = wakeupService;
    }

    private WakeupService service;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service.binder = (RecorderBinder) binder;
        service.binder.setListener(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service.binder = null;
    }
}
