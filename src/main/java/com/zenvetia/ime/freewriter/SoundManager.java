package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.media.AudioManager;

/**
 * Plays the key click. The callers decide whether it is wanted (key sound setting, ringer
 * mode), so playKeyDown always plays.
 */
public class SoundManager {

	private static SoundManager mInstance = null;

	private final AudioManager mAudioManager;

	private SoundManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized SoundManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SoundManager(context);
		}
		return mInstance;
	}

	/**
	 * Plays the standard key press sound at the system's sound-effect volume. This form plays
	 * even when the system touch sounds are off, since the keyboard has its own setting.
	 */
	public void playKeyDown() {
		if (mAudioManager != null) {
			mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1.0f);
		}
	}
}
