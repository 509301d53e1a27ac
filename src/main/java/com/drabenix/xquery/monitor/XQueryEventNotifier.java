package com.drabenix.xquery.monitor;

import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;

/**
 * Class allowing to notify registered listeners when an XQueryEvent occurs.
 * Extends the EventNotifier interface for Xquery usage.
 */
public class XQueryEventNotifier implements EventNotifier {
    
    /**
     * Starts inactive. Only activate() turns it on, and listeners can be added in either state.
     */
    private boolean m_isActive;
    private Object m_synchro;
    private EventListener[] m_listeners;
    private int m_count;
    
    /**
     * The array grows by a small step each time; it starts at length 0.
     */
    private static final int INCREMENT_SIZE = 2;
    
    public XQueryEventNotifier() {
        m_isActive = false;
        m_synchro = new Object();
        m_listeners = new EventListener[0];
        m_count = 0;
    }
    
    public void addEventListener(EventListener listener) {
        assert (listener != null) : "XQueryEventNotifier::addEventListener(): eventListener is null.";
        synchronized (m_synchro) {
            ensureCapacity();
            m_listeners[m_count] = listener;
            m_count ++;
        }
    }
    
    /**
     * Removes the specified listener, shifting down the following <br>
     * listeners of the array.
     *
     * @param  listener to be removed.
     */
    public void removeEventListener(EventListener listener) {
        synchronized (m_synchro) {
            for (int i=0 ; i<m_count ; i++) {
                if (m_listeners[i] == listener) {
                    // Shifts the later entries left to keep the order of registration. The freed
                    // last slot still holds the old reference.
                    System.arraycopy(m_listeners, i+1, m_listeners, i, m_count-i-1);
                    m_count --;
                    return;
                }
            }
            // An unknown listener is silently ignored unless assertions are enabled.
            assert false : "XQueryEventNotifier::removeEventListener(): unknown eventListener.";
            return;
        }
    }
    
    /**
     * Does nothing; listeners stay registered.
     */
    public void removeAllEventListeners() {}
    
    /**
     * This method notify each registered listeners about the event occurrence. <br>
     * This is done by invoking the notifyChangeEvent() method of each listener. <br>
     * The current thread is blocked when the notifyEventListeners() method <br>
     * is called until the notification is over.
     *
     * @param  event Object that represent the occurred event.
     */
    public void notifyEventListeners(Event event) {
        assert m_isActive : "XQueryEventNotifier::notifyEventListeners(): notifier is not active.";
        synchronized (m_synchro) {
            // Listeners are called while the lock is held, so a listener that adds or removes
            // listeners during a callback would block other threads waiting on this lock.
            for (int i=0 ; i<m_count ; i++) m_listeners[i].notifyChangeEvent(this, event);
        }
    }
    
    /**
     * Reports active only when it has been activated and at least one listener is registered.
     */
    public final boolean isActive() { return m_isActive && (m_count != 0); }
    
    /**
     * Method called to activate an event notifier.
     */
    public final void activate() { m_isActive = true; }
    
    /**
     * Method called to deactivate an event notifier.
     */
    public final void deactivate() { m_isActive = false; }
    
    /**
     * Makes sure that the internal array of event listeners <br>
     * is sufficient to add an additional listener. The internal <br>
     * array is automatically incremented when full.
     */
    private void ensureCapacity() {
        // Grows when one slot or fewer is free, to m_count+2. For example, at length 0 with count
        // 0 the array grows to 2.
        if ((m_count+1) >= m_listeners.length) {
            EventListener[] temp = new EventListener[m_count + INCREMENT_SIZE];
            System.arraycopy(m_listeners, 0, temp, 0, m_count);
            m_listeners = temp;
        }
    }

}
