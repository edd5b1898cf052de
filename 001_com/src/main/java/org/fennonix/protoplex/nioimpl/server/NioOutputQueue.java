/*
 * Buffers outgoing message bytes for one channel in pooled ByteBuffers and writes them out as the
 * channel allows. enqueue copies each message into the tail buffer and takes a buffer from the
 * pool only when the list is empty. writeBytes flips buffers to write them, then compacts partly
 * written ones and returns drained ones to the pool. Buffers on the list stay in fill mode, so
 * position is their count of pending bytes, which size sums. Gathering writes, the gather batch
 * limit and a per-call byte cap come from system properties read in the constructor.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.OutputQueue;
import org.fennonix.protoplex.api.server.OutputQueueOverflowException;

public class NioOutputQueue implements OutputQueue {
    /**
     * Defaults are at most 31 buffers per gathering write and a 1024-byte cap on bytes per
     * non-gathering writeBytes call. The properties below can override both.
     */
    private static final int DEFAULT_MAX_GATHER_WRITE = 31;
    private static final int DEFAULT_MAX_WRITE_CHUNK = 1024;

    private static final String GATHER_ENABLE_PROPERTY = "protoplex.outq.gather.enable";

    private static final String GATHER_MAX_WRITE_PROPERTY = "protoplex.outq.gather.max";

    private static final String MAX_WRITE_CHUNK_PROPERTY = "protoplex.outq.write.chunk";

    private Log logger = LogFactory.getLog(getClass());
    private int capacity;
    private boolean overflowExceptionEnabled;
    /**
     * A raw list of ByteBuffers in fill mode. enqueue adds one only when the list is empty, so new
     * messages are appended into the last buffer.
     */
    private LinkedList messageQueue = new LinkedList();
    private NioBufferPool bufferPool;
    /**
     * Set by disable. Once it is true, canEnqueue refuses every message, and nothing here resets
     * it.
     */
    private boolean disabled = false;
    private boolean gatherWriteEnabled = true;
    private int maxGatherWrite = DEFAULT_MAX_GATHER_WRITE;
    private int maxWriteChunk = DEFAULT_MAX_WRITE_CHUNK;

    public NioOutputQueue(NioBufferPool bufferPool, int queueSize, boolean enableOverflowExceptions) {
        capacity = queueSize;
        overflowExceptionEnabled = enableOverflowExceptions;
        configProperties();
        this.bufferPool = bufferPool;
    }

    public NioOutputQueue(NioBufferPool bufferPool, int queueSize) {
        this(bufferPool, queueSize, true);
    }

    public boolean isOverflowExceptionEnabled() {
        return overflowExceptionEnabled;
    }

    public void setOverflowExceptionEnabled(boolean overflowExceptionEnabled) {
        this.overflowExceptionEnabled = overflowExceptionEnabled;
    }

    public boolean isGatherWriteEnabled() {
        return gatherWriteEnabled;
    }

    public void setGatherWriteEnabled(boolean gatherWriteEnabled) {
        this.gatherWriteEnabled = gatherWriteEnabled;
    }

    public int getMaxGatherWrite() {
        return maxGatherWrite;
    }

    public void setMaxGatherWrite(int maxGatherWrite) {
        this.maxGatherWrite = maxGatherWrite;
    }

    public int getMaxWriteChunk() {
        return maxWriteChunk;
    }

    public void setMaxWriteChunk(int maxWriteChunk) {
        this.maxWriteChunk = maxWriteChunk;
    }

    private void configProperties() {
        String prop;
        Properties properties = System.getProperties();

        prop = properties.getProperty("os.name");
        // Any os.name containing Windows turns gathering off by default, but the gather enable
        // property checked next can turn it back on.
        if (prop != null && prop.indexOf("Windows") != -1) {
                // Disable by default on Windows, buggy implementations!!
            logger.trace("Disabling output queue gathering writes, buggy on Windows");
            gatherWriteEnabled = false;
        }

        prop = properties.getProperty(GATHER_ENABLE_PROPERTY);
        if (prop != null) {
            try {
                gatherWriteEnabled = Boolean.valueOf(prop).booleanValue();
                logger.trace("Output queue gathering writes " + (gatherWriteEnabled ? "enabled" : "disabled"));
            } catch (Exception e) {
                logger.error("Invalid gather enable flag: " + prop, e);
            }
        }

        prop = properties.getProperty(GATHER_MAX_WRITE_PROPERTY);
        if (prop != null) {
            try {
                // A malformed number is logged and the previous value stays.
                maxGatherWrite = Integer.parseInt(prop);
                logger.trace("OutputQueue max gather write set to " + maxGatherWrite);
            } catch (NumberFormatException e) {
                logger.error("Invalid gather max write value: " + prop, e);
            }
        }

        prop = properties.getProperty(MAX_WRITE_CHUNK_PROPERTY);
        if (prop != null) {
            try {
                maxWriteChunk = Integer.parseInt(prop);
                logger.trace("OutputQueue max write chunk set to " + maxWriteChunk);
            } catch (NumberFormatException e) {
                logger.error("Invalid max write chunk value: " + prop, e);
            }
        }
    }


    public synchronized long writeBytes(WritableByteChannel channel) throws IOException {
        long bytesWritten = 0;

        // Channels that cannot gather, or any channel when gathering is turned off, take the
        // one-buffer-at-a-time path.
        if (!gatherWriteEnabled || !(channel instanceof GatheringByteChannel)) {
            
            // write to channel one message at a time
            while (messageQueue.size() > 0) {
                ByteBuffer byteBuffer = (ByteBuffer) messageQueue.getFirst();
                // flip exposes the pending bytes. After the write, compact returns a partly
                // written buffer to fill mode with the unsent bytes at the front.
                byteBuffer.flip();
                int rc = channel.write(byteBuffer);
                if (byteBuffer.hasRemaining()) {
                    byteBuffer.compact();
                } else {
                    messageQueue.removeFirst();
                    bufferPool.returnBuffer(byteBuffer);
                }
                // A zero-byte write means the channel accepts no more for now, so writing stops
                // until the next writable event.
                if (rc == 0) {
                    return bytesWritten;
                }
                bytesWritten += rc;
                // A cap of zero or less disables the limit. Because the cap is checked only after
                // each write, it can be exceeded. Example with the 1024 default: writes of 600 and
                // then 600 bytes total 1200, which is at least 1024, so the call returns 1200.
                if (maxWriteChunk > 0 && bytesWritten >= maxWriteChunk) {
                    return bytesWritten;
                }
            }

        } else {

            // create list for gathering
            GatheringByteChannel gbChannel = (GatheringByteChannel) channel;
            // create the gathering ByteBuffer array from the queue
            ByteBuffer[] gatherBuffers = createGatherList(messageQueue);
            // With more buffers than maxGatherWrite, for example 40 and 31, all 40 are flipped but
            // only the first 31 are offered to the channel. trimQueue then compacts the unwritten
            // ones back unchanged.
            int gatherListSize = Math.min(gatherBuffers.length, maxGatherWrite);
            // write the ByteBuffer array to the channel
            bytesWritten = gbChannel.write(gatherBuffers, 0, gatherListSize);
            // free the fully-written ByteBuffers from the queue
            trimQueue(messageQueue);
                // If nothing was written, just return (bytesWritten will be 0
                // from above)
        }
        return bytesWritten;
    }

    private ByteBuffer[] createGatherList(LinkedList msgList) {
        ByteBuffer[] gatherList;
        gatherList = new ByteBuffer[msgList.size()];
        int i = 0;
        for (Iterator it = msgList.iterator(); it.hasNext();) {
            ByteBuffer byteBuffer = (ByteBuffer) it.next();
            gatherList[i] = byteBuffer;
            byteBuffer.flip();
            i++;
        }
        return gatherList;
    }

    private void trimQueue(List msgList) {
        // Partly written or unwritten buffers are compacted back to fill mode. Fully written ones
        // are removed through the iterator and handed back to the pool.
        for (Iterator it = msgList.iterator(); it.hasNext();) {
            ByteBuffer byteBuffer = (ByteBuffer) it.next();
            if (byteBuffer.hasRemaining()) {
                byteBuffer.compact();
            } else {
                it.remove();
                bufferPool.returnBuffer(byteBuffer);
            }
        }
    }

    public synchronized boolean enqueue(Message message) throws OutputQueueOverflowException {
        // If the message does not fit and exceptions are enabled, an OutputQueueOverflowException
        // reports the capacity, the pending size and the message length. Otherwise false is
        // returned and nothing is queued.
        if (!canEnqueue(message)) {
            if (overflowExceptionEnabled) {
                throw new OutputQueueOverflowException(
                        "capacity=" + getCapacity()
                                  + ", size="
                                  + size()
                                  + ", msg size="
                                  + message.getLength());
            }
            return false;
        }
        ByteBuffer queueTail = null;
        if (messageQueue.size() == 0) {
            // The first buffer is requested from the pool at the current capacity. Later messages
            // go into this same buffer for as long as canEnqueue allows.
            queueTail = bufferPool.getByteBuffer(getCapacity());
            messageQueue.addLast(queueTail);
        } else {
            queueTail = ((ByteBuffer) messageQueue.getLast());
        }
        if (message instanceof NioMessage) {
            // put consumes a duplicate from getByteBuffer, so the message's own view is unchanged.
            queueTail.put(((NioMessage) message).getByteBuffer());
        } else {
            queueTail.put(message.getBytes());
        }
        return true;
    }

    public synchronized boolean canEnqueue(Message message) {
        if (disabled) {
            return false;
        }
        if (messageQueue.size() == 0) {
            // Example with capacity 5000: on an empty queue a 5000-byte message fits, but a
            // 300-byte message does not fit a tail buffer with only 200 bytes remaining.
            return message.getLength() <= getCapacity();
        }
        ByteBuffer queueTail = (ByteBuffer) messageQueue.getLast();
        return message.getLength() <= queueTail.remaining();
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(int capacity) {
        // Raising the capacity above the tail buffer's size copies its pending bytes into a larger
        // pooled buffer and returns the old one. Lowering it keeps the current tail buffer, so the
        // new value first limits the buffer taken when the queue is next empty.
        this.capacity = capacity;
        if (messageQueue.size() == 0) {
            return;
        }
        ByteBuffer queueTail = (ByteBuffer) messageQueue.getLast();
        if (queueTail.capacity() >= capacity) {
            return;
        }
        ByteBuffer newBuffer = bufferPool.getByteBuffer(capacity);
        // flip followed by put moves the pending bytes to the front of the new buffer, which stays
        // in fill mode.
        queueTail.flip();
        newBuffer.put(queueTail);
        messageQueue.removeLast();
        messageQueue.addLast(newBuffer);
        bufferPool.returnBuffer(queueTail);
    }

    public synchronized boolean isEmpty() {
        return messageQueue.size() == 0;
    }

    public synchronized boolean isFull() {
        // Full means the pending bytes have reached the configured capacity.
        return size() >= getCapacity();
    }

    public synchronized void disable() {
        disabled = true;
    }

    public synchronized void clear() {
        messageQueue.clear();
    }

    public synchronized int size() {
        if (messageQueue.size() == 0) {
            return 0;
        }
        int count = 0;
        for (Iterator it = messageQueue.iterator(); it.hasNext();) {
            ByteBuffer buffer = (ByteBuffer) it.next();
            // The position of a fill-mode buffer is its count of unsent bytes.
            count += buffer.position();
        }
        return count;
    }
}
