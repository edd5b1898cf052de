package org.fennonix.protoplex.generic;

import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.InputQueue;
import org.fennonix.protoplex.api.server.Protocol;
import org.fennonix.protoplex.api.server.Server;

/**
 * A protocol whose life-cycle callbacks do nothing; subclasses frame and handle the messages.
 */
public abstract class AbstractGenericProtocol extends NamedAttributedObject implements Protocol {

    protected AbstractGenericProtocol(String name) {
        super(name);
    }

    public void serverStarting(Server server) {
    }

    public void serverStopping(Server server) {
    }

    public void connectionStarting(Connection con) {
    }

    public void connectionActive(Connection con) {
    }

    public void connectionAborting(Connection con, Throwable e) {
    }

    public void connectionStopping(Connection con) {
    }

    public void connectionInactive(Connection con) {
    }

    /**
     * Returns the bytes before the delimiter and consumes them with the delimiter, or null while
     * no delimiter has arrived.
     */
    protected byte[] getDelimitedBytes(InputQueue queue, byte delimiter) {
        // Holding the queue's lock keeps the found index valid until it is consumed, as long as
        // other users of the queue also lock it.
        synchronized (queue) {
            int index = queue.indexOfByte(delimiter);
            if (index < 0) {
                return null;
            }
            // A delimiter at index 0 gives an empty array, not null.
            byte[] bytes = new byte[index];
            queue.consumeBytes(bytes, 0, index);
            // Drops the delimiter itself, so the next call starts at the following message.
            queue.consumeByte();
            return bytes;
        }
    }
}
