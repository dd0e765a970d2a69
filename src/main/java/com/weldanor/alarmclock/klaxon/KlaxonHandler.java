package com.weldanor.alarmclock.klaxon;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldanor.alarmclock.R;
import com.weldanor.alarmclock.feedback.ErrorActivity;
import com.weldanor.alarmclock.os.ErrorLogger;
import com.weldanor.alarmclock.preferences.Preferences;

/**
 * Runs the klaxon start and the play-time limit on the thread that created the Klaxon.
 */
final class KlaxonHandler extends Handler {
    private Klaxon klaxon;
    KlaxonHandler(final Klaxon klaxon) {
    	this.klaxon = klaxon;
    }
    public final void handleMessage(final Message msg) {
    	switch (msg.what) {

    	case Klaxon.KLAXONS_ALARM_KILLER:
    		Log.v("KosAlarm", "*********** Alarm killer triggered ***********");
    		
			// The killer only notifies; stopping is left to the listener, which may be unset.
			if (null != klaxon.listener) {
				klaxon.listener.onAlarmKilled();
			}
			break;
			
    	case Klaxon.KLAXONS_ALARM:
    		// Stop a previous klaxon first
    		final Context context = (Context) msg.obj;
    		// stop() also removes the pending killer, so a restart gets a fresh twenty-minute
    		// limit.
    		if (klaxon.playing) {
    			klaxon.stop();
    		}
    		klaxon.playing = true;
    		
    			/**
    			 * Stop if user defined that he does not want any sound.
    			 */
    			String soundPref = klaxon.preferences.getString("ringtone", Preferences.DEFAULT_RINGTONE);
    			
    			// An empty ringtone preference means silence, but the vibration below still runs.
    			if ("".equals(soundPref)) {
    				// No sound selected
    			} else {
    				klaxon.mediaPlayer = klaxon.createPlayer(context, soundPref);
    				if (null != klaxon.mediaPlayer) {
    					try {
	    					MediaPlayer mediaPlayer = klaxon.mediaPlayer;
	    					mediaPlayer.setLooping(true);
	    					/**
	    					 * Read volume preference and start the player with the correct volume.
	    					 */
		    				if (klaxon.preferences.getBoolean("crescendo", true)) {
		    					// Crescendo starts near silence; VolumeRamp raises the volume once
		    					// per second on this handler.
		    					klaxon.volume = 0.001f;
		    					mediaPlayer.setVolume(klaxon.volume, klaxon.volume);
		    					// Now ramp the volume up
		    					new VolumeRamp(klaxon).schedule();
		    					
		    				} else {
		    					mediaPlayer.setVolume(1f, 1f);
		    				}
		    				// prepare() is synchronous; if it fails, the error screen shows, but
		    				// vibration and the killer are still scheduled.
		    				mediaPlayer.prepare();
		    				mediaPlayer.start();
    					} catch (Exception e) {
    						ErrorLogger.log("Failed to play fallback ringtone", e);
    						ErrorActivity.showErrorWithHelp(context, 
    								R.string.error_ringtone, false);
    					}
    				}
    			}
			
			// Vibrate if a pattern is configured
			if (null != klaxon.vibrationPattern) {
				// A repeat index of -1 plays the pattern once; any other index loops from that
				// position.
				klaxon.vibrator.vibrate
						(klaxon.vibrationPattern.pattern, klaxon.vibrationPattern.repeat);
				
			} else {
				klaxon.vibrator.cancel();
			}
			
    		// Schedule the alarm killer
			klaxon.handler.sendMessageDelayed
					(klaxon.handler.obtainMessage(Klaxon.KLAXONS_ALARM_KILLER), 
							KlaxonHandler.MAX_TIME_PLAYING);
			break;

    	default:
    		break;
    	}
    }
    /** Delay before the klaxon starts. */
	final static long DELAY_UNTIL_PLAY = 500;
	/** Stop alarm after twenty minutes. */
	final static long MAX_TIME_PLAYING = 1200000L;
}
