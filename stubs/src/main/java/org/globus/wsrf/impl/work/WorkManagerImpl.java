// Stand-in for the GT4 container's CommonJ work manager (JNDI java:comp/env/wm/ContainerWorkManager),
// over a java.util.concurrent thread pool.
package org.globus.wsrf.impl.work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

public class WorkManagerImpl implements WorkManager {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    class WorkItemImpl implements WorkItem, WorkEvent, Runnable {
        private final Work work;
        private final WorkListener listener;
        private volatile int status = WORK_ACCEPTED;
        private WorkException exception;

        WorkItemImpl(Work work, WorkListener listener) {
            this.work = work;
            this.listener = listener;
        }

        public void run() {
            setStatus(WORK_STARTED);
            try {
                work.run();
            } catch (RuntimeException e) {
                exception = new WorkException(e);
            }
            setStatus(WORK_COMPLETED);
        }

        private void setStatus(int status) {
            synchronized (this) {
                this.status = status;
                notifyAll();
            }
            if (listener != null) {
                if (status == WORK_ACCEPTED) listener.workAccepted(this);
                if (status == WORK_STARTED) listener.workStarted(this);
                if (status == WORK_COMPLETED) listener.workCompleted(this);
            }
        }

        synchronized boolean waitForCompletion(long deadline) throws InterruptedException {
            while (status != WORK_COMPLETED) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        public Work getResult() {
            return status == WORK_COMPLETED ? work : null;
        }

        public int getStatus() {
            return status;
        }

        public int getType() {
            return status;
        }

        public WorkItem getWorkItem() {
            return this;
        }

        public WorkException getException() {
            return exception;
        }

        public int compareTo(Object o) {
            return Integer.compare(hashCode(), o.hashCode());
        }
    }

    public WorkItem schedule(Work work) {
        return schedule(work, null);
    }

    public WorkItem schedule(Work work, WorkListener listener) {
        WorkItemImpl item = new WorkItemImpl(work, listener);
        item.setStatus(WorkEvent.WORK_ACCEPTED);
        executor.execute(item);
        return item;
    }

    private static long deadline(long timeout) {
        return timeout == INDEFINITE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
    }

    public boolean waitForAll(Collection workItems, long timeout) throws InterruptedException {
        long deadline = deadline(timeout);
        for (Object item : new ArrayList<Object>(workItems)) {
            if (item instanceof WorkItemImpl && !((WorkItemImpl) item).waitForCompletion(deadline)) {
                return false;
            }
        }
        return true;
    }

    public Collection waitForAny(Collection workItems, long timeout) throws InterruptedException {
        long deadline = deadline(timeout);
        Collection<WorkItem> done = new ArrayList<WorkItem>();
        do {
            for (Object item : new ArrayList<Object>(workItems)) {
                if (((WorkItem) item).getStatus() == WorkEvent.WORK_COMPLETED) {
                    done.add((WorkItem) item);
                }
            }
        } while (done.isEmpty() && System.currentTimeMillis() < deadline && sleep());
        return done;
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }
}
