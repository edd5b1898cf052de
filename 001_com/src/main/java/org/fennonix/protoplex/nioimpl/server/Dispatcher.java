package org.fennonix.protoplex.nioimpl.server;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles IO Dispatch.
 *
 * A single Dispatcher can be configured to invoke handlers using different Executors.<br>
 * Default is to invoke handlers synchronously. Call setExecutor() with the Executor instance of choice.
 *
 *
 */
class Dispatcher implements Runnable {
    private Log logger = LogFactory.getLog(getClass());


    private Executor executor ;
    private Selector selector ;
    private volatile boolean running = true ;

    /**
     * Threads that change registrations call selector.wakeup() and then take this lock. dispatch()
     * takes the same lock before each select(), so those changes run while no select() is blocked
     * on the key sets.
     */
    private Object guard = new Object() ;
    private Map runningHandlers ;
    private List readyTimerTasks ;

    // self tuning constants
    private static final int MAX_UNEXPECTED_CANCELLED_KEYS = 50 ;
    /**
     * Milliseconds, compared against System.currentTimeMillis(): 10000 means 10 seconds.
     */
    private static final long RESET_INTERVAL = 10000 ;

    /**
     * Constructor.
     *
     * Create a Dispatcher, using the specified Executor to run handlers.
     *
     * @param executor
     * @throws IOException
     */
    public Dispatcher(final Executor executor) throws IOException {
        // This is the default, used unless a non-null executor is supplied below.
        this.executor = new SynchronousExecutor() ;

        this.runningHandlers = new HashMap() ;
        this.readyTimerTasks = Collections.synchronizedList(new LinkedList()) ;

        if (executor == null) {
            logger.trace("Using default Synchronous Executor");
        } else {
            logger.trace("Using supplied Executor: " + executor.getClass().getName());
            this.executor = executor ;
        }
        selector = Selector.open() ;
    }

    public Dispatcher() throws IOException {
        this(null);
    }

    /**
     * @return the handler Executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Set the Executor to be used to run request handlers
     * from this class
     * @param executor the handler Executor
     */
    public void setExecutor(final Executor executor) {
        // executor must not be null, because the log call dereferences it before the assignment.
        logger.trace("Setting Executor: " + executor.getClass().getName());
        this.executor = executor;
    }

    /**
     * Runnable instance to perform IO dispatch.<br>
     * To run the dispatcher, spawn a Thread to this Runnable.
     */
    public void run() {
        logger.trace("Entered");
        while (running) {
            try {
                dispatch();
                // Timer tasks run on this thread, at most one per pass, after the ready handlers.
                runTimerTasks(readyTimerTasks) ;
            } catch (CancelledKeyException cke) {
                // A few CancelledKeyExceptions are tolerated, but too many in close succession
                // stop the dispatcher.
                if (checkUnexpectedException(MAX_UNEXPECTED_CANCELLED_KEYS, RESET_INTERVAL)) {
                    return;
                }
            } catch (Throwable th) {
                logger.fatal("Dispatching: " + th, th);
                return;
           }
        }
        // Only reached when running became false, so channels are closed only on an orderly
        // shutdown.
        cleanupSelector();
        logger.trace("Leaving");
    }

    /**
     * Select and invoke handlers
     *
     * At the innermost level, IO dispatch involves selecting those channels that are
     * ready for handlers to run. We use a Selector for that.<br>
     * Once that is known, we can select the appropriate handler and run that in an
     * Executor Thread.<br>
     * This method encapsulates this mechanism in a single call.
     */
    void dispatch() throws IOException, InterruptedException {
        logger.trace("Entered, trying for guard object");
        // Empty on purpose. The block only waits until any thread holding guard has finished its
        // register or interestOps change before the next select().
        synchronized (guard) {
        }

        // select all the keys with ready I/O
        logger.trace("Entering select()") ;
        selector.select();
        logger.trace("Back from select()") ;

        // shutdown() wakes select(). Leaving here means no handler starts after shutdown.
        if (!running) {
            logger.trace("running == false, leaving early");
            return ;
        }

        Iterator it = selector.selectedKeys().iterator();
        while (it.hasNext()) {
            SelectionKey selectionKey = (SelectionKey) it.next();
            HandlerAdapter handler = (HandlerAdapter) selectionKey.attachment();
            // The key must be removed from the selected set, or the next select() would report it
            // again.
            it.remove() ;

            // prepare to run
            if (prepareHandler(handler, selectionKey)) {
                logger.trace("Invoking task handler");

                try {
                    // With the default SynchronousExecutor the handler runs here and holds up
                    // select() until it returns.
                    executor.execute(handler) ;
                } catch (Throwable e) {
                    logger.error("Unexpected Throwable caught executing handler", e);
                }
            }
        }
        logger.trace("Leaving");
    }

