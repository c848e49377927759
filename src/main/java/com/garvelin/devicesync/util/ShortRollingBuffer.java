package com.garvelin.devicesync.util;

public class ShortRollingBuffer {

    private final short[] buffer;
    private final int capacity;
    private int head;
    private int tail;

    /**
     * maximumSize must be positive, because wrapIndex divides by capacity - 1. A zero makes add
     * and get throw ArithmeticException.
     */
    public ShortRollingBuffer(int maximumSize) {
        // the capacity is declared as the size + 1; index wrapping discounts the extra item again
        capacity = maximumSize + 1;
        buffer = new short[maximumSize];
        clear();
    }

    /**
     * The current number of items in this buffer
     */
    private synchronized int size() {
        return tail - head + ((tail < head) ? capacity - 1 : 0);
    }

    private int wrapIndex(int idx) {
        // wrap around the real storage size, which is one less than the declared capacity
        return idx % (capacity - 1);
    }

    public synchronized void add(short[] samples) {

        for (int x = 0; x < samples.length; x++) {
            // tail advances before writing. Once it catches head, head advances one slot and the
            // earlier sample there is overwritten.
            tail = wrapIndex(tail + 1);
            buffer[tail] = samples[x];

            if (tail == head) {
                head = wrapIndex(++head);
            }
        }
    }

    public synchronized void clear() {
        head = tail = 0;
    }

    public synchronized short[] get() {
        final int size = size();
        short[] result = new short[size];
        int idx = head + 1;
        for (int i = 0; i < size; i++, idx++) {
            result[i] = buffer[wrapIndex(idx)];
        }
        return result;
    }

    /**
     * offset counts from the slot after head and is not checked against size. Any non-negative
     * value wraps to a valid index.
     */
    public synchronized short get(int offset) {
        final int commonIdx = head + offset + 1;
        int idx = wrapIndex(commonIdx);
        return buffer[idx];
    }

    public int capacity() {
        // the total number of items we can fit in this buffer
        return capacity - 1;
    }

}
