package org.fennonix.protoplex.api.server;

/**
 * This interface defines an application-level protocol layer. It is responsible
 * for the details of converting messages transmitted over a connection to appropriate
 * stimuli in the application layer, and possibly sending any response messages.
 */
public interface Protocol extends NamedAttributable, MessageFactory {

    /**
     * Called when a server is starting so this interface can perform
     * any needed initialization.
     */
    public void serverStarting(Server server);

    /**
     * Called when a server is stopping so this interface can perform
     * any needed cleanup.
     */
    public void serverStopping(Server server);

    /**
     * Called when a connection is starting on the server so this protocol
     * can perform any needed initialization.
     */
    public void connectionStarting(Connection con);

    /**
     * Called when a connection is ready to send messages so this
     * protocol can perform any needed set up.
     */
    public void connectionActive(Connection con);

    /**
     * Called when a connection is getting aborted within the server so
     * this protocol can perform any needed last minute actions.
     */
    public void connectionAborting(Connection con, Throwable e);

    /**
     * Called when a connection is stopping.
     */
    public void connectionStopping(Connection con);

    /**
     * Called when a connection is inactive.
     */
    public void connectionInactive(Connection con);

    /**
     * Based on what has been received on the connection, returns
     * a Message if a full message has been found, or null if a full message
     * has not been found.
     *
     * @return a Message if a complete message is found, otherwise null.
     */
    public Message getNextMessage(Connection con);

    /**
     * Processes a message from the given connection. The actual determination
     * of what to do is up to the protocol instance.
     */
    public void processMessage(Connection con, Message msg);
}