    // state for counting cancelledKey exceptions
    private long lastException = Long.MAX_VALUE ;
    /**
     * lastException holds the time of the most recent exception. Long.MAX_VALUE means none in the
     * current run.
     */
    private int cancelledKeysSeen = 0 ;

    /**
     * Self tuning for cancelledKey exceptions
     *
     * Counts the CancelledKeyExceptions seen within an interval and reports
     * whether too many of them have occurred.
     *
     * @param maxExceptions
     * @param resetInterval
     * @return true if the dispatcher should abort
     */
    boolean checkUnexpectedException(final int maxExceptions, final long resetInterval) {
        long now = System.currentTimeMillis() ;

        // existing set of exceptions too long ago, start a new set
        if (lastException < now - resetInterval) {
            cancelledKeysSeen = 0 ;
            lastException = Long.MAX_VALUE ;
        } else {
            lastException = now ;
        }
        cancelledKeysSeen++ ;

        logger.error("Unexpected CancelledKeyException from select(), " + cancelledKeysSeen + " times so far this interval");

        if (cancelledKeysSeen > maxExceptions) {
            logger.fatal("Too many CancelledKeyException occurrences, aborting");
            return true;
        }
        return false ;
    }

    /**
     * Prepare to execute in an Executor
     * @param handler async handler for the key
     * @param selectionKey
     * @return true if ready to invoke the handler, false otherwise
     */
    private boolean prepareHandler(final HandlerAdapter handler, final SelectionKey selectionKey) {
        try {
            // prepare to run
            synchronized (runningHandlers) {
                // The current interestOps are recorded before being zeroed, so the adapter can
                // restore them after the handler returns.
                handler.prepareToRun(selectionKey);
                // make sure we don't spawn a new handler for this key
                selectionKey.interestOps(0);
                // While the key is in this map, modifyInterestOps writes to the adapter instead of
                // the key.
                runningHandlers.put(selectionKey, handler);
            }
            return true;
        } catch (CancelledKeyException cke) {
            // deal with a cancelled key exception
            logger.error("Cannot prepare handler, key is no longer valid (handler=" + handler.getClass().getName() + ") key=" + selectionKey);
        } catch (Throwable th) {
            // deal with any other failure
            logger.error("Unexpected Throwable preparing to run handler, closing channel", th);
            // close the channel
            try {
                selectionKey.channel().close();
            } catch (Throwable ignore) {}
        }
        // On CancelledKeyException the channel is left open and the key is not added to
        // runningHandlers.
        return false;
    }

    /**
     * Add an runnable timerTask to the receiver's timer queue
     *
     * Timer task get run by the receiver.<br>
     * Timer task run one at a time, the queue ensuring run order.
     *
     * @param runnableTimerTask
     */
    protected void enqueTimerTask(Runnable runnableTimerTask) {
        // Called from the Timer thread. The synchronized list lets it add while the dispatcher
        // thread removes.
        readyTimerTasks.add(runnableTimerTask) ;
        // this provokes dispatch (in selector.select()) and continues with this also
        // until the list of ready timerTasks is empty.
        this.selector.wakeup() ;
    }

    /**
     * Run a timer task, and then wake up to run another iff another is available.
     *
     * @param timerTasks list of timer tasks ready to be run.
     */
    private void runTimerTasks(List timerTasks) {
        if (timerTasks.size() == 0) {
            return;
        }
        logger.trace("Running timer task");

        // Only one task per pass, so I/O dispatch is interleaved between queued tasks.
        Runnable task = (Runnable) timerTasks.remove(0);
        try {
            task.run();
        } catch (Throwable th) {
            logger.warn("Unexpected Throwable running sync callback", th);
        }
        if (timerTasks.size() != 0) {
            // This makes the next select() return immediately so the next queued task runs without
            // waiting for I/O.
            selector.wakeup();
        }
        logger.trace("Finished timer task");
    }

    /**
     * Shutdown IO Dispatcher.
     */
    void shutdown() {
        logger.trace("Entered");
        running = false;
        // Does not wait. The dispatcher thread wakes, sees running false, and closes channels in
        // cleanupSelector().
        selector.wakeup() ; 
        logger.trace("Leaving");
    }

    /**
     * Close all channels and the selector.
     */
    private void cleanupSelector() {
        // This includes channels whose keys were cancelled but not yet removed by a select(). A
        // failure on one channel does not stop the others.
        Iterator it = selector.keys().iterator() ;
        while(it.hasNext()) {
            SelectionKey key = (SelectionKey) it.next();
            try {
                key.channel().close() ;
            } catch (IOException e) {
                logger.error("closing connection", e);
            }
        }
        try {
            // close the selector
            if (selector.isOpen()) {
                selector.close();
            }
        } catch (IOException e) {
            logger.info("closing selector", e);
        }
    }

