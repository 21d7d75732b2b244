/*
 * Plays a raw sound resource once, each time on a new MediaPlayer, and does nothing while the
 * sounds option is off.
 */
package org.miralor.and.etc;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import org.miralor.and.datamanager.MainDataManager;

/**
 * Plays the game's short raw sounds when the sounds option is on.
 */
public class SoundsManager {

	public static void playSound(Context context, int rawResId) {
		if (!MainDataManager.getInstance().getOptions().isSounds()) {
			return;
		}

		MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawResId);
		if (player == null) {
			Log.v("SkanwordsSounds", "no player for sound " + rawResId);
			return;
		}
		// Each player releases itself when its sound ends, so several sounds can overlap without
		// any player being kept.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
			}
		});
		player.start();
	}
}
