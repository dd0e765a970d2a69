/*
 * A preference row that fires a test alarm when tapped.
 */
package com.weldanor.alarmclock.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class TestAlarmPreference extends Preference {
    public TestAlarmPreference(Context context) {
        super(context);
    }

    public TestAlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestAlarmPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        super.onClick();
        
        // Builds a soft-alarm-alert service intent. It carries the current time as the alarm time
        // and a test flag set to true.
        Intent intent = new Intent("com.smart_alarm_clock.SOFT_ALARM_ALERT");
        intent.putExtra("alarm_time", System.currentTimeMillis());
        intent.putExtra("test", true);
        // Restricting the intent to this app's package means only a service in this app can
        // receive it.
        intent.setPackage(getContext().getPackageName());
        getContext().startService(intent);
    }

}
