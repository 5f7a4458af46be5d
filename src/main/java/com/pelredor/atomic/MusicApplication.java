/*
 * Provides app-wide audio: on creation it reads the music and effects preferences and loads four
 * samples into one SoundPool, keyed by the EFFECT_ constants. Effects and looped music both play
 * through that pool at a quarter of the music stream volume. The enable methods update both the
 * flags and the stored preferences.
 */
package com.pelredor.atomic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class MusicApplication extends Application {
	
	public static final String PREFERENCE_PLAY_MUSIC = "play_music";
	public static final String PREFERENCE_PLAY_EFFECTS = "play_effects";
	
	private SoundPool soundPool;
	/**
	 * At most three streams of the pool play at the same time.
	 */
	private static final int SOUND_POOL_SIZE = 3;
	private HashMap<Integer, Integer> soundPoolMap;
	
	private SharedPreferences prefs;
	private boolean play_effects = true;
	private boolean play_music = true;
	
	public static final int EFFECT_CLICK	 		 = 1;
	public static final int EFFECT_ATOM_COLLISION 	 = 2;
	public static final int EFFECT_WALL_COLLISION 	 = 3;
	public static final int EFFECT_LEVEL_COMPLETE	 = 4;

	private AudioManager audio_manager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both flags default to true when the preference has never been saved.
		play_music = prefs.getBoolean(PREFERENCE_PLAY_MUSIC, true);
		play_effects = prefs.getBoolean(PREFERENCE_PLAY_EFFECTS, true);
		audio_manager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		
		initSounds();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	private void initSounds() {
		soundPool = new SoundPool(SOUND_POOL_SIZE, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(EFFECT_CLICK, soundPool.load(getBaseContext(), R.raw.effect_click, 1));
		soundPoolMap.put(EFFECT_ATOM_COLLISION, soundPool.load(getBaseContext(), R.raw.effect_atom_collision, 1));
		soundPoolMap.put(EFFECT_WALL_COLLISION, soundPool.load(getBaseContext(), R.raw.effect_wall_collision, 1));
		soundPoolMap.put(EFFECT_LEVEL_COMPLETE, soundPool.load(getBaseContext(), R.raw.effect_level_complete, 1));
	}

	/**
	 * A quarter of the current music stream volume, as a 0..1 fraction; e.g. a stream volume of 8
	 * out of 15 gives 0.13.
	 */
	private float streamVolume() {
		return 0.25f * audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * sound must be one of the EFFECT_ constants; any other key finds no sample, and unboxing the
	 * null throws.
	 */
	public void playEffect(int sound) {
		if (play_effects) {
			float streamVolume = streamVolume();
		    soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

	private Integer music_stream_id = null;
	
	public void playMusic( int music ) {
		if (play_music) {
			// Any earlier loop is stopped first, so only one music stream is tracked.
			if(music_stream_id != null) stopMusic();
			float streamVolume = streamVolume();
			// A loop count of -1 repeats forever; priority 3 is above the effects' 1, so when all
			// three streams are busy SoundPool stops an effect stream rather than the music.
			music_stream_id = soundPool.play(soundPoolMap.get( music ), streamVolume, streamVolume, 3, -1, 1.0f);
		}
	}

	public void stopMusic() {
		if(music_stream_id != null) {
			soundPool.stop(music_stream_id);
			music_stream_id = null;
		}
	}
	
	/**
	 * Only reports the music flag; unlike playMusic(int), it plays nothing.
	 */
	public boolean playMusic() {
		return play_music;
	}
	
	public boolean playEffects() {
		return play_effects;
	}
	
	public void enableMusic(boolean b) {
		play_music = b;
		// Disabling stops the current loop, but enabling does not restart it, so a later playMusic
		// call is needed.
		if(b == false) stopMusic();
		prefs.edit().putBoolean(PREFERENCE_PLAY_MUSIC, b).commit();
	}
	
	public void enableEffects(boolean b) {
		play_effects = b;
		prefs.edit().putBoolean(PREFERENCE_PLAY_EFFECTS, b).commit();
	}

}
