// Stand-in for the GT4 container's CommonJ work manager (JNDI java:comp/env/wm/ContainerWorkManager),
// over a fixed pool of 20 threads: work items queue, as in GT4.
package org.globus.wsrf.impl.work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

public class WorkManagerImpl implements WorkManager {

    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    class WorkItemImpl implements WorkItem, Runnable {
        private final Work work;
        private volatile int status = WorkEvent.WORK_ACCEPTED;

        WorkItemImpl(Work work) {
            this.work = work;
        }

        public void run() {
            status = WorkEvent.WORK_STARTED;
            try {
                work.run();
            } finally {
                synchronized (this) {
                    status = WorkEvent.WORK_COMPLETED;
                    notifyAll();
                }
            }
        }

        synchronized boolean waitForCompletion(long deadline) throws InterruptedException {
            while (status != WorkEvent.WORK_COMPLETED) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        public Work getResult() {
            return status == WorkEvent.WORK_COMPLETED ? work : null;
        }

        public int getStatus() {
            return status;
        }

        public int compareTo(Object o) {
            return Integer.compare(hashCode(), o.hashCode());
        }
    }

    public WorkItem schedule(Work work) {
        WorkItemImpl item = new WorkItemImpl(work);
        // Every work runs on this fixed pool, and the work's isDaemon() is never checked, so
        // long-running daemon work holds one of the 20 threads for as long as it runs, where
        // CommonJ lets a work manager give such work a thread of its own.
        executor.execute(item);
        return item;
    }

    /** the stand-in takes no work listeners */
    public WorkItem schedule(Work work, WorkListener listener) {
        throw new UnsupportedOperationException("work listeners");
    }

    public boolean waitForAll(Collection workItems, long timeout) throws InterruptedException {
        long deadline = timeout == INDEFINITE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        for (Object item : new ArrayList<Object>(workItems)) {
            if (item instanceof WorkItemImpl && !((WorkItemImpl) item).waitForCompletion(deadline)) {
                return false;
            }
        }
        return true;
    }

    /** the stand-in waits for all items only */
    public Collection waitForAny(Collection workItems, long timeout) {
        throw new UnsupportedOperationException("waitForAny");
    }
}
