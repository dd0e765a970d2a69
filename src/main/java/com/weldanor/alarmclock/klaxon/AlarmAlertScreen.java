/*
 * Builds the alert screen on top of the base alert activity, whose onCreate must run first to take
 * the wake lock and the keyguard service. The window is raised to a system alert type, the layout
 * is filled, and two listeners are wired. A background click silences the service through
 * AlarmScreenClickListener without closing the screen. The dismiss button stops the service and
 * finishes, and the base onStop then dismisses the alarm. Preferences supply optional alarm text
 * and whether the description view is shown.
 */
package com.weldanor.alarmclock.klaxon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.view.DigitalClock;

public class AlarmAlertScreen extends AlarmAlertActivity {  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Show the alert as a system alert window.
		Window window = getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();
		winParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		
		window.setAttributes(winParams);
		
		setContentView(R.layout.alarm_alert_screen);
		((DigitalClock) findViewById(R.id.current_time)).setLive(true);
		
		// Clicks on the background are forwarded to the alarm service.
		final View backgroundView = findViewById(R.id.alarm_screen);
		backgroundView.setOnClickListener(new AlarmScreenClickListener(this, backgroundView));
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A null default means a missing "text" preference leaves the layout's own alarm text in
		// place.
		final String alarmText = prefs.getString("text", null);
		if (null != alarmText) {
			((TextView) findViewById(R.id.alarm_text)).setText(alarmText);
		}
		
		// Set the dismiss button.
		
		final boolean showSnoozeButton = prefs.getBoolean("snooze", false);
				
		final Button dismissButton = (Button) findViewById(R.id.button_dismiss);
		
		dismissButton.setOnClickListener(new DismissClickListener(this));
		dismissButton.setVisibility(View.VISIBLE);
		
		final View descriptionText = findViewById(R.id.klaxon_description);
		
		// The "snooze" preference only toggles the description view; the dismiss button is visible
		// either way.
		if (showSnoozeButton) {
			descriptionText.setVisibility(View.VISIBLE);
			
		} else {
			descriptionText.setVisibility(View.GONE);
		}
	}
}
