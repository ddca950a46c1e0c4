package com.zalderix.multylamp.util;

import java.util.NoSuchElementException;

/**
 * Unbounded first-in first-out queue of bytes, shared by the thread that receives and the thread
 * that parses.
 */
public class ByteQueue {

    private byte[] data = new byte[256];
    private int head;
    private int count;

    public synchronized boolean offer(byte b) {
        if (count == data.length) {
            byte[] bigger = new byte[data.length * 2];
            for (int i = 0; i < count; i++) {
                bigger[i] = data[(head + i) % data.length];
            }
            data = bigger;
            head = 0;
        }
        data[(head + count) % data.length] = b;
        count++;
        return true;
    }

    /**
     * Takes the oldest byte; throws NoSuchElementException when the queue is empty.
     */
    public synchronized byte poll() {
        if (count == 0) {
            throw new NoSuchElementException("ByteQueue is empty");
        }
        byte b = data[head];
        head = (head + 1) % data.length;
        count--;
        return b;
    }

    public synchronized int size() {
        return count;
    }

    /**
     * Takes every queued byte, oldest first.
     */
    public synchronized byte[] pollAll() {
        byte[] all = new byte[count];
        for (int i = 0; i < all.length; i++) {
            all[i] = data[(head + i) % data.length];
        }
        head = 0;
        count = 0;
        return all;
    }
}
