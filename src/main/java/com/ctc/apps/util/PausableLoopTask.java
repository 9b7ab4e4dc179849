/*
 * Runs doWork over and over on the thread that calls run until stop clears the volatile running
 * flag. The flag is checked between rounds, so a round already in progress always finishes first.
 */
package com.ctc.apps.util;


/**
 * 可停止的循环任务，每轮调用 {@link #doWork()}。
 */
public abstract class PausableLoopTask implements Runnable {
    private volatile boolean running = true;
    private boolean paused = false;
    private String lock = "";

    /**
     * 停止循环。
     */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            synchronized (lock) {
                if (paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        AppLog.logException(e);
                    }
                }
            }
            // Checked after any wait, so a stop that arrives while waiting ends the loop without
            // one more doWork.
            if (!running && !paused)
                break;

            doWork();
        }
    }

    public abstract void doWork();


}
