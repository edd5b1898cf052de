/*
 * Checks that a capacity of zero or less resets to 500 without losing queued bytes, and that
 * shrinking below the queued length keeps the first bytes.
 */
package org.fennonix.protoplex.nioimpl.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The input queue's capacity changes.
 */
public class NioInputQueueTest {

    @Test
    public void aCapacityOfZeroOrLessKeepsTheQueuedBytesInTheDefaultSize() {
        NioInputQueue queue = new NioInputQueue(100);
        queue.enqueueBytes("abc".getBytes());
        queue.setCapacity(0);
        assertEquals(500, queue.getCapacity());
        assertEquals(3, queue.getLength());
        queue.setCapacity(2);
        queue.setCapacity(-1);
        assertEquals(500, queue.getCapacity());
        // Shrinking to 2 kept "ab", so byte 1 is 'b', and the later reset to 500 does not restore
        // the lost byte.
        assertEquals(2, queue.getLength());
        assertEquals((byte) 'b', queue.getByte(1));
    }
}
