package com.weldanor.alarmclock.klaxon;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Clears klaxon.mediaPlayer after an error, so stop() and VolumeRamp never touch a released
 * player.
 */
final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	private Klaxon klaxon;
	PlayerErrorListener(final Klaxon klaxon) {
		this.klaxon = klaxon;
	}
	public final boolean onError(final MediaPlayer mediaPlayer, 
			final int what, final int extra) {
		Log.e("KosAlarm", "Error occurred while playing audio.");
		// Stop and release the media player.
		mediaPlayer.stop();
		mediaPlayer.release();
		// Set mPlayer to null so it's not reused.
		klaxon.mediaPlayer = null;
		// Don't call onCompletion and return true.
		return true;
	}
}
