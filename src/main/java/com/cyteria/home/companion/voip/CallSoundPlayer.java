/*
 * Plays a looping incoming-call ring and a one-shot disconnect tone from a one-stream SoundPool,
 * and raises the music stream to maximum volume for as long as the player is in use. The
 * constructor starts loading both raw samples in the background. If playIncoming is called before
 * the ring sample has loaded, it only sets a pending flag, and the load listener starts the ring
 * once loading finishes. release unloads the samples, frees the pool and puts the music volume
 * back to the level read in the constructor, so it must be called to undo the volume change.
 */
package com.cyteria.home.companion.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.cyteria.home.companion.R;

public class CallSoundPlayer {
    private static CallSoundPlayer instance;
    private SoundPool soundPool;
    private int incomingSoundId;
    private int disconnectSoundId;
    private int streamId;
    private boolean playing = false;
    private boolean loaded = false;
    private boolean pendingPlay = false;
    private AudioManager audioManager;
    private int originalVolume;

    @SuppressLint("NewApi")
    public CallSoundPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read before the next step maximises the volume, so release can restore the user's level.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        } else {
            soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set when the ring sample has loaded, so a pending ring is not played before it
                // can sound.
                if(sampleId == incomingSoundId) {
                    loaded = true;
                    if(pendingPlay) {
                        pendingPlay = false;
                        playIncoming();
                    }
                }
            }
        });
        incomingSoundId = soundPool.load(context, R.raw.incoming, 1);
        disconnectSoundId = soundPool.load(context,R.raw.disconnect,1);
    }

    public void playIncoming() {
        // Guards against starting a second looping ring stream; in practice only stopIncoming
        // clears this flag.
        if(playing) return;

        if(soundPool != null) {
            if(loaded) {
                // A loop count of -1 repeats the ring until stopIncoming stops this stream id.
                streamId = soundPool.play(incomingSoundId,
                        1, 1, 1, -1, 1f);
                playing = true;
            } else {
                pendingPlay = true;
            }
        }
    }

    public void stopIncoming() {
        if(playing) {
            if(soundPool != null) {
                soundPool.stop(streamId);
                playing = false;
            }
        }
    }

    public void playDisconnect() {
        // Needs the ring sample loaded (the loaded flag tracks only that sample) and no ring
        // playing; loop count 0 plays the tone once.
        if(loaded && !playing) {
            if(soundPool != null) {
                soundPool.play(disconnectSoundId, 1, 1, 1, 0, 1f);
                playing = false;
            }
        }
    }

    public void release() {
        if(soundPool != null) {
            soundPool.unload(incomingSoundId);
            soundPool.unload(disconnectSoundId);
            soundPool.release();
            soundPool = null;

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,0);
        }
        instance = null;
    }
}
