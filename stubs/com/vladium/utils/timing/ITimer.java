// Stand-in for com.vladium.utils.timing.ITimer, the vladium timer interface, which no Maven
// registry serves. It replaces that interface for codegen.TimingDebug; TimerFactory makes the
// real timer over System.nanoTime().
package com.vladium.utils.timing;

/**
 * A stopwatch: start, stop, then read the time between them.
 */
public interface ITimer
{
    /**
     * Starts timing.
     */
    void start();

    /**
     * Stops timing.
     */
    void stop();

    /**
     * Returns the time between the last start and stop.
     * @return double the time in milliseconds
     */
    double getDuration();

    /**
     * Clears the recorded times.
     */
    void reset();
}
