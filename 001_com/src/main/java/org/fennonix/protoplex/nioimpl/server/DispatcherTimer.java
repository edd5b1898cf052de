package org.fennonix.protoplex.nioimpl.server;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer for IO Dispatchers.
 *
 */
public class DispatcherTimer  {

    // default to a daemon timer
    private Timer timer = new Timer(true);

    // abstracts away lower level management function
    private Dispatcher dispatcher;

    /**
     * Instantiate a new receiver, using the supplied Dispatcher for updates.
     *
     * @param dispatcher dispatcher to update after timer expiry
     */
    public DispatcherTimer(final Dispatcher dispatcher) {
        // Tasks never run on the Timer thread. On expiry they are queued to the dispatcher and run
        // on its thread between select() calls.
        this(dispatcher, true);
    }

    /**
     * Instantiate a new receiver, using the supplied Dispatcher for updates.
     *
     * @param dispatcher to update after timer expiry
     * @param isDaemon timer   assign
     */
    public DispatcherTimer(final Dispatcher dispatcher, final boolean isDaemon) {
        // With isDaemon false, the timer thread keeps the JVM alive until the timer is cancelled.
        timer = new Timer(isDaemon);
        this.dispatcher = dispatcher;
    }

    /**
     * Schedule to start a task once after a delay
     * @param runnableTask task to run
     * @param delay
     * @return the timer task that must eventually run
     */
    public TimerTask schedule(Runnable runnableTask, long delay) {
        // The returned task is the wrapper. Cancelling it stops further enqueues, but a task
        // already queued in the dispatcher still runs.
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask) ;
        timer.schedule(timerTask, delay);
        return timerTask ;
    }

    /**
     * Schedule to start a task once at specified time
     * @param runnableTask task to run
     * @param time
     * @return the timer task that must eventually run
     */
    public TimerTask schedule(Runnable runnableTask, Date time) {
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask);
        timer.schedule(timerTask, time);
        return timerTask;
    }

    /**
     * Schedule to start a task repeatedly after a delay
     * @param runnableTask task to run
     * @param delay
     * @param period
     * @return the timer task that must eventually run
     */
    public TimerTask schedule(Runnable runnableTask, long delay, long period) {
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask);
        // The period governs when the task is enqueued, not when it runs. A busy dispatcher delays
        // the actual run.
        timer.schedule(timerTask, delay, period);
        return timerTask;
    }

    /**
     * Schedule to start a task repeatedly from the specified time
     * @param runnableTask task to run
     * @param firstTime
     * @param period
     * @return the timer task that must eventually run
     */
    public TimerTask schedule(Runnable runnableTask, Date firstTime, long period) {
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask);
        timer.schedule(timerTask, firstTime, period);
        return timerTask;
    }

    public TimerTask scheduleAtFixedRate(Runnable runnableTask, long delay, long period) {
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask);
        // At a fixed rate, missed periods are enqueued in quick succession. The dispatcher may
        // then hold several copies of the task.
        timer.scheduleAtFixedRate(timerTask, delay, period);
        return timerTask;
    }

    public TimerTask scheduleAtFixedRate(Runnable runnableTask, Date firstTime, long period) {
        TimerTask timerTask = new TimerTaskWrapper(this, runnableTask);
        timer.scheduleAtFixedRate(timerTask, firstTime, period);
        return timerTask;
    }

    /**
     * Adapter class to ensure task is run in the dispatcher thread.   On expiry the
     * wrapped task is handed to the underlying dispatcher's timer queue.
     */
    private static class TimerTaskWrapper extends TimerTask {

        private Runnable timerTask;
        private final DispatcherTimer dispatcherTimer;

        protected TimerTaskWrapper(final DispatcherTimer dispatcherTimer, final Runnable timerTask) {
            this.dispatcherTimer = dispatcherTimer;
            this.timerTask = timerTask;
        }

        public void run() {
            // Runs on the Timer thread and only enqueues, so a slow task never delays other
            // timers.
            dispatcherTimer.dispatcher.enqueTimerTask(timerTask);
        }
    }

}
