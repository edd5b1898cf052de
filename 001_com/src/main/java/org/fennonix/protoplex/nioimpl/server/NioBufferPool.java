package org.fennonix.protoplex.nioimpl.server;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Class to provide ByteBuffer for network read/write.<br>
 * Uses DirectBuffers if possible.
 *
 */
public class NioBufferPool {

    private long maxDirectSpace ;

    /**
     * This is the total size of direct buffers ever allocated. Returning a buffer does not reduce
     * it, and only clear() resets it.
     */
    private long currDirectAlloced = 0 ;

    private LinkedList directBuffers ;

    /**
     * Create a NioBufferPool with a maximum DirectBuffer allocated space
     * @param maxDirectSpace
     */
    public NioBufferPool(long maxDirectSpace) {
        this.directBuffers = new LinkedList() ;
        this.maxDirectSpace = maxDirectSpace;
    }
    public NioBufferPool() {
        // With a limit of 0, no direct buffer of nonzero size is allocated, so requests fall
        // through to heap buffers.
        this(0);
    }

    /**
     * Return a ByteBuffer of at least the specified size
     * @param size minimum capacity of the buffer
     * @return ByteBuffer
     */
    public ByteBuffer getByteBuffer(final int size) {
        ByteBuffer byteBuffer ;
        // A pooled buffer may be larger than asked. A request for 100 bytes can get a 4096-byte
        // buffer, cleared.
        byteBuffer = findBuffer(directBuffers, size) ;
        if (byteBuffer != null) {
            return byteBuffer ;
        }
        synchronized(directBuffers) {
            // For example, with a limit of 8192, 6000 already allocated and a request for 4096,
            // the total 10096 exceeds the limit, so a heap buffer is returned.
            if ((currDirectAlloced + size) <= maxDirectSpace) {
                currDirectAlloced += size ;
                byteBuffer = ByteBuffer.allocateDirect(size) ;
                return byteBuffer;
            }
        }
        // Heap buffers are never pooled, and returnBuffer() drops them.
        return ByteBuffer.allocate(size);
    }

    /**
     * Find a direct buffer of at least the specified size
     * @param direct
     * @param size
     * @return the buffer found, or null
     */
    private ByteBuffer findBuffer(final LinkedList direct, int size) {
        ByteBuffer byteBuffer ;
        synchronized(directBuffers) {
            Iterator it = direct.iterator();
            while (it.hasNext()) {
                byteBuffer = (ByteBuffer) it.next();
                if (byteBuffer.capacity() >= size) {
                    it.remove();
                    byteBuffer.clear();
                    return byteBuffer;
                }
            }
        }
        return null;
    }
    /**
     * Return a ByteBuffer to the pool
     * @param byteBuffer
     */
    public void returnBuffer(final ByteBuffer byteBuffer) {
        if (byteBuffer.isDirect()) {
            synchronized(directBuffers) {
                // The most recently returned buffer is reused first. A buffer must be returned
                // only once, or it could be handed to two callers.
                directBuffers.addFirst(byteBuffer) ;
            }
        } else {
            return ;
        }
    }

    /**
     * Clear the pool of all of its direct buffers.
     */
    public void clear() {
        synchronized(directBuffers) {
            // Buffers still lent out stop being counted, so new direct allocations can exceed the
            // limit while those are in use.
            directBuffers.clear();
            currDirectAlloced = 0 ;
        }
    }

}
