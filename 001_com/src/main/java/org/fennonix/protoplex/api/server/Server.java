package org.fennonix.protoplex.api.server;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Server layer that listens on addresses, holds the live connections and passes their traffic to a
 * single Protocol. startup returns the processing thread, also available from getThread.
 * Connections come from listen for incoming peers or openConnection for outgoing ones. disconnect
 * closes one connection, and abortConnection closes one with a cause. shutdown closes all
 * connections and stops every listener. send reaches every connection, while Connection.send
 * targets one.
 */
public interface Server extends NamedAttributable {
    /**
     * Start up the server, passing in whether to take on the
     * methodology of a daemon.
     */
    public Thread startup(boolean daemonize) throws ClassNotFoundException;

    /**
     * Listen on the specified address/port for new connections.
     *
     * @param address        the SocketAddress to listen on
     * @param flushTimeout   the flush timeout for this listener's connections
     * @param sendBufferSize the send buffer size for this listener's connections
     */
    public void listen(SocketAddress address, int flushTimeout,
                       int sendBufferSize)
            throws IOException;

    /**
     * Stop listening on the specified address.
     *
     * @param address the SocketAddress to stop listening on
     */
    public void unListen(SocketAddress address)
            throws IOException;

    /**
     * Shutdown the server, closing down connections and
     * stopping all listeners.
     *
     * @throws InterruptedException the thread was interrupted
     */
    public void shutdown()
            throws InterruptedException;

    /**
     * Returns the process thread for this server.
     *
     * @return the process thread
     */
    public Thread getThread();

    /**
     * Returns true if this server is running.
     *
     * @return true if running, otherwise false
     */
    public boolean isRunning();

    /**
     * Returns the protocol the server is currently using for
     * action.
     *
     * @return the server's protocol
     */
    public Protocol getProtocol();

    /**
     * Sets the protocol for this server.
     *
     * @param protocol the new protocol to use.
     */
    public void setProtocol(Protocol protocol);

    /**
     * Create and attempt to open a client connection to the specified address.
     *
     * @param address SocketAddress of remote peer to which communication will be attempted.
     * @return the Connection object.
     * @throws IOException if connection could not be created
     */
    public Connection openConnection(SocketAddress address)
            throws IOException;

    /**
     * Returns an array consisting of all active connections that
     * have yet to be disconnected.
     *
     * @return an array of connections
     */
    public Connection[] getConnections();

    /**
     * Closes the specified connection.
     *
     * @param cid The connection that should be closed
     */
    public void disconnect(Connection cid);

    /**
     * Aborts the specified connection because of the given cause.
     *
     * @param cid   the connection to abort
     * @param cause the reason for aborting
     */
    public void abortConnection(Connection cid, Throwable cause);

    /**
     * Send a message to all connections managed by this server.
     *
     * @param message the message to send
     */
    public void send(Message message);

}
