/*
 * Fixed-size FIFO byte store backed by a ByteBuffer kept in write mode, whose position is the
 * count of bytes held. Writes append whole chunks or nothing, and reads flip, take bytes from the
 * front, and compact the rest back to the start. Each method locks on the buffer.
 */
package com.io;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Receive data
 */
public class StreamDataPool {
    private static final String TAG = "StreamDataPool";

    ByteBuffer dataBuffer;
    private byte[] buffer;

    public StreamDataPool(int size) {
        buffer = new byte[size];
        dataBuffer = ByteBuffer.wrap(buffer);
    }
    public boolean hasRemaining() {
        return dataBuffer.hasRemaining();
    }

    public int position() {
        return dataBuffer.position();
    }

    public int putBytes(byte[] data) {
        int length = 0;
        synchronized(dataBuffer) {
            // All or nothing: returns 0 and stores nothing when the chunk does not fit.
            if (dataBuffer.hasRemaining() && data.length <= dataBuffer.remaining()) {
                int pos = dataBuffer.position();
                dataBuffer.put(data, 0, data.length);
                length = dataBuffer.position()- pos;
            }
            return length;
        }
    }

    public int putBytes(byte[] data, int size) {
        int length = 0;
        synchronized(dataBuffer) {
            if (dataBuffer.hasRemaining() && size <= dataBuffer.remaining()) {
                int pos = dataBuffer.position();
                dataBuffer.put(data, 0, size);
                length = dataBuffer.position()- pos;
            }
            return length;
        }
    }

    /**
     * Returns the count read, at most the bytes held. Example: 300 held, size 100: flip gives
     * limit 300, position 0; 100 bytes are read, position becomes 100, and compact moves the other
     * 200 to the front.
     */
    public int getBytes(byte[] data, int size) {
        synchronized(dataBuffer) {
            ((Buffer) dataBuffer).flip();
            size = size > dataBuffer.remaining() ? dataBuffer.remaining() : size;
            dataBuffer.get(data, 0, size);
            int position = dataBuffer.position();
            dataBuffer.compact();
            return position;
        }
    }

    public int getBytes(ByteBuffer data) {
        synchronized(dataBuffer) {
            int position = data.position();
            ((Buffer) dataBuffer).flip();
            int remaining = data.remaining();
            remaining = remaining > dataBuffer.remaining() ? dataBuffer.remaining() : remaining;
            // Reading from index 0 of the backing array is the front of the queue, since the
            // buffer is always compacted.
            data.put(buffer, 0, remaining);
            int len = data.position() - position;
            ((Buffer) dataBuffer).position(len);
            dataBuffer.compact();
            return len;
        }
    }

    public void clearBuffer() {
        synchronized(dataBuffer) {
            ((Buffer) dataBuffer).clear();
        }
    }

    /**
     * Discards the oldest size bytes, as used to drop stale audio; size 0 or less does nothing.
     */
    public void clearBuffer(int size) {
        synchronized(dataBuffer) {
            if (size > 0)
            {
                ((Buffer) dataBuffer).flip();
                ((Buffer) dataBuffer).position(size);
                dataBuffer.compact();
            }
        }
    }
}
