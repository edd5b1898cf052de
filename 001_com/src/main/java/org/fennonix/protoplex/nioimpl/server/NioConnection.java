/*
 * Binds one accepted socket channel to a protocol, a byte input queue and a byte output queue, and
 * reacts to selector readiness for that channel. The dispatcher calls handleReadySelection, which
 * first drains pending output, then reads input and passes the connection to the server's
 * drainQueuedMessages. send appends to the output queue and turns on write interest, and
 * drainOutput turns it off again once the queue is empty. Shutdown has two phases: shutdown stops
 * reading and further sends, and the channel is closed either at once or by the drainOutput call
 * that empties the queue.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.InputQueue;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.OutputQueue;
import org.fennonix.protoplex.api.server.OutputQueueOverflowException;
import org.fennonix.protoplex.api.server.Protocol;
import org.fennonix.protoplex.api.server.Server;
import org.fennonix.protoplex.generic.NamedAttributedObject;

public class NioConnection implements Connection, ReadySelectionHandler {
    /**
     * Byte capacities: 500 for the input buffer and 5000 for the output queue, which also caps any
     * single message that send can queue.
     */
    private static final int INPUT_QUEUE_SIZE = 500;
    private static final int OUTPUT_QUEUE_SIZE = 5000;

    private Log logger = LogFactory.getLog(getClass());
    private Server server;
    private Dispatcher dispatcher;
    private Protocol protocol;
    private ByteChannel channel;
    private SocketAddress localAddress;
    private SocketAddress remoteAddress;
    /**
     * Set once by shutdown and read by readInput, drainOutput and isConnected. It is volatile so
     * that a value set on one thread is seen by the selector thread.
     */
    private volatile boolean shuttingDown = false;
    private NioInputQueue inputQueue = new NioInputQueue(INPUT_QUEUE_SIZE);
    private NioOutputQueue outputQueue;
    /**
     * Holds the name and attributes; every NamedAttributable method below delegates to it.
     */
    private final NamedAttributedObject namedAttributedObject = new NamedAttributedObject(null);

    public NioConnection(SocketChannel channel, NioServer server, Protocol protocol, NioBufferPool bufferPool) {
        this.outputQueue = new NioOutputQueue(bufferPool, OUTPUT_QUEUE_SIZE);
        this.server = server;
        this.dispatcher = server.getDispatcher();
        this.protocol = protocol;
        this.channel = channel;
        // Both addresses are read once here, so the address getters return these captured values
        // and do not query the socket again.
        this.localAddress = channel.socket().getLocalSocketAddress();
        this.remoteAddress = channel.socket().getRemoteSocketAddress();
    }

    /* Interface NamedAttributable */
    public Object getAttribute(String attributeName) {
        return namedAttributedObject.getAttribute(attributeName);
    }

    public void setAttribute(String attributeName, Object attribute) {
        namedAttributedObject.setAttribute(attributeName, attribute);
    }

    public void removeAttribute(String attributeName) {
        namedAttributedObject.removeAttribute(attributeName);
    }

    public String[] getAttributeNames() {
        return namedAttributedObject.getAttributeNames();
    }

    public String getName() {
        return namedAttributedObject.getName();
    }

    public void setName(String name) {
        namedAttributedObject.setName(name);
    }

    /* Interface Connection */
    public Server getServer() {
        return server;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public InputQueue getInputQueue() {
        return inputQueue;
    }

    public OutputQueue getOutputQueue() {
        return outputQueue;
    }


    public SocketAddress getLocalAddress() {
        return localAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * The overflow and gather settings live in the output queue; these methods only forward to it.
     */
    public boolean isOverflowExceptionEnabled() {
        return outputQueue.isOverflowExceptionEnabled();
    }

    public void setOverflowExceptionEnabled(boolean overflowExceptionEnabled) {
        outputQueue.setOverflowExceptionEnabled(overflowExceptionEnabled);
    }

    public boolean isGatherWriteEnabled() {
        return outputQueue.isGatherWriteEnabled();
    }

    public void setGatherWriteEnabled(boolean gatherWriteEnabled) {
        outputQueue.setGatherWriteEnabled(gatherWriteEnabled);
    }

    public int getMaxGatherWrite() {
        return outputQueue.getMaxGatherWrite();
    }

    public void setMaxGatherWrite(int maxGatherWrite) {
        outputQueue.setMaxGatherWrite(maxGatherWrite);
    }

    /* Interface ReadySelectionHandler */
    public void handleReadySelection(SelectionKey key, int readyOps) {
        logger.trace("Entered");
        // Output is drained before input is read. drainOutput can close the channel or abort the
        // connection, which can leave the key invalid, so validity is checked before the key is
        // used again.
        if ((readyOps & SelectionKey.OP_WRITE) != 0) {
            logger.debug("writable, draining output");
            drainOutput();
        }
        if (!key.isValid()) {
            logger.debug("Leaving, key no longer valid after drainOutput()");
            return;
        }
        if ((readyOps & SelectionKey.OP_READ) != 0) {
            logger.debug("readable, reading input");
            readInput();
            ((NioServer)server).drainQueuedMessages(this);
        }
        if (!key.isValid()) {
            logger.debug("Key no longer valid after readInput()");
            return;
        }
        logger.trace("Leaving, key still valid");
    }

    /* NioConnection methods */
    public boolean isConnected() {
        // After shutdown this is false even while queued output is still being written.
        return (!shuttingDown & channel.isOpen());
    }

    public boolean send(Message message) throws OutputQueueOverflowException {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending to '" + toString() + "', message: " + message.getText());
        }
        boolean wasQueued;
        // Enqueueing and enabling write interest share the output queue lock with drainOutput's
        // emptiness check. A message added just after a write therefore cannot be left queued with
        // OP_WRITE switched off. Write interest is enabled even when enqueue returns false, but
        // not when it throws.
        synchronized (outputQueue) {
            wasQueued = outputQueue.enqueue(message);
            enableWriteSelection();
        }
        return wasQueued;
    }

    public void readInput() {
        if (shuttingDown) {
            logger.error("Attempt to read on shutting-down connection: " + toString());
            return;
        }
        int rc = 0;
        try {
            synchronized (inputQueue) {
                // The queue's readBytes takes the same reentrant lock. If the buffer is full, the
                // read returns 0 and nothing is taken from the socket.
                rc = inputQueue.readBytes(channel);
            }
            // A result of -1 means the peer closed its side, so the server is asked to disconnect.
            // An IOException instead aborts the connection.
            if (rc == -1) {
                logger.debug("EOS on input, " + toString());
                server.disconnect(this);
            } else if (logger.isDebugEnabled()) {
                logger.debug("read " + rc + " bytes");
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("read: " + toString() + ", " + e, e);
            }
            server.abortConnection(this, e);
        }
    }

    public void drainOutput() {
        try {
            // rc counts only the bytes written in this call, which the queue's chunk and gather
            // limits keep bounded.
            long rc = outputQueue.writeBytes(channel);
            if (logger.isDebugEnabled()) {
                logger.debug("wrote " + rc + " bytes");
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("write, " + toString() + ", " + e, e);
            }
            // After a write failure the emptiness check below is skipped, so write interest and
            // closing are left to the server's abort.
            server.abortConnection(this, e);
            return;
        }

        // Write interest is dropped only once every queued byte has gone out. If shutdown already
        // ran and left data behind, this is where the channel finally gets closed.
        synchronized (outputQueue) {
            if (outputQueue.isEmpty()) {
              disableWriteSelection();
              if (shuttingDown && channel.isOpen()) {
                  shutdownChannel();
              }
            }
        }
    }

    protected void shutdown() {
        if (shuttingDown) {
            logger.error("Attempt to shutdown connection already shutting down");
            return;
        }
        logger.debug("shutting down connection " + toString());
        // Read interest is dropped first so that no more input arrives. Disabling the output queue
        // makes later send calls fail canEnqueue. If bytes are still pending, closing waits until
        // drainOutput empties the queue.
        disableReadSelection();
        shuttingDown = true;
        synchronized (outputQueue) {
            outputQueue.disable();
            if (outputQueue.isEmpty()) {
                shutdownChannel();
            }
        }
    }

    private void shutdownChannel() {
        if (!channel.isOpen()) {
            logger.error("Attempt to shutdown channel that's already closed");
            return;
        }
        logger.debug("shutting down channel for connection " + toString());
        try {
            // The channel is closed through the dispatcher, and any IOException from closing is
            // ignored.
            dispatcher.closeChannel((SelectableChannel)channel);
        } catch (IOException e) { }
    }

    private void modifyInterestOps(int setOps, int resetOps) {
        // The first argument holds the bits to turn on and the second the bits to turn off, as the
        // three callers below use it.
        dispatcher.modifyInterestOps((SelectableChannel)channel, setOps, resetOps);
    }

    private void enableWriteSelection() {
        logger.debug("enabling write selection for " + toString());
        modifyInterestOps(SelectionKey.OP_WRITE, 0);
    }

    private void disableWriteSelection() {
        logger.debug("disabling write selection for " + toString());
        modifyInterestOps(0, SelectionKey.OP_WRITE);
    }

    private void disableReadSelection() {
        logger.debug("disabling read selection for " + toString());
        modifyInterestOps(0, SelectionKey.OP_READ);
    }

    public String toString() {
        // Prefers the assigned name, then the peer address of a socket channel, then the channel's
        // own toString.
        if (getName() != null) {
            return getName();
        } else if (channel instanceof SocketChannel) {
            SocketChannel sc = (SocketChannel)channel;
            return sc.socket().getRemoteSocketAddress().toString();
        }
        return channel.toString();
    }

}
