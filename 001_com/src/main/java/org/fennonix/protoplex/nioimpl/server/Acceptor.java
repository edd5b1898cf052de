package org.fennonix.protoplex.nioimpl.server;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Channel Listener for Servers
 *
 */
class Acceptor implements Runnable {
    /**
     * Acceptor threads started by startThread() share this channel and this handler.
     */
    private Log logger = LogFactory.getLog(getClass());

    private ServerSocketChannel serverSocketChannel ;
    private NewConnectionHandler handler ;
    private volatile boolean running = true ;
    private List threads = new ArrayList();

    /**
     * Constructor
     *
     * @param serverSocketChannel to listen for connections on
     * @param handler to process new connections
     */
    public Acceptor(ServerSocketChannel serverSocketChannel, NewConnectionHandler handler) {
        this.serverSocketChannel = serverSocketChannel;
        this.handler = handler;
    }

    /**
     * Runnable loop accepting socket connections and passing them to the handler
     */
    public void run() {
        while (running) {
            try {
                SocketChannel socketChannel = serverSocketChannel.accept();

                // A non-blocking channel returns null when no connection is pending, and the loop
                // retries at once without waiting.
                if (socketChannel == null) {
                    continue ;
                }

                runHandler(handler, socketChannel);
            } catch (ClosedByInterruptException ce) {
                // This is the normal exit after shutdown() interrupts the thread. The interrupt
                // also closes the shared channel. It must stay ahead of the ClosedChannelException
                // catch because it is a subclass of it.
                logger.debug("ServerSocketChannel closed by interrupt: " + ce) ;
                return ;
            } catch (ClosedChannelException ce) {
                // Other acceptor threads blocked on the same channel end up here once one thread's
                // interrupt has closed it.
                logger.fatal("Exiting, serverSocketChannel is closed: " + ce, ce);
                // can't continue, without a channel
                return;
            } catch (Throwable th) {
                logger.fatal("Exiting, Unexpected Throwable doing accept: " + th, th);
                try {
                    // Closing the shared channel also stops every other acceptor thread using it.
                    serverSocketChannel.close() ;
                } catch (Throwable zz) {}
                return ;
            }
        }
    }

    /**
     * Invoke the handler with a new connection
     * @param handler
     * @param socketChannel
     */
    private void runHandler(NewConnectionHandler handler, SocketChannel socketChannel) {
        try {
            // This runs on the acceptor thread, so a slow handler delays the next accept. Any
            // Throwable closes the socket and the loop keeps accepting.
            handler.handleNewConnection(socketChannel);
        } catch (Throwable th) {
            logger.trace("New connection handler threw Exception: " + th, th);
            try {
                socketChannel.close() ;
            } catch (Throwable zz) {
                logger.trace("Exception closing socket channel in catch block", zz);
            }
        }
    }

    /**
     * Start a thread that accepts connections, return the thread
     * @return the spawned thread
     */
    public synchronized Thread startThread() {
        // Every thread accepts on the same channel. Each is recorded so shutdown() can interrupt
        // and join it.
        Thread thread = new Thread(this) ;
        threads.add(thread) ;
        thread.start() ;
        return thread ;
    }


   /**
    * Blocking method that shutsdown all threads servicing this
    * request handler.
    */
   public synchronized void shutdown() {
       // Cleared before the interrupts so a thread returning from accept() leaves the loop.
       running = false ;

       // tell all the threads to stop
       Iterator it = threads.iterator();
       while (it.hasNext()) {
           Thread thread = (Thread) it.next();
           if (thread != null && thread.isAlive()) {
               // Interrupting a thread blocked in accept() closes the channel and unblocks it.
               thread.interrupt() ;
           }
       }

       // wait for them to stop
       it = threads.iterator();
       while (it.hasNext()) {
           Thread thread = (Thread) it.next();
           try {
               thread.join();
           } catch (InterruptedException interruptedException) {
               // The caller keeps its interrupt, and a thread still running stays in the list.
               Thread.currentThread().interrupt();
               continue;
           }
           it.remove();
       }
       // close the channel
       try {
           // The channel may already be closed by the interrupts. Closing it again has no effect.
           serverSocketChannel.close();
       } catch (IOException e) {
           logger.error("Caught an exception shutting down", e);
       }
  }
}