    SelectionKey modifyInterestOps(final SelectionKey key, final int newOps) {
        String logMsgPrefix ;
        SelectionKey returnKey = key ;
        // wakeup() comes before the lock so the dispatcher thread leaves select() and waits on
        // guard instead of blocking this change.
        synchronized (guard) {
            this.selector.wakeup() ;
            synchronized (runningHandlers) {
                HandlerAdapter task = (HandlerAdapter) runningHandlers.get(key);
                // When no handler is running, the key is changed directly. When one is running,
                // the adapter's copy is changed and applied to the key when the handler returns.
                if (task == null) {
                    logMsgPrefix = "Setting key ops to: " ;
                    returnKey = key.interestOps(newOps) ;
                } else {
                    logMsgPrefix = "Setting running task ops to: " ;
                    task.setInterestOps(newOps);
                }
            }
        }
        logger.trace(logMsgPrefix + newOps);
        return returnKey;
    }

    SelectionKey modifyInterestOps(final SelectionKey key, final int setOps, final int resetOps) {
        synchronized (guard) {
            this.selector.wakeup() ;
            // The read-modify-write happens under guard, which is re-entrant, so no other change
            // can interleave. For example, current OP_READ (1) with setOps OP_WRITE (4) and
            // resetOps OP_READ (1) gives (1|4)&~1 = 4.
            modifyInterestOps(key, ((currentInterestOps(key) | setOps) & ~resetOps)) ;
        }
        return key ;
    }

    SelectionKey modifyInterestOps(final SelectableChannel channel, final int setOps, final int resetOps) {
        SelectionKey key ;
        synchronized (guard) {
            this.selector.wakeup() ;
            // The channel must be registered with this selector. keyFor() returns null otherwise.
            key = modifyInterestOps(keyFor(channel), setOps, resetOps) ;
        }
        return key ;
    }

    int currentInterestOps(final SelectionKey key) {
        synchronized (guard) {
            this.selector.wakeup() ;
            synchronized (runningHandlers) {
                HandlerAdapter task = (HandlerAdapter) runningHandlers.get(key);
                if (task == null) {
                    return key.interestOps();
                } else {
                    // While a handler runs, the key itself shows 0, so the recorded value is the
                    // one that counts.
                    return task.getInterestOps();
                }
            }
        }
    }

    /**
     * Register a channel with the dispatcher.<br>
     *
     * Registration blocks all calls to the Dispatcher.<br>
     * Registration also changes the interestOps mask for the key and so needs to wake the select.<br>
     *
     * ops 0 is allowed.<br>
     * This should result in a registered but never ready channel.<br>
     * It is your job to reset the ops later with modifyInterestOps call.
     *
     * @param channel to register
     * @param ops what readyOps mask the Handler is interested in
     * @param handler to report readyOps, expected to use Ready Handler
     * @return the key of the registered channel
     * @throws ClosedChannelException
     */
    SelectionKey registerChannel(final SelectableChannel channel, final int ops, final ReadySelectionHandler handler) throws ClosedChannelException {
        logger.trace("registering a channel for " + ops) ;
        SelectionKey key ;
        synchronized (guard) {
            this.selector.wakeup() ;
            // Every key must carry a HandlerAdapter, because dispatch() casts the attachment to
            // that type. Registering a channel again replaces the attachment and interest set on
            // its existing key.
            key = channel.register(selector, ops, new HandlerAdapter(handler));
        }
        logger.trace("registered a channel for " + ops) ;
        return key;
    }

    /**
     * Unregister a channel from the dispatcher.
     *
     * @param channel to unregister
     */
    void unRegisterChannel(final SelectableChannel channel) {
        logger.trace("unregistering channel") ;
        synchronized (guard) {
            this.selector.wakeup() ;
            // The channel must be registered, or keyFor() returns null.
            cancelKey(channel.keyFor(selector));
        }
    }

    /**
     * Convenience method get the selection key of a channel.
     *
     * @param channel to lookup
     * @return the channels SelecionKey key, if it exists
     */
    SelectionKey keyFor(final SelectableChannel channel) {
        logger.trace("getting key for channel");
        SelectionKey key ;
        synchronized (guard) {
            this.selector.wakeup() ;
            key = channel.keyFor(selector);
        }
        return key;
    }

