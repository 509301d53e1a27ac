// Stand-in for com.vladium.utils.timing.TimerFactory, the vladium timer factory, which no Maven
// registry serves. It replaces that class for codegen.TimingDebug with a timer over
// System.nanoTime().
package com.vladium.utils.timing;

/**
 * Makes timers.
 */
public final class TimerFactory
{
    /**
     * Disallow construction of utility class.
     */
    private TimerFactory()
    {
    }

    /**
     * Returns a new timer.
     * @return ITimer
     */
    public static ITimer newTimer()
    {
        return new NanoTimer();
    }

    /**
     * A timer over System.nanoTime().
     */
    private static final class NanoTimer implements ITimer
    {
        /**
         * This field contains the time of the last start, in nanoseconds.
         */
        private long m_start;

        /**
         * This field contains the time of the last stop, in nanoseconds.
         */
        private long m_stop;

        public void start()
        {
            m_start = System.nanoTime();
        }

        public void stop()
        {
            m_stop = System.nanoTime();
        }

        public double getDuration()
        {
            return (m_stop - m_start) / 1000000.0;
        }

        public void reset()
        {
            m_start = 0;
            m_stop = 0;
        }
    }
}
