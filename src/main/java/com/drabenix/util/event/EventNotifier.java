package com.drabenix.util.event;

/**
 * A source of events that informs its registered listeners.
 */
public interface EventNotifier
{
    /**
     * Registers a listener.
     * @param listener the listener
     */
    void addEventListener(EventListener listener);

    /**
     * Removes a registered listener.
     * @param listener the listener
     */
    void removeEventListener(EventListener listener);

    /**
     * Removes all registered listeners.
     */
    void removeAllEventListeners();

    /**
     * Sends an event to every registered listener.
     * @param event the event
     */
    void notifyEventListeners(Event event);
}
