/*
 * A single-use service connection for SensorHackActivity. When the binder arrives, it is cast to
 * RecorderBinder and told to restart detection, and the connection then unbinds itself.
 */
package com.weldanor.alarmclock.sensor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.weldanor.alarmclock.service.RecorderBinder;

/**
 * Tells the recorder service to restart detection, then unbinds at once.
 */
final class HackServiceConnection implements ServiceConnection {
    HackServiceConnection(SensorHackActivity activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ((RecorderBinder)binder).restartDetection();
        // Unbinding here ends the binding that SensorHackActivity.onResume started, so the
        // activity holds no binding after the restart request.
        activity.unbindService(this);
    }

    public final void onServiceDisconnected(ComponentName name) {
    }

    private SensorHackActivity activity;
}
