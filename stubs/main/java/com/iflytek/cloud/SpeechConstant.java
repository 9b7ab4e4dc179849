// Stand-in for the iFlytek speech SDK's SpeechConstant: parameter keys for SpeechSynthesizer.setParameter.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String SPEED = "speed";
    public static final String VOLUME = "volume";
    public static final String REQUEST_AUDIO_FOCUS = "request_audio_focus";
    public static final String STREAM_TYPE = "stream_type";
}
