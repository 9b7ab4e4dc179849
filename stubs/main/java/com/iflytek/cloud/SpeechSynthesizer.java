// Stand-in for the iFlytek speech SDK's SpeechSynthesizer: no audio; takes the text and reports begin, progress and completion on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class SpeechSynthesizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<>();
    private boolean speaking;

    private SpeechSynthesizer(final InitListener listener) {
        if (listener != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(ErrorCode.SUCCESS);
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(listener);
    }

    /**
     * Values are stored but never read, so speed, volume and stream type change nothing, unlike
     * the SDK.
     */
    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        handler.removeCallbacksAndMessages(this);
        speaking = true;
        Log.i("SpeechSynthesizer", "speak: " + text);
        final int length = text == null ? 0 : text.length();
        long now = SystemClock.uptimeMillis();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSpeakBegin();
            }
        }, this, now);
        // Completion is faked at 200 ms per character after the start, with a single progress
        // report at 100%.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                speaking = false;
                if (listener != null) {
                    listener.onSpeakProgress(100, 0, length);
                    listener.onCompleted(null);
                }
            }
        }, this, now + 200L * length);
        return ErrorCode.SUCCESS;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(this);
        speaking = false;
    }

    public void destroy() {
        stopSpeaking();
    }
}
