/*
 * Starts a one-shot MediaPlayer for a raw clip and leaves its release to the caller's completion
 * listener.
 */
package com.dravilix.baby.calltalk;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the app's raw clips.
 */
public class SoundPlayer {

	/**
	 * Plays the raw clip resId; when it ends the listener gets the player, which it releases.
	 */
	public static void playSoundMP(Context context, int resId,
			MediaPlayer.OnCompletionListener listener) {
		MediaPlayer mp = MediaPlayer.create(context, resId);
		// create gives null when the clip cannot be prepared; the listener then never runs.
		if (mp == null) {
			Log.e("SoundPlayer", "cannot play clip " + resId);
			return;
		}
		mp.setOnCompletionListener(listener);
		mp.start();
	}
}
