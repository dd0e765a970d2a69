package com.weldanor.alarmclock.klaxon;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.os.ErrorLogger;

/**
 * Plays the alarm sound and vibrates the device.
 */
public final class Klaxon {
	/**
	 * The vibration pattern is read once here; a later change to the "vibration" preference needs
	 * a new Klaxon.
	 */
	public Klaxon(final Context context) {
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		this.vibrationPattern = VibrationPattern.fromPreference(this.preferences.getString("vibration", "0"));
	}
	
	/**
	 * Creates a player for the given ringtone.
	 * 
	 * If the ringtone cannot be used, the default system ringtone is used instead.
	 * 
	 * @param context Context to load resources
	 * @param url URI of the ringtone
	 * 
	 * @return player if the ringtone or the fallback ringtone could be set
	 * @return null if the fallback ringtone was not available either
	 */
	final MediaPlayer createPlayer(final Context context, final String url) {
		
		// The error listener is set before any data source, so a failure during playback always
		// clears mediaPlayer.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
		
		try {
			// During any call state other than idle, the player volume is set to one eighth of
			// full.
			if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() 
					!= TelephonyManager.CALL_STATE_IDLE) {
				Log.v("KosAlarm", "Using the in-call alarmclock");
				mediaPlayer.setVolume(0.125f, 0.125f);
				
			}
			mediaPlayer.setDataSource(context, Uri.parse(url));
		} catch (Exception ex) {
			/*
			 * The ringtone cannot be played: log it and use the fallback sound.
			 */
			ErrorLogger.log("Using the fallback ringtone", ex);
			try {
				// reset() returns the player to the idle state that setDataSource requires after a
				// failed attempt.
				mediaPlayer.reset();
				mediaPlayer.setDataSource
						(context, Settings.System.DEFAULT_RINGTONE_URI);
				
			} catch (Exception e) {
				ErrorLogger.log("Failed to play fallback ringtone", e);
				/*
				 * Fallback to system ringtone is unavailable.
				 */
				ErrorActivity.showErrorWithHelp(context, 
						R.string.error_ringtone, false);
				// The player is released and null is returned, so callers must check for null
				// before use.
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		return mediaPlayer;
	}
	/**
	 * Can be called when nothing is playing; the pending start and killer messages are removed
	 * either way.
	 */
	public final void stop() {
	    Log.v("KosAlarm", "Klaxon.stop() ");
	    
	    // Removing the pending start keeps a scheduled klaxon from sounding after stop.
	    handler.removeMessages(KLAXONS_ALARM);
	    if (this.playing) {
	    	playing = false;
	    	// stop the player and vibrator
		    if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
		    }
		    vibrator.cancel();
	    }
	    // Cancel the pending alarm killer
	    handler.removeMessages(KLAXONS_ALARM_KILLER);
	}
	public final void scheduleStart(final Context context) {
		// The context travels as the message object; KlaxonHandler casts it back when the start
		// arrives 500 ms later.
		this.handler.sendMessageDelayed
		(this.handler.obtainMessage(KLAXONS_ALARM, 0, 0, context), KlaxonHandler.DELAY_UNTIL_PLAY);
	}
	final Handler handler = new KlaxonHandler(this);
	KlaxonListener listener;
	MediaPlayer mediaPlayer;
	boolean playing = false;
	final SharedPreferences preferences;
	/**
	 * Volume to apply in the current ramping iteration.
	 * 
	 * @see VolumeRamp 
	 */
	volatile float volume;
	Vibrator vibrator;
	final VibrationPattern vibrationPattern;
	final void stopVibration() {
		this.vibrator.cancel();
	}
	public final void setListener(final KlaxonListener listener) {
		this.listener = listener;
	}
	/**
	 * Both ids share one handler and must stay distinct, because stop() removes each message by
	 * its id.
	 */
	final static int KLAXONS_ALARM        = 1001;
	final static int KLAXONS_ALARM_KILLER = 1000;
}
