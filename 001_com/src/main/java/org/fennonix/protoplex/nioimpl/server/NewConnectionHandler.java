/*
 * Callback that receives each socket channel the acceptor loop accepts.
 */
package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * New Connection Listener for Servers
 *
 */
public interface NewConnectionHandler {

    /**
     * If this throws, Acceptor closes the channel and keeps accepting.
     */
    void handleNewConnection(SocketChannel socketChannel) throws IOException;


}
