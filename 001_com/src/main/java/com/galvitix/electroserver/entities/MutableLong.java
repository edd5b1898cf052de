package com.galvitix.electroserver.entities;

/**
 * A long that one thread can change in place while another reads it.
 */
public class MutableLong {
    /**
     * Volatile, so a read on another thread sees the last value set without a lock; a read
     * followed by a set is not one atomic step.
     */
    private volatile long value;

    public MutableLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
