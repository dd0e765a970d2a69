package com.weldanor.alarmclock.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;

import com.weldanor.alarmclock.R;

/**
 * The settings screen; each summary shows the setting's current value.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * The system's default alarm sound.
	 */
	public static final String DEFAULT_RINGTONE = "content://settings/system/alarm_alert";

	/**
	 * @return the label of the list's entry for value, or value itself if the list has none.
	 */
	static String getSummaryForValue(ListPreference preference, String value) {
		// -1 for a value that is not in the list, including null. A null value then gives a null
		// summary.
		final int index = preference.findIndexOfValue(value);
		return index < 0 ? value : preference.getEntries()[index].toString();
	}

	/**
	 * Shows the ringtone's title as the summary, or that the alarm is silent.
	 */
	final void onRingtoneChanged(RingtonePreference preference, String value) {
		// Null and empty both count as a silent alarm.
		if (value == null || value.length() == 0) {
			preference.setSummary(R.string.pref_ringtone_silent);
		} else {
			final Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(value));
			// getRingtone gives null for a URI it cannot resolve, and then the raw URI is shown.
			preference.setSummary(ringtone == null ? value : ringtone.getTitle(this));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		final RingtonePreference ringtone = (RingtonePreference) findPreference("ringtone");
		// Until a choice is stored, the summary shows the system's default alarm sound.
		onRingtoneChanged(ringtone, getPreferenceManager().getSharedPreferences().getString(
				"ringtone", DEFAULT_RINGTONE));
		ringtone.setOnPreferenceChangeListener(new RingtoneChangeListener(this, ringtone));

		for (final String key : new String[] { "vibration", "smart_interval", "feedback" }) {
			// Each key must name a ListPreference in R.xml.preferences, or the cast fails.
			final ListPreference list = (ListPreference) findPreference(key);
			list.setSummary(getSummaryForValue(list, list.getValue()));
			list.setOnPreferenceChangeListener(new ListSummaryChangeListener(list));
		}

		final String text = getPreferenceManager().getSharedPreferences().getString("text", null);
		// Without stored text, the summary from the XML stays.
		if (text != null) {
			findPreference("text").setSummary(text);
		}
		findPreference("text").setOnPreferenceChangeListener(new SummaryChangeListener());
		findPreference("device_supported").setOnPreferenceChangeListener(
				new DeviceSupportedChangeListener(this));
	}

	/**
	 * The dialog id is the message's string id.
	 */
	@Override
	protected Dialog onCreateDialog(int messageId) {
		// The id is used as a string resource id, so showDialog may only be given string ids.
		return new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(
				android.R.string.ok, new DismissDialogListener()).create();
	}
}
