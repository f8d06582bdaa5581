/*
 * Plays short sound effects through a shared SoundPool and one looping background track through a
 * MediaPlayer, both gated by the "sound_on" flag in the "sys_config" preferences. Effects are
 * loaded on first play and cached in soundMap by resource id. Music is tracked by musicResId,
 * which playMusic sets and finish clears, so repeated requests for the same track are ignored
 * until finish is called.
 */
package com.nd.up91.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {

    private static SoundPlayer mInstance = null;
    private SoundPool pool;
    private HashMap<Integer, Integer> soundMap;
    private Context context;
    private MediaPlayer musicPlayer;
    private int musicResId;

    private SoundPlayer(Context ctx) {
        context = ctx;
        // Allows up to 25 simultaneous streams on the music stream; the third argument is the
        // sample-rate conversion quality.
        pool = new SoundPool(25, AudioManager.STREAM_MUSIC, 100);
        soundMap = new HashMap<Integer, Integer>();
    }

    /**
     * Only the first call's context is kept; once the instance exists, later contexts are ignored.
     */
    public static SoundPlayer getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new SoundPlayer(ctx);
        }
        return mInstance;
    }

    public void playEffect(int resId) {
        playSound(resId, 0);
    }

    public void playEffect(int resId, int loopTimes) {
        playSound(resId, loopTimes);
    }

    public boolean isSoundOn() {
        SharedPreferences pres = context.getSharedPreferences("sys_config", Context.MODE_PRIVATE);
        // Defaults to false, so sound stays off until the preference is written as true.
        return pres.getBoolean("sound_on", false);
    }

    /**
     * 注册声音资源
     *
     * @param resourceId
     */
    private void load(int resourceId) {
        int soundID = pool.load(context, resourceId, 1);
        // Maps the raw resource id to the pool's own sound id, which play needs.
        soundMap.put(resourceId, soundID);
    }

    /**
     * 停止背景音乐
     */
    public void finish() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }
        // 停止后同一首音乐可以再次播放
        musicResId = 0;
    }

    public void playMusic(int resId) {
        // A matching id means the track was already requested, even if it never started because
        // sound was off; returning here avoids recreating the player.
        if (musicResId == resId) {
            return;
        }
        // Recorded before the sound check, so a request made while sound is off still blocks the
        // same id until finish resets it.
        musicResId = resId;

        if (isSoundOn()) {
            playMusicInternal(resId);
        }
    }

    private void playMusicInternal(int resId) {
        // Zero or negative ids are skipped without touching the current player.
        if (resId > 0) {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
            }

            musicPlayer = MediaPlayer.create(context, resId);
            musicPlayer.setLooping(true);
            musicPlayer.start();
        }
    }

    private int playSound(int resId, int loopTimes) {
        if (!soundMap.containsKey(resId)) {
            load(resId);
            try {
                // 给声音加载留出时间
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        if (isSoundOn()) {
            int soundID = soundMap.get(resId);
            AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The current music-stream volume is used as both left and right volume; loopTimes 0
            // plays once, which is what playEffect(resId) passes.
            int volume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return pool.play(soundID, volume, volume, 1, loopTimes, 1);
        } else {
            return -1;
        }
    }
}
