package org.fennonix.protoplex.nioimpl.server;

import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.generic.AbstractGenericProtocol;
import org.fennonix.protoplex.generic.GenericMessage;

/**
 * Dummy Class to implement the specified generic
 * methods.
 *
 */
public class DummyProtocol extends AbstractGenericProtocol {

    /**
     * Constructor.
     *
     * Construct the Dummy protocol for the
     * specified name.
     *
     * @param name the protocol name
     */
    public DummyProtocol(String name) {
        // The name is passed unchanged to AbstractGenericProtocol.
        super(name);
    }

    /**
     * Getting the next inbound message from the client.
     *
     * @param connection the connection
     * @return always null
     */
    public Message getNextMessage(Connection connection) {
        // Returns null for every connection, so callers must treat null as no message available.
        return null;
    }

    /**
     * Process the specified message from the client; does nothing.
     *
     * @param connection the connection
     * @param message the message
     */
    public void processMessage(Connection connection, Message message) {
    }

    /**
     * Create a new message with the specified string.
     *
     * @param message the message content
     * @return Message new Message Object
     */
    public Message newMessage(String message) {
        // Only the message factories do real work. They wrap the given content in a
        // GenericMessage.
        return new GenericMessage(message);
    }

    /**
     * Create a new message with the specified raw bytes.
     *
     * @param message the message bytes
     * @return Message new Message Object
     */
    public Message newMessage(byte[] message) {
        return new GenericMessage(message);
    }
}
