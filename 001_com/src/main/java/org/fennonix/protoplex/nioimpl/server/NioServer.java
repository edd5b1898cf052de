/*
 * Runs a socket server. startup starts the Acceptor threads and a Dispatcher thread. Each accepted
 * or opened socket becomes an NioConnection that is registered with the Dispatcher and tracked in
 * a map until disconnect or abort removes it. The Protocol gets life-cycle callbacks around each
 * step and, through drainQueuedMessages, every framed message. listen works before or after
 * startup: acceptors added earlier start with the server. shutdown stops the acceptors,
 * disconnects the connections, then stops the dispatcher and waits for its thread.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fennonix.protoplex.api.server.Connection;
import org.fennonix.protoplex.api.server.Message;
import org.fennonix.protoplex.api.server.Protocol;
import org.fennonix.protoplex.api.server.ProtocolFactory;
import org.fennonix.protoplex.api.server.Server;
import org.fennonix.protoplex.generic.NamedAttributedObject;

/**
 * A Server on java.nio: Acceptors take new sockets, one Dispatcher thread selects and hands ready
 * connections to the Executor, and the Protocol frames and handles their messages.
 */
public class NioServer extends NamedAttributedObject implements Server, NewConnectionHandler {
    private Log logger = LogFactory.getLog(getClass());

    private Protocol protocol;
    private Dispatcher dispatcher;
    private DispatcherTimer dispatcherTimer;
    private NioBufferPool bufferPool = new NioBufferPool();
    private Map acceptors = new HashMap();
    /**
     * Maps each live connection to its channel; removing the entry is what lets disconnect and
     * abort act only once per connection.
     */
    private Map connections = new HashMap();
    private Thread thread;
    /**
     * Volatile because isRunning and shutdown read it from threads other than the one that set it.
     */
    private volatile boolean running = false;
    /**
     * Guarded by this; the first shutdown call sets it, so later calls return at once.
     */
    private boolean shutDown = false;

    public NioServer(String name, Protocol protocol, Executor executor) throws IOException {
        super(name);
        this.protocol = protocol;
        dispatcher = new Dispatcher(executor);
        dispatcherTimer = new DispatcherTimer(dispatcher);
    }

    /**
     * One thread, or fewer, runs every handler on the dispatcher thread; more use a pool.
     */
    public NioServer(String name, Protocol protocol, int threads) throws IOException {
        this(name, protocol, threads > 1 ? new PooledExecutor(threads) : null);
    }

