package org.fennonix.protoplex.api.server;

/**
 * Interface representing a message input queue that buffers up data waiting for
 * the user to process it (eventually resulting in message objects being delivered).
 *
 * @see Connection
 * @see OutputQueue
 */
public interface InputQueue {

    /**
     * Get the current maximum capacity of this <code>InputQueue</code>.
     *
     * @return the maximum allowed queue size
     */
    public int getCapacity();

    /**
     * Set the maximum capacity of this <code>InputQueue</code>.
     *
     * @param capacity the maximum allowed queue size
     */
    public void setCapacity(int capacity);

    /**
     * Is this queue empty?
     *
     * @return <code>true</code> if no bytes are currently in this queue
     */
    public boolean isEmpty();

    /**
     * Is this queue full?
     *
     * @return <code>true</code> if no additional bytes can be enqueued
     */
    public boolean isFull();

    /**
     * Remove all bytes in the queue.
     */
    public void clear();

    /**
     * Return the current length of the bytes in the queue.
     *
     * @return the current length of queued bytes
     */
    public int getLength();

    /**
     * Return the byte at a specifed (logical) location.
     *
     * @param index Logical index to the byte to return (from 0 to <code>length-1</code>)
     */
    public byte getByte(int index);

    /**
     * Scan the queue starting from the first queued byte (index=0)
     * for the first occurrence of the specified byte value.
     *
     * @param value Byte value to search for
     * @return the logical index of the first occurrence of the specified byte value,
     *         or -1 if the queue does not contain that value
     */
    public int indexOfByte(byte value);

    /**
     * Dequeue and return the first byte value in this queue.
     *
     * @return dequeued byte value
     */
    public byte consumeByte();

    /**
     * Copy the specified number of bytes from the front of the
     * queue into the specified byte array, starting at the
     * specified offset.
     *
     * @param buffer Array into which to copy the dequeued bytes
     * @param offset Offset within buffer for the first copied byte
     * @param length Number of bytes to copy
     */
    public void consumeBytes(byte[] buffer, int offset, int length);

}
