/*
 * A fixed-size byte buffer that collects bytes read from a channel and lets a protocol inspect and
 * remove them from the front. The buffer stays in fill mode, so position is the count of buffered
 * bytes. Reads append after that position, lookups index from zero, and the consume methods flip,
 * take from the front and compact back. Every method except the constructor is synchronized on the
 * queue object.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fennonix.protoplex.api.server.InputQueue;

public class NioInputQueue implements InputQueue {
    private static final int DEFAULT_QUEUE_SIZE = 500;

    private Log logger = LogFactory.getLog(getClass());
    private ByteBuffer queue;

    public NioInputQueue(int capacity) {
        queue = ByteBuffer.allocate(capacity <= 0 ? DEFAULT_QUEUE_SIZE : capacity);
    }

    synchronized int readBytes(ByteChannel channel) throws IOException {
        // Appends as much as fits in the free space. The result is 0 when the buffer is full and
        // -1 at end of stream.
        return channel.read(queue);
    }

    public synchronized int enqueueBytes(byte[] bytes) {
        // ByteBuffer.put throws BufferOverflowException if the array does not fit, and then
        // nothing is added.
        queue.put(bytes);
        return bytes.length;
    }

    public synchronized void enqueueByte(byte b) {
        queue.put(b);
    }

    public synchronized void clear() {
        queue.clear();
    }

    public synchronized int getCapacity() {
        return queue.capacity();
    }

    public synchronized void setCapacity(int newCapacity) {
        // As in the constructor, zero or less means 500 bytes.
        newCapacity = newCapacity <= 0 ? DEFAULT_QUEUE_SIZE : newCapacity;
        if (queue.capacity() == newCapacity) {
            return;
        }
        ByteBuffer newQueue = ByteBuffer.allocate(newCapacity);
        synchronized (queue) {
            if (queue.limit() > newCapacity) {
                logger.warn("New buffer size is smaller than current content, " + (queue.limit() - newCapacity) + " bytes dropped");
                queue.limit(Math.min(newCapacity, queue.limit()));
            }
            // flip exposes the buffered bytes so that put copies them to the front of the new
            // buffer, whose position then equals the copied length.
            queue.flip();
            newQueue.put(queue);
            queue = newQueue;
        }
    }

    public synchronized boolean isFull() {
        return !queue.hasRemaining();
    }

    public synchronized boolean isEmpty() {
        // Both emptiness and length read position, which is the number of bytes buffered.
        return queue.position() == 0;
    }

    public synchronized int getLength() {
        return queue.position();
    }

    public synchronized byte getByte(int index) {
        // This is an absolute get that does not move position; indexes 0 to getLength()-1 address
        // buffered data.
        return queue.get(index);
    }

    public synchronized int indexOfByte(byte b) {
        int qlength = queue.position();
        // loop across bytes and return index when found
        for (int i = 0; i < qlength; i++) {
            if (queue.get(i) == b) {
                return i;  // the index where we found the byte
            }
        }
        return -1;
    }

    public synchronized byte consumeByte() {
        // Example with three bytes buffered: flip exposes them, get takes the first, and compact
        // shifts the other two to the front, leaving position at 2.
        queue.flip();
        byte b = queue.get();
        queue.compact();
        return b;
    }

    public synchronized void consumeBytes(byte[] bytes, int offset, int length) {
        // Copies length bytes from the front into bytes starting at offset, then compact shifts
        // the rest to the front.
        queue.flip();
        queue.get(bytes, offset, length);
        queue.compact();
    }

}
