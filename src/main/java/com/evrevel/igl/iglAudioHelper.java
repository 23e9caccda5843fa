package com.evrevel.igl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * Focus state is static, so canWePlayMusic needs no instance.
 */
public class iglAudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener {

	static native void suspendMusicPlayback();

	static native void resumeMusicPlayback();

	private AudioManager m_AudioManager;
	static boolean s_AppHasAudioFocus;

	public iglAudioHelper(Context pContext){
		s_AppHasAudioFocus = false;
		m_AudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {

		case AudioManager.AUDIOFOCUS_GAIN:
			s_AppHasAudioFocus = true;
			resumeMusicPlayback();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			// Any loss of focus pauses the music
			s_AppHasAudioFocus = false;
			suspendMusicPlayback();
			break;
		}
	}

	public static boolean canWePlayMusic() {
		return s_AppHasAudioFocus;
	}

	public void onResume() {
		// Focus is requested only when no other music is playing. Otherwise the flag keeps its
		// earlier value.
		if (!m_AudioManager.isMusicActive()) {
			final int result = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			s_AppHasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}
	
	public void onPause() {
		// Abandons the request even after a transient loss, so a later gain cannot resume the music
		// while paused, then clears the flag so canWePlayMusic reports false.
		m_AudioManager.abandonAudioFocus(this);
		s_AppHasAudioFocus = false;
	}
}
