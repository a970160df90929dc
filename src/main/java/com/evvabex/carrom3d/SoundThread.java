/*
 * Plays six short collision sound effects from an Android SoundPool, scaling each volume by an
 * impact speed and throttling repeats of the same effect. The constructor loads the six samples,
 * reads the music stream volume once, and does a silent warm-up play. Each play method checks the
 * mute setting, enforces a per-sound minimum gap using its own timestamp field, and plays only
 * when the scaled volume exceeds 0.01. The run loop uses those same time fields as pending-play
 * flags, and resetCounts zeroes them so the next call of every play method passes its gap check.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

class SoundThread {
	
	/**
	 * Stops the run loop once true; the tutorial fragment sets it in onPause.
	 */
	boolean done = false;
	/**
	 * Set by the load listener after any one sample finishes loading, not after all six; run spins
	 * without sleeping until then.
	 */
	boolean loaded = false;
	Activity activity;
	private SoundPool soundPool;
	private int sound_d;
	private int sound_dwall;
	private int sound_dhole;
	private int sound_pwall;
	private int sound_dpiece;
	private int sound_phole;
	/**
	 * Fraction of the music stream's maximum volume at construction, e.g. 7 of 15 gives about
	 * 0.467; it is not re-read if the user changes volume later.
	 */
	float volume;
	/**
	 * Wall-clock milliseconds of the last accepted call of each play method, or 0 after
	 * resetCounts, which makes the next gap check pass.
	 */
	long time_d, time_dhole, time_dpiece, time_dwall, time_phole, time_pwall;
	/**
	 * Minimum gap in milliseconds between two disk, hole or disk-piece sounds; the two wall sounds
	 * use the shorter 80 ms gap.
	 */
	final long SOUND_TIMEOUT = 200;
	final long SOUND_WALLTIMEOUT = 80;
	/**
	 * About 0.1722, i.e. 0.1089 / sqrt(0.4) = 0.1089 / 0.6325, used to normalise piece speeds.
	 */
	float piece_max_speed;
	final float DISK_MAX_SPEED = 0.1089f;
	int skipped = 0;
	GameConfig gameConfig;
	
	SoundThread(Activity activity, GameConfig gameConfig) {
		done = false;
		this.activity = activity;
		this.gameConfig = gameConfig;
		this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		 // The listener runs for every sample that finishes, so loaded becomes true on the first
		 // one.
		 this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	            @Override
	            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	                loaded = true;
	            }
	        });
		// SoundPool returns a sample id per load; these ids are the only handles the play methods
		// pass back to play.
		this.sound_d = soundPool.load(activity, R.raw.board3_0, 1);
		this.sound_dwall = soundPool.load(activity, R.raw.board3_1, 1);
		this.sound_dhole  = soundPool.load(activity, R.raw.board3_2, 1);
		this.sound_dpiece  = soundPool.load(activity, R.raw.board3_3, 1);
		this.sound_pwall  = soundPool.load(activity, R.raw.board3_4, 1);
		this.sound_phole  = soundPool.load(activity, R.raw.board3_5, 1);
		
		
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		this.volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 0.4f is the disk-to-piece mass ratio
		this.piece_max_speed = DISK_MAX_SPEED/(float)Math.sqrt(0.4f);
		resetCounts();
		// silent play to warm up the sound pool
		try{
			// The pool loads asynchronously, so this zero-volume play may find the sample not yet
			// ready; any exception is swallowed.
			soundPool.play(sound_d, 0f, 0f, 1, 0, 1f);
		}catch(Exception e) {}
		
	}

	/** Frees the pool and its samples when the screen pauses; the next resume builds a new one. */
	void release() {
		soundPool.release();
	}

	/**
	 * Zeroes every timestamp and the skip counter.
	 */
	void resetCounts() {
		time_d = 0;
		time_dwall = 0;
		time_dhole = 0;
		time_dpiece = 0;
		time_pwall = 0;
		time_phole = 0;
		skipped =0;
	}
	
	/**
	 * Volume is volume * v / 0.1089 / 2.5, so v = 0.1089 with volume 1 gives 0.4; it is not capped
	 * at volume.
	 */
	void playD(float v) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			if(ctime - time_d < SOUND_TIMEOUT) return;
			float vol = volume * v / DISK_MAX_SPEED / 2.5f;
			if(vol > 0.01f) soundPool.play(sound_d, vol, vol, 1, 0, 1f);
			// The timestamp is updated even when the sound was too quiet to play, so a soft hit
			// still blocks the next 200 ms.
			time_d = ctime;
		}catch(Exception e) {}
	}
	
	void playDwall(float v) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			if(ctime - time_dwall < SOUND_WALLTIMEOUT) return;
			// Not capped, so v above 0.1089 asks SoundPool for more than the stream fraction.
			float vol = volume * v / DISK_MAX_SPEED;
			if(vol > 0.01f) soundPool.play(sound_dwall, vol, vol, 1, 0, 1f);
			time_dwall = ctime;
		}catch(Exception e) {}
	}
	
	/**
	 * Volume is clamped between volume/2 and volume: with volume 0.8 and v = 0.02 the raw 0.147 is
	 * raised to 0.4, so a slow pocketing is still clearly heard.
	 */
	void playDhole(float v) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			if(ctime - time_dhole < SOUND_TIMEOUT) return;
			float vol = volume * v / DISK_MAX_SPEED ;
			vol = vol > volume ? volume : vol;
			vol = vol < (volume/2) ? (volume/2) : vol;
			if(vol > 0.01f) soundPool.play(sound_dhole, vol, vol, 1, 0, 1f);
			time_dhole = ctime;
		}catch(Exception e) {}
	}
	
	void playDpiece(float v, float z) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			// Within 200 ms of the last accepted hit, calls are dropped, but at most 40 in a row;
			// the 41st plays regardless of the gap and resets the counter.
			if(ctime - time_dpiece < SOUND_TIMEOUT && skipped < 40) {
				skipped++;
				return;
			}
			// z scales the result alongside v; with volume 1, v = 0.0431 and z = 1 the result is
			// 0.5, then capped at volume.
			float vol = volume * v / piece_max_speed * 2f * z; 
			vol = vol > volume ? volume : vol;
			if(vol > 0.01f) soundPool.play(sound_dpiece, vol, vol, 1, 0, 1f);
			time_dpiece = ctime;
			skipped = 0;
		}catch(Exception e) {}
	}
	
	void playPwall(float v) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			if(ctime - time_pwall < SOUND_WALLTIMEOUT) return;
			// Half the piece-speed ratio, capped at volume; e.g. v = 0.1722 with volume 1 gives
			// 0.5.
			float vol = volume * v / piece_max_speed / 2f;
			vol = vol > volume ? volume : vol;
			if(vol > 0.01f) soundPool.play(sound_pwall, vol, vol, 1, 0, 1f);
			time_pwall = ctime;
		}catch(Exception e) {}
	}
	
	void playPhole(float v) {
		try{
			if(this.gameConfig.muted) return;
			long ctime = System.currentTimeMillis();
			if(ctime - time_phole < SOUND_TIMEOUT) return;
			// Same floor-and-cap rule as playDhole, but normalised by the piece maximum speed.
			float vol = volume * v / piece_max_speed;
			vol = vol > volume ? volume : vol;
			vol = vol < (volume/2) ? (volume/2) : vol;
			if(vol > 0.01f) soundPool.play(sound_phole, vol, vol, 1, 0, 1f);
			time_phole = ctime;
		}catch(Exception e) {}
	}
	
	/**
	 * Polls every 50 ms once loaded, playing each sample at full stream volume whenever its time
	 * field is positive, then zeroing that field.
	 */
	public void run() {
		while(!done) {
			if(!loaded) continue;
			try{
				if(time_dwall > 0) {
					soundPool.play(sound_dwall, volume, volume, 1, 0, 1f);
					time_dwall = 0;
				}
				if(time_dhole > 0) {
					soundPool.play(sound_dhole, volume, volume, 1, 0, 1f);
					time_dhole = 0;
				}
				if(time_dpiece > 0) {
					soundPool.play(sound_dpiece, volume, volume, 1, 0, 1f);
					// The disk-piece field is clamped to 9 and decremented, so a positive value
					// yields at most nine more plays across passes.
					if(time_dpiece > 9) time_dpiece = 9;
					time_dpiece--;
				}
				if(time_pwall > 0) {
					soundPool.play(sound_pwall, volume, volume, 1, 0, 1f);
					time_pwall = 0;
				}
				if(time_phole > 0) {
					soundPool.play(sound_phole, volume, volume, 1, 0, 1f);
					time_phole = 0;
				}
			}catch(Exception e){
				// Any playback failure clears all fields, so no sample keeps replaying after an
				// error.
				resetCounts();
			}
			
			try{
				Thread.sleep(50);
			}catch(Exception e) {}
		}
		
	}
	
	

}
