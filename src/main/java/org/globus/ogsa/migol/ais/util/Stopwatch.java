/*
 * Measures wall-clock time in milliseconds, and each method returns this so that calls can be
 * chained. A startTime of -1 means not started, and the elapsed time is then 0.
 */
package org.globus.ogsa.migol.ais.util;

public class Stopwatch {
    private long startTime = -1;
    private long stopTime = -1;
    private boolean running = false;

    public Stopwatch start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;
        return this;
    }

    public Stopwatch stop() {
        this.stopTime = System.currentTimeMillis();
        this.running = false;
        return this;
    }

    public long getElapsedTime() {
        long elapsed = 0;

        // While running, time is measured up to now, and after stop it is measured up to stopTime.
        // For example, a start at 1000 and a stop at 3500 give 2500.
        if (this.startTime == -1)
            return elapsed;
        if (running)
            elapsed = ((System.currentTimeMillis() - this.startTime));
        else
            elapsed = ((this.stopTime - this.startTime));
        return elapsed;
    }

    public double getElapsedTimeInSeconds() {
        double elapsed = 0.0;

        if (this.startTime == -1)
            return elapsed;
        // Uses the same rule as getElapsedTime, divided by 1000, so 2500 ms gives 2.5.
        if (running)
            elapsed = ((System.currentTimeMillis() - (double) this.startTime) / 1000.0);
        else
            elapsed = (((double) this.stopTime - (double) this.startTime) / 1000.0);
        return elapsed;
    }

    public Stopwatch reset() {
        this.startTime = -1;
        this.stopTime = -1;
        this.running = false;
        return this;
    }
}
