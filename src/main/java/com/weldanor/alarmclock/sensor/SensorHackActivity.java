/*
 * Wakes the screen dimly and disables the keyguard. Once resumed, it binds to an already running
 * RecorderService only so that service restarts detection. The activity closes on its first pause,
 * when a sleep-ended or low-battery broadcast arrives, or when the bind fails. onDestroy releases
 * the wake lock, re-enables the keyguard and unregisters the receiver, all of which onCreate set
 * up.
 */
package com.weldanor.alarmclock.sensor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.TextView;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.TrackedActivity;
import com.weldanor.alarmclock.service.RecorderService;

/**
 * Keeps the screen dimly on and the keyguard off while it tells the recorder service to restart
 * detection.
 */
public class SensorHackActivity extends TrackedActivity {

    private BroadcastReceiver finishReceiver = new FinishReceiver(this);

    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Pause, the broadcast receiver and a failed bind can each call finish. The volatile flag lets
     * only the first call reach super.finish().
     */
    private volatile boolean finished;
    @Override
    public void finish() {
        if (!finished) {
            finished = true;
            super.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
        // keeps it on for a short time after release.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "hack to enable sensor");
        final KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("hack to enable sensor");

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.smart_alarm_clock.SLEEP_ENDED");
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        registerReceiver(finishReceiver, intentFilter);

        final TextView layout = new TextView(this);
        layout.setText(R.string.sensor_hack_screen_text);
        layout.setGravity(Gravity.CENTER);

        // Both locks are taken here and released in onDestroy, so each create pairs with exactly
        // one release.
        wakeLock.acquire();
        keyguardLock.disableKeyguard();

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        wakeLock.release();
        keyguardLock.reenableKeyguard();
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause finishes the activity, so it lives only while it is in the foreground.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = new Intent(this, RecorderService.class);
        // Flag 0 binds only to a running service; if the bind fails there is nothing to restart, so
        // the activity closes.
        if (!bindService(intent, new HackServiceConnection(this), 0))
            finish();
    }

    /**
     * Finishes the activity on any intent it receives. The filter in onCreate limits delivery to
     * sleep-ended and low-battery broadcasts.
     */
    private static final class FinishReceiver extends BroadcastReceiver {
        private SensorHackActivity activity;

        FinishReceiver(SensorHackActivity activity) {
            this.activity = activity;
        }

        public void onReceive(Context context, Intent intent) {
            activity.finish();
        }
    }
}
