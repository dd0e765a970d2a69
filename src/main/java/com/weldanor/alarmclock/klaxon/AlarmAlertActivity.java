package com.weldanor.alarmclock.klaxon;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.weldanor.alarmclock.TrackedActivity;
import com.weldanor.alarmclock.os.ApplicationController;
import com.weldanor.alarmclock.os.WakeHelper;

/**
 * Pops over to alert the user that the alarm has triggered.
 */
public abstract class AlarmAlertActivity extends TrackedActivity {
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Makes the service stop and the dismiss callback happen once, even though the locks are
     * released on every call.
     */
    private volatile boolean stopped = false;
    
    /** Ensures the keyguard is re-enabled. */
    private synchronized void releaseKeyguard() {
		if (this.keyguardLock != null) {
			this.keyguardLock.reenableKeyguard();
			this.keyguardLock = null;
		}
    }
    
    /**
     * Keeps at most one keyguard lock; releaseKeyguard re-enables and clears it, so a later resume
     * can take a new one.
     */
    private synchronized void disableKeyguard() {
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock("KosAlarm");
			keyguardLock.disableKeyguard();
		}
	}
    
    private synchronized void releaseAlarmLock() {
    	WakeHelper.release();
    	releaseKeyguard();
	}
    /**
     * Dismiss the alarm.
     */
    protected final void dismissAlarm() {
    	// The locks are released before the stopped check, so every call frees the wake lock and
    	// the keyguard.
    	releaseAlarmLock();
    	if (!stopped) {
    		stopped = true;
	    	final Intent killerIntent = new Intent("com.smart_alarm_clock.SOFT_ALARM_ALERT").setPackage(getPackageName());
	    	stopService(killerIntent);
	    	// Test alarms skip the dismiss callback; a missing alarm_time arrives as 0.
	    	if (!getIntent().getBooleanExtra("test", false)) {
	    		ApplicationController.onAlarmDismissed
	    		(this, true, getIntent().getLongExtra("alarm_time", 0), (Uri) getIntent().getParcelableExtra("dream_uri"));
	    	}
    	}
    }
    /**
     * The end call and direction keys keep their default handling;
     * releasing any other key dismisses the alarm.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
    	final boolean handled;
    	
    	// Returning true for the other keys consumes both the down and up events, so only the
    	// release acts.
    	switch (event.getKeyCode()) {
    	case KeyEvent.KEYCODE_ENDCALL:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    		handled = super.dispatchKeyEvent(event);
    		break;
    		
    	default:
    		// Acting only on release means one key press dismisses once, not on both down and up.
    		if (event.getAction() == KeyEvent.ACTION_UP) {
    			dismissAlarm();
    			finish();    			
    		}
    		handled = true;
    		break;
    	}
    	
    	return handled;
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The wake lock is taken at creation and released in dismissAlarm or onStop.
		WakeHelper.acquire(this);
		
		Log.v("KosAlarm", "AlarmAlert.onCreate()");
		
		// Must be set here, before onResume calls disableKeyguard.
		keyguardManager = (KeyguardManager) getSystemService
				(KEYGUARD_SERVICE);
	}
    
    /**
     * this is called when a second alarm is triggered while a previous alert window is still active
     */    
    @Override
    protected void onNewIntent(final Intent intent) {
		// Replacing the intent below makes a later dismiss report the new alarm's test, alarm_time
		// and dream_uri extras.
		super.onNewIntent(intent);
		
		Log.v("KosAlarm", "AlarmAlert.OnNewIntent()");
		
		// onResume also calls this; the null check keeps a second lock from being created.
		disableKeyguard();
		
		// Switch to the new alarm
		setIntent(intent);
	}
    
    
    @Override
	protected void onResume() {
    	super.onResume();
    	
    	Log.v("KosAlarm", "AlarmAlert.onResume()");
    	
		/**
		 *  Disable the keyguard while the alert is shown.
		 */
		disableKeyguard();
	}
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	Log.v("KosAlarm", "AlarmAlert.onStop()");
    	
    		/**
    		 * Leaving the alert screen dismisses the alarm.
    		 */
    		releaseAlarmLock();
    		// Any stop, such as another window covering this one, dismisses the alarm; the stopped
    		// flag keeps repeats from notifying twice.
    		dismissAlarm();
	}
}
