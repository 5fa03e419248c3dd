// Stands in for the GT4 Java WS Core class org.globus.wsrf.utils.PerformanceLog.
package org.globus.wsrf.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times operations and logs their durations, at debug level, to the log of
 * the given name. Each thread times its own operation.
 */
public class PerformanceLog {

    private Log logger;

    private ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    public PerformanceLog(String logName) {
        this.logger = LogFactory.getLog(logName);
    }

    /**
     * Starts timing an operation of the current thread.
     */
    public void start() {
        if (logger.isDebugEnabled()) {
            startTime.set(Long.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Logs the time since the last <code>start()</code> of this thread.
     */
    public void stop(String operation) {
        if (logger.isDebugEnabled()) {
            Long start = startTime.get();
            if (start == null) {
                logger.debug(operation + ": not started");
                return;
            }
            startTime.remove();
            logger.debug(operation + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
        }
    }
}
