// Stand-in for the GT4 container's CommonJ timer manager (JNDI java:comp/env/timer/ContainerTimer),
// over a java.util.concurrent scheduler.
package org.globus.wsrf.impl.timer;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

public class TimerManagerImpl implements TimerManager {

    private static Log log = LogFactory.getLog(TimerManagerImpl.class.getName());

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ContainerTimer");
            t.setDaemon(true);
            return t;
        }
    });

    private volatile boolean suspended;

    class TimerImpl implements Timer, Runnable {
        private final TimerListener listener;
        private final long period;
        private volatile long scheduledTime;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        TimerImpl(TimerListener listener, long delay, long period) {
            this.listener = listener;
            this.period = period;
            this.scheduledTime = System.currentTimeMillis() + delay;
        }

        public void run() {
            if (cancelled || suspended) {
                return;
            }
            try {
                listener.timerExpired(this);
            } catch (Throwable t) {
                log.error("timer listener failed: " + t, t);
            }
            scheduledTime += period;
        }

        public boolean cancel() {
            boolean wasActive = !cancelled;
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
            return wasActive;
        }

        public long getPeriod() {
            return period;
        }

        public long getScheduledExecutionTime() {
            return scheduledTime;
        }

        public TimerListener getTimerListener() {
            return listener;
        }
    }

    private Timer start(TimerListener listener, long delay, long period, boolean fixedRate) {
        TimerImpl timer = new TimerImpl(listener, Math.max(0, delay), period);
        if (period <= 0) {
            timer.future = scheduler.schedule(timer, Math.max(0, delay), TimeUnit.MILLISECONDS);
        } else if (fixedRate) {
            timer.future = scheduler.scheduleAtFixedRate(timer, Math.max(0, delay), period, TimeUnit.MILLISECONDS);
        } else {
            timer.future = scheduler.scheduleWithFixedDelay(timer, Math.max(0, delay), period, TimeUnit.MILLISECONDS);
        }
        return timer;
    }

    public Timer schedule(TimerListener listener, long delay) {
        return start(listener, delay, 0, false);
    }

    public Timer schedule(TimerListener listener, long delay, long period) {
        return start(listener, delay, period, false);
    }

    public Timer schedule(TimerListener listener, Date time) {
        return start(listener, time.getTime() - System.currentTimeMillis(), 0, false);
    }

    public Timer schedule(TimerListener listener, Date time, long period) {
        return start(listener, time.getTime() - System.currentTimeMillis(), period, false);
    }

    public Timer scheduleAtFixedRate(TimerListener listener, long delay, long period) {
        return start(listener, delay, period, true);
    }

    public Timer scheduleAtFixedRate(TimerListener listener, Date time, long period) {
        return start(listener, time.getTime() - System.currentTimeMillis(), period, true);
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void stop() {
        scheduler.shutdownNow();
    }

    public boolean isStopped() {
        return scheduler.isTerminated();
    }

    public boolean isStopping() {
        return scheduler.isShutdown();
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * This always gives the same answer as isSuspended, so it never reports a suspend that is
     * still in progress, unlike CommonJ.
     */
    public boolean isSuspending() {
        return suspended;
    }

    public boolean waitForStop(long timeout) throws InterruptedException {
        return scheduler.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * CommonJ blocks here until running listeners finish or the timeout passes; this stub returns
     * the flag at once and ignores the timeout.
     */
    public boolean waitForSuspend(long timeout) {
        return suspended;
    }
}
