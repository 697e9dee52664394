package com.obvovik.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * The one player for voice messages of a chat screen. playingPath is the clip now playing; the
 * chat's voice rows start playback through it.
 */
public class AudioPlayer {
	private static AudioPlayer instance;

	private final Context context;
	private MediaPlayer player;
	private String playingPath;

	private AudioPlayer(Context context) {
		// Keeps the application context, so the singleton holds no Activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized AudioPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new AudioPlayer(context);
		}
		return instance;
	}

	// Plays the current clip again from its start, on the audio route now set (speaker or
	// earpiece); nothing happens when no clip is playing.
	public synchronized void restartPlayback() {
		// Only a clip that is still playing is restarted; a finished or stopped one stays silent.
		if (player == null || playingPath == null || !player.isPlaying()) {
			return;
		}
		try {
			player.reset();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// With speakerphone on the clip uses the music stream, otherwise the voice call
			// stream.
			player.setAudioStreamType(audioManager.isSpeakerphoneOn()
					? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
			player.setDataSource(playingPath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			LogUtils.logWarn("tt", "restartPlayback failed:" + e.toString());
			// After a failure nothing counts as playing, so a later restart does nothing.
			playingPath = null;
		}
	}

	// Plays a voice clip from its start on the audio route now set, stopping the clip before.
	public synchronized void play(String path) {
		try {
			if (player == null) {
				// Made on the first play, then reused; reset() drops the clip before.
				player = new MediaPlayer();
			}
			player.reset();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			player.setAudioStreamType(audioManager.isSpeakerphoneOn()
					? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
			player.setDataSource(path);
			player.prepare();
			player.start();
			// Set only once start has succeeded.
			playingPath = path;
		} catch (Exception e) {
			LogUtils.logWarn("tt", "play failed:" + e.toString());
			playingPath = null;
		}
	}

	public synchronized void stop() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		playingPath = null;
	}

	/**
	 * After release, the next play makes a new MediaPlayer.
	 */
	public synchronized void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		playingPath = null;
	}
}
