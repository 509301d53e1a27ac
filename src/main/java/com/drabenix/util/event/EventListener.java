package com.drabenix.util.event;

/**
 * A listener that an event notifier informs of its events.
 */
public interface EventListener
{
    /**
     * Receives an event.
     * @param notifier the notifier that sends the event
     * @param event the event
     */
    void notifyChangeEvent(EventNotifier notifier, Event event);
}
