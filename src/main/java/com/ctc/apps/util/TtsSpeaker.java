/*
 * Speaks text through one shared iFlytek synthesizer held by a lazily created singleton. The
 * synthesizer starts initialising as soon as it is created, and its parameters are set only when
 * the init callback reports success. speak plays text at once when idle and otherwise queues it.
 * Each completion callback plays the next queued text in order, and release stops, destroys and
 * forgets the synthesizer.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.ArrayList;

public class TtsSpeaker {
    private static TtsSpeaker instance;
    private Context context;
    /**
     * Static, so it is replaced each time a new instance is built after release.
     */
    private static SpeechSynthesizer synthesizer;
    private static String tag = "TtsDemo";
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {

            // On a failed init, parameters are left unset and the synthesizer uses its own
            // defaults.
            if (code == ErrorCode.SUCCESS) {
                configureParameters();
            }
        }
    };

    private SynthesizerListener synthListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Log.d(tag, "onSpeakBegin");
        }

        @Override
        public void onSpeakPaused() {
            Log.d(tag, "onSpeakPaused.");
        }

        @Override
        public void onSpeakResumed() {
            Log.d(tag, "onSpeakResumed.");
        }

        @Override
        public void onBufferProgress(int progress, int beginPos, int endPos,
                                     String info) {
            Log.d(tag, "onBufferProgress :" + progress);
        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {
            Log.d(tag, "onSpeakProgress :" + progress);
        }

        @Override
        public void onCompleted(SpeechError error) {
            // Runs after any completion, errors included; remove(0) keeps texts first in, first
            // out, and passing this keeps the chain going until the queue is empty.
            if (!pendingTexts.isEmpty()) {
                String text = pendingTexts.remove(0);
                synthesizer.startSpeaking(text, this);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
    //缓冲队列
    private ArrayList<String> pendingTexts;

    private TtsSpeaker(Context context) {
        pendingTexts = new ArrayList<>();
        this.context = context;
        synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
    }

    /**
     * Not synchronized; the first Context is kept until release clears the instance.
     */
    public static TtsSpeaker getInstance(Context context) {
        if (instance == null) {
            instance = new TtsSpeaker(context);
        }
        return instance;
    }

    private void configureParameters() {
        // Parameters are passed as strings, e.g. speed "50" and volume "100".
        synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, "local");  //本地发音
        synthesizer.setParameter(SpeechConstant.SPEED, "50");
        synthesizer.setParameter(SpeechConstant.VOLUME, "100");
        synthesizer.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");
        // The int stream constant is turned into its string form, as setParameter takes strings.
        synthesizer.setParameter(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC + "");

    }

    public int speak(String text) {
        // Returns -1 when the text is queued, otherwise the code from startSpeaking.
        if (synthesizer.isSpeaking()) {
            pendingTexts.add(text);
            return -1;
        } else {
            return synthesizer.startSpeaking(text, synthListener);
        }

    }

    public void release() {
        synthesizer.stopSpeaking();
        synthesizer.destroy();
        // The queue belongs to this instance, so texts still waiting are not carried to the next
        // getInstance.
        instance = null;
    }

    public static boolean isServiceInstalled() {
        return SpeechUtility.getUtility().checkServiceInstalled();
    }
}
