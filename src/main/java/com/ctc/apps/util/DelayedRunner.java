/*
 * Runs tasks after a delay on one background thread that starts when the class loads. All callers
 * share that thread, so posted tasks run one after another, in order of their due time.
 */
package com.ctc.apps.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 延时执行工具
 * 
 */
final public class DelayedRunner {

    private static final HandlerThread workerThread;
    private static final Handler workerHandler;

    static {
        workerThread = new HandlerThread("AsyncHandler");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * 延迟提交
     * 
     * @param runnable
     * @param delayMillis 延迟的时长，单位毫秒
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        workerHandler.postDelayed(runnable, delayMillis);
    }

}
