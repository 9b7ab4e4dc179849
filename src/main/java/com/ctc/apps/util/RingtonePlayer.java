package com.ctc.apps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

/**
 * One shared instance for the process, playing through one MediaPlayer field at a time.
 */
public class RingtonePlayer {

    private Context context;
    private MediaPlayer player;
    private static RingtonePlayer instance;

    private RingtonePlayer(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and used for every later play.
     */
    public static RingtonePlayer getInstance(Context context) {
        if (instance == null) {
            instance = new RingtonePlayer(context);
        }
        return instance;
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * 播放通知声音
     * 
     */
    public void play(Uri ringtoneUri, boolean repeat) {
        if (ringtoneUri == null) {
            return;
        }
        try {
            // Each play stops and releases the earlier player before creating a new one, so the
            // field refers to the only one.
            stop();
            player = new MediaPlayer();
            // With repeat on, completion never fires, so the sound runs until stop().
            player.setLooping(repeat);
            player.setOnCompletionListener(completionListener);
            player.setDataSource(context, ringtoneUri);
            player.prepare();
            player.start();
        } catch (IllegalStateException ex) {
            ThrowableExtension.printStackTrace(ex);
        } catch (IOException ex) {
            ThrowableExtension.printStackTrace(ex);
            player.release();
            player = null;
        }
    }
    
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A player that finishes releases itself and clears the field if the field still
            // refers to it, so a later stop() does nothing.
            mp.stop();
            mp.release();
            if (player == mp) {
                player = null;
            }
        }
    };
}
