/*
 * Plays the WAV file from AudioRecordWav.wavFile with a new MediaPlayer on each call. It first
 * releases any earlier player, so only one is held; stopPlaying does nothing when none is held.
 */
package pita.phone.voice;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the recording that AudioRecordWav writes.
 */
public class Voice {
	MediaPlayer player;

	public void startPlaying() {
		stopPlaying();
		player = new MediaPlayer();
		try {
			player.setDataSource(AudioRecordWav.wavFile().getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("hihi", "playing failed", e);
		}
	}

	public void stopPlaying() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