    public void setBufferPool(NioBufferPool bufferPool) {
        this.bufferPool = bufferPool;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    public TimerTask scheduleSynchronousCallback(Runnable runnable, long delay) {
        return dispatcherTimer.schedule(runnable, delay);
    }

    /**
     * Hands every complete message that has arrived on the connection to its protocol.
     */
    void drainQueuedMessages(NioConnection connection) {
        Protocol p = connection.getProtocol();
        Message message;
        // Stops when the protocol has no complete message left (null), or when handling a message
        // disconnected the connection.
        while (connection.isConnected() && (message = p.getNextMessage(connection)) != null) {
            p.processMessage(connection, message);
        }
    }

    public synchronized Thread startup(boolean daemonize) throws ClassNotFoundException {
        // A server built without a protocol gets one from ProtocolFactory here, which can throw
        // ClassNotFoundException.
        if (protocol == null) {
            protocol = ProtocolFactory.newInstance().newProtocolInstance();
        }
        running = true;
        protocol.serverStarting(this);
        // Starts only the acceptors that listen added before startup; later ones start inside
        // listen, because running is now true.
        for (Iterator it = acceptors.values().iterator(); it.hasNext();) {
            ((Acceptor) it.next()).startThread();
        }
        thread = new Thread(dispatcher, getName());
        thread.start();
        return thread;
    }

    public synchronized void listen(SocketAddress address, int flushTimeout, int sendBufferSize) throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
            // Address reuse lets the address be bound again soon after an earlier socket on it has
            // closed.
            channel.socket().setReuseAddress(true);
            channel.socket().bind(address);
        } catch (IOException e) {
            // Closes the unbound channel, so a failed bind leaves no open socket behind.
            channel.close();
            throw e;
        }
        Acceptor acceptor = new Acceptor(channel, this);
        acceptors.put(address, acceptor);
        if (running) {
            acceptor.startThread();
        }
    }

    public void unListen(SocketAddress address) throws IOException {
        Acceptor acceptor;
        synchronized (this) {
            // Only the map removal happens under the lock; the acceptor is shut down outside it.
            acceptor = (Acceptor) acceptors.remove(address);
        }
        if (acceptor != null) {
            acceptor.shutdown();
        }
    }

    public void handleNewConnection(SocketChannel socketChannel) throws IOException {
        startConnection(socketChannel);
    }

    public Connection openConnection(SocketAddress address) throws IOException {
        return startConnection(SocketChannel.open(address));
    }

    private NioConnection startConnection(SocketChannel socketChannel) throws IOException {
        socketChannel.configureBlocking(false);
        NioConnection connection = new NioConnection(socketChannel, this, protocol, bufferPool);
        synchronized (connections) {
            connections.put(connection, socketChannel);
        }
        protocol.connectionStarting(connection);
        // Registered with no interest ops, so no reads are dispatched while connectionActive runs
        // and the protocol can send or disconnect first.
        dispatcher.registerChannel(socketChannel, 0, connection);
        protocol.connectionActive(connection);
        // If connectionActive disconnected or aborted the connection, read interest is never
        // turned on.
        if (connection.isConnected()) {
            dispatcher.modifyInterestOps(socketChannel, SelectionKey.OP_READ, 0);
        }
        return connection;
    }

    public void shutdown() throws InterruptedException {
        synchronized (this) {
            if (shutDown) {
                return;
            }
            shutDown = true;
        }
        // serverStopping is called only if startup ran, so a server that was never started skips
        // it.
        if (running) {
            protocol.serverStopping(this);
        }
        running = false;
        // Iterates a copy of the acceptors, so the map itself is not walked while they shut down.
        for (Iterator it = new ArrayList(acceptors.values()).iterator(); it.hasNext();) {
            ((Acceptor) it.next()).shutdown();
        }
        // Disconnects a snapshot of the connections; each disconnect removes its own entry from
        // the map.
        Connection[] remaining = getConnections();
        for (int i = 0; i < remaining.length; i++) {
            disconnect(remaining[i]);
        }
        dispatcher.shutdown();
        // Joining from the dispatcher thread itself would wait forever, so that case returns
        // without joining.
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isRunning() {
        return running;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Connection[] getConnections() {
        synchronized (connections) {
            return (Connection[]) connections.keySet().toArray(new Connection[0]);
        }
    }

    /**
     * Stops the connection after its queued output has gone; a second call does nothing.
     */
    public void disconnect(Connection connection) {
        synchronized (connections) {
            // A null removal means an earlier disconnect or abort has already handled this
            // connection.
            if (connections.remove(connection) == null) {
                return;
            }
        }
        protocol.connectionStopping(connection);
        ((NioConnection) connection).shutdown();
        protocol.connectionInactive(connection);
    }

    /**
     * Drops the connection's output and closes its channel at once.
     */
    public void abortConnection(Connection connection, Throwable cause) {
        SocketChannel socketChannel;
        synchronized (connections) {
            socketChannel = (SocketChannel) connections.remove(connection);
        }
        if (socketChannel == null) {
            return;
        }
        protocol.connectionAborting(connection, cause);
        // Clearing the queued output first means nothing pending is written before the channel
        // closes.
        connection.getOutputQueue().clear();
        try {
            dispatcher.closeChannel(socketChannel);
        } catch (IOException e) {
            logger.debug("closing aborted connection", e);
        }
        protocol.connectionInactive(connection);
    }

    public void send(Message message) {
        // Sends to a snapshot of the connections; connections added during the loop are not
        // reached.
        Connection[] all = getConnections();
        for (int i = 0; i < all.length; i++) {
            all[i].send(message);
        }
    }
}
