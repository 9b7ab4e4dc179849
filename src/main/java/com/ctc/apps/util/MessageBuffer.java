package com.ctc.apps.util;

import android.os.Handler;
import android.os.Message;

import com.ctc.apps.bluetooth.PreferenceStore;

import java.nio.ByteBuffer;

/**
 * Collects byte chunks delivered as Handler messages into a 1024-byte buffer. read blocks until
 * some bytes arrive, then drains everything gathered so far.
 */
public class MessageBuffer implements Handler.Callback {
    private PreferenceStore connection;
    private ByteBuffer buffer;

    public MessageBuffer(PreferenceStore connection) {
        buffer = ByteBuffer.allocate(1024);
        this.connection = connection;
        // Handler(this) binds to the current thread's Looper, so the constructor must run on a
        // thread that has one. handleMessage then runs on that thread.
        connection.setHandler(new Handler(this));
    }

    /**
     * Write data into connection.
     */
    public void write(byte[] data) {
        connection.writeData(data);
    }

    /**
     * Read data from buffer, blocks until buffer has some data or the thread is interrupted.
     *
     * @param data
     * @return number of bytes copied into data, 0 when interrupted
     */
    public int read(byte[] data) {
        synchronized (this) {
            // The loop re-checks after every wakeup. An interrupt ends the wait: it is logged, the
            // thread keeps its interrupt status, and nothing is read.
            while (buffer.position() == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    AppLog.logException(e);
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }

            int position = buffer.position();
            System.arraycopy(buffer.array(), 0, data, 0, position);

            // Resetting position to 0 empties the buffer. data must hold at least position bytes.
            buffer.position(0);
            return position;
        }
    }

    @Override
    public boolean handleMessage(Message message) {

        synchronized (this) {
            byte[] source = (byte[]) message.obj;
            int destPos = buffer.position();

            // If the chunk won't fit, the unread bytes are discarded and the chunk is written from
            // the start. A single chunk over 1024 bytes makes put throw BufferOverflowException.
            if (source.length + destPos > buffer.limit()) {
                buffer.position(0);
            }

            buffer.put(source);
            this.notify();
        }

        return true;
    }

    public void release() {
        connection.closeGatt();
    }
}
