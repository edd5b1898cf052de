package org.fennonix.protoplex.api.server;

import java.net.SocketAddress;

/**
 * Interface to a connection between two <code>Server</code> layers, typically terminating at network sockets.
 *
 * @see Server
 */
public interface Connection extends NamedAttributable {

    /**
     * Retrieve the server that this connection is associated with.
     *
     * @return the server
     */
    public abstract Server getServer();

    /**
     * Retrieve the protocol that this connection is using.
     *
     * @return the protocol
     */
    public abstract Protocol getProtocol();

    /**
     * Is this connection currently attached to a communications socket?
     *
     * @return <code>true</code> if we are currently connected
     */
    public abstract boolean isConnected();

    /**
     * The local address of the connection's communications socket.
     *
     * @return address of this communications socket
     */
    public abstract SocketAddress getLocalAddress();

    /**
     * The remote address of the connection's communications socket.
     *
     * @return address of the other end of this communications socket
     */
    public abstract SocketAddress getRemoteAddress();

    /**
     * Send a message across the connection. The return value indicates if the message was consumed successfully
     * or whether the caller must handle the message in some other way.
     *
     * @param message the message to send
     * @return <code>true</code> if the message was properly handled;
     *         <code>false</code> if the message was not consumed successfully
     * @throws OutputQueueOverflowException if the output queue of this connection is full
     */
    public abstract boolean send(Message message)
            throws OutputQueueOverflowException;

    /**
     * Cause any messages waiting in the output queue to be sent.
     */
    public abstract void drainOutput();

    /**
     * Cause any messages received to be processed.
     */
    public abstract void readInput();

    /**
     * Retrieve the input queue managed by this connection.
     *
     * @return <code>InputQueue</code> for this connection
     */
    public abstract InputQueue getInputQueue();

    /**
     * Retrieve the output queue managed by this connection.
     *
     * @return <code>OutputQueue</code> for this connection
     */
    public abstract OutputQueue getOutputQueue();
}
