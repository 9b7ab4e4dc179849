// Stand-in for the iFlytek speech SDK's SpeechError: an error code passed to SynthesizerListener.onCompleted.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code) {
        super("speech error " + code);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
