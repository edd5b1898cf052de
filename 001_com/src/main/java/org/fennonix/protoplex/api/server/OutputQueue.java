package org.fennonix.protoplex.api.server;

/**
 * Interface representing a message output queue.
 *
 * @see Connection
 * @see InputQueue
 */
public interface OutputQueue {

    /**
     * Add a message to this queue, if capacity allows.
     *
     * @param message the message to queue
     * @return <code>true</code> if the message was added, <code>false</code> if
     *         there was no queue capacity at the time of the call
     * @throws OutputQueueOverflowException if the queue was already full and the message could not be sent
     */
    public boolean enqueue(Message message)
            throws OutputQueueOverflowException;

    /**
     * Check if the queue has room for a new message.
     *
     * @param message the message to enqueue
     * @return <code>true</code> if a call to <code>enqueue(message)</code> would succeed
     */
    public boolean canEnqueue(Message message);

    /**
     * Get the current maximum capacity of this <code>OutputQueue</code>.
     *
     * @return the maximum allowed queue size
     */
    public int getCapacity();

    /**
     * Set the maximum capacity of this <code>OutputQueue</code>.
     *
     * @param capacity the maximum allowed queue size
     */
    public void setCapacity(int capacity);

    /**
     * Return the current number of queued messages.
     *
     * @return the current number of messages waiting to be transmitted
     */
    public int size();

    /**
     * Is this queue empty?
     *
     * @return <code>true</code> if no messages are currently in the queue
     */
    public boolean isEmpty();

    /**
     * Is this queue full?
     *
     * @return <code>true</code> if no additional messages can be enqueued
     */
    public boolean isFull();

    /**
     * Remove all messages from the queue.
     */
    public void clear();

    /**
     * Disables this <code>OutputQueue</code>.
     */
    public void disable();
}
