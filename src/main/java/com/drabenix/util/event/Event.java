package com.drabenix.util.event;

/**
 * An event sent by an event notifier to its listeners.
 */
public interface Event
{
    /**
     * Returns the code that tells which kind of event this is.
     * @return int
     */
    int getEventCode();
}