    /**
     * Cancel a selection key.
     * @param key key to cancel
     */
    void cancelKey(final SelectionKey key) {
        logger.trace("cancelling key");
        synchronized (guard) {
            this.selector.wakeup() ;
            // A cancelled key is removed from the selector on the next select(). A handler still
            // running sees isValid() false and skips restoring ops.
            key.cancel();
        }
    }

    /**
     * Close a channel in a well synchronized fashion
     * @param channel
     */
    void closeChannel(final SelectableChannel channel) throws IOException {
        logger.trace("closing channel");
        synchronized (guard) {
            this.selector.wakeup() ;
            // Closing the channel also cancels its key with this selector.
            channel.close();
        }
    }

    /////// Adapter Class ///////

    /**
     * Adapter to link a SelectionKey to its Handler.<br>
     * This is registered with the channel so we can get readyOps and a reference back to the handler from the selection key.<br>
     * In this way the handler can be run by an Executor (perhaps in another Thread).
     */
    private class HandlerAdapter implements Runnable {
        /**
         * The fields are written by the dispatcher thread in prepareToRun and read by the executor
         * thread in run().
         */
        private ReadySelectionHandler handler ;
        private SelectionKey key;
        private int interestOps;
        private int readyOps;

        /**
         * Construct, initalising with a Ready Handler
         * @param handler to delegate to
         */
        HandlerAdapter(final ReadySelectionHandler handler) {
            this.handler = handler ;
        }

        /**
         * Prepare the adapter to run.<br>
         *
         * Recording the selection key allows us to set readyOps on the adapter if tasks are queued/run after prepare is called.<br>
         * Caching the ready iops before the queue/run allows us to set ready ops on the key after the underling run.<br>
         * Caching the interestOps allows us to protect the key for modifications by other threads, recording dispatcher initated changes
         * to interestOps and setting them on the key after the underlying run().<br>
         *
         * Access must be synchronized on guard or adapter before calls are made.
         *
         * @param selectionKey the associated selection key
         */
        void prepareToRun(final SelectionKey selectionKey) {
            logger.trace("Entered prepare");
            // get readyOps
            this.key = selectionKey ;
            this.interestOps = key.interestOps();
            this.readyOps = key.readyOps();
            logger.trace("Leaving");
        }

        /**
         * Update recorded interest ops.<br>
         *
         * Access must be synchronized on guard or adapter before calls.
         *
         * @param ops
         */
        void setInterestOps(int ops) {
            this.interestOps = ops ;
            logger.trace("set interestOps: " + ops);
        }

        /**
         * Return the recorded interestOps.<br>
         *
         * Access must be synchronized on guard or adapter before calls.
         *
         * @return the recorded interestOps
         */
        public int getInterestOps() {
            logger.trace("returning interestOps: " + interestOps);
            return interestOps ;
        }

        /**
         * Delegate to the handler stored by the constructor.<br>
         *
         * After the handler returns or throws, the recorded interestOps are set on the key
         * and the adapter is no longer counted as running.
         *
         */
        public void run() {
            logger.trace("Entered");
            try {
                logger.trace("invoking ready handler");
                try {
                    // Called without guard. Ops changes the handler makes through modifyInterestOps
                    // land in this adapter's interestOps.
                    handler.handleReadySelection(key, readyOps);
                } finally {
                    // Also when the handler throws, so the key is dispatched again.
                    logger.trace("back from ready handler, trying for guard");
                    String logMsg = null ;
                    // Restoring ops and removing from runningHandlers happen together under guard. A
                    // concurrent modifyInterestOps then either updates the adapter before the restore
                    // or the key after the removal.
                    synchronized (guard) {
                        selector.wakeup() ;
                        // The key may have been cancelled or its channel closed while the handler ran.
                        // Setting ops on an invalid key throws.
                        if (key.isValid()) {
                            logMsg = "setting key interest ops to " + interestOps;
                            key.interestOps(interestOps);
                        }
                        synchronized (runningHandlers) {
                            runningHandlers.remove(key);
                        }
                    }

                    if (logMsg != null) {
                        logger.trace(logMsg);
                    }
                }
                logger.trace("Leaving normally");
            } catch (OutOfMemoryError oom) {
                logger.fatal("Out Of Memory, shutting down", oom);
                // Out of memory stops the whole dispatcher, not just this handler.
                Dispatcher.this.shutdown();
            } catch (Throwable th) {
                logger.error("Unexpected Exception running handler: " + th, th);
            }
        }
    }

    /**
     * Private Executor implementation that runs Runnable tasks synchronously.
     */
    private class SynchronousExecutor implements Executor {
        /**
         * Runs the command on the calling thread, which is the dispatcher thread inside
         * dispatch().
         */
        public void execute(final Runnable command) throws InterruptedException {
            command.run();
        }
    }
}
