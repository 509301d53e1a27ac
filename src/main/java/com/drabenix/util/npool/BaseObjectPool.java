package com.drabenix.util.npool;

import com.drabenix.error.PoolException;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.util.event.EventObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A pool of reusable objects. Subclasses say how an object is created, validated before reuse,
 * reset when it comes back and expired when the pool drops it. The pool creates its minimum
 * number of objects when the first one is checked out, never manages more than its maximum, and
 * keeps returned objects for reuse until it is closed. The methods are synchronized. Registered
 * listeners are told of the pool's events by code: 1 the pool is filled, 2 an object expires,
 * 3 an idle object is validated, 4 an object is checked in, 5 one is checked out, 6 the pool is
 * closed.
 */
public abstract class BaseObjectPool implements EventNotifier
{
    /**
     * This field contains the registered event listeners.
     */
    private final List m_listeners = new ArrayList();

    /**
     * This field contains the idle objects, ready for checkout.
     */
    private final LinkedList m_idle = new LinkedList();

    /**
     * This field contains the objects checked out, by identity.
     */
    private final Map m_checkedOut = new IdentityHashMap();

    /**
     * This field contains the number of objects created when the pool is first used.
     */
    private int m_minimumCapacity;

    /**
     * This field contains the largest number of objects, idle and checked out, the pool manages.
     */
    private int m_maximumCapacity = Integer.MAX_VALUE;

    /**
     * This field is true once the minimum number of objects has been created.
     */
    private boolean m_isFilled;

    /**
     * This field is true once the pool is closed.
     */
    private boolean m_isClosed;

    /**
     * Creates a new object for the pool.
     * @return Object the object
     */
    protected abstract Object createContent();

    /**
     * Tells whether an idle object can still be handed out; one that cannot is expired.
     * @param content the object
     * @return boolean
     */
    protected abstract boolean validateContent(Object content);

    /**
     * Resets an object that comes back to the pool.
     * @param content the object
     */
    protected abstract void resetContent(Object content);

    /**
     * Disposes of an object that the pool drops.
     * @param content the object
     */
    protected abstract void expireContent(Object content);

    /**
     * Sets the number of objects created when the pool is first used.
     * @param minimumCapacity the number of objects
     */
    public synchronized void setMinimumCapacity(int minimumCapacity)
    {
        // Takes effect only before the first checkout, when the pool is filled.
        m_minimumCapacity = minimumCapacity;
    }

    /**
     * Sets the largest number of objects the pool manages.
     * @param maximumCapacity the number of objects
     */
    public synchronized void setMaximumCapacity(int maximumCapacity)
    {
        // Not checked against the minimum; the fill below uses the smaller of the two.
        m_maximumCapacity = maximumCapacity;
    }

    /**
     * Returns the number of objects checked out and not yet checked in.
     * @return int
     */
    public synchronized int getCheckedOutCount()
    {
        return m_checkedOut.size();
    }

    /**
     * Hands out an idle object, or a new one if none is idle.
     * @return Object the object
     * @exception PoolException if the pool is closed, or if it already manages its maximum
     *   number of objects and all are checked out
     */
    public synchronized Object checkout() throws PoolException
    {
        if (m_isClosed) {
            throw new PoolException("The object pool is closed.");
        }
        if (!m_isFilled) {
            // Set before creating, so if createContent throws, the fill is not tried again.
            m_isFilled = true;
            // The fill never goes over the maximum; with minimum 5 and maximum 3, three objects
            // are created.
            int count = Math.min(m_minimumCapacity, m_maximumCapacity);
            while (m_idle.size() < count) {
                m_idle.add(createContent());
            }
            fireEvent(1, "memory pool created");
        }
        Object content = null;
        // Each idle object is validated before it is handed out; one that fails is expired and the
        // next is tried.
        while (content == null && !m_idle.isEmpty()) {
            // Taken from the front, where checkin puts objects back, so the most recently returned
            // object is reused first.
            content = m_idle.removeFirst();
            fireEvent(3, "validating buffer");
            if (!validateContent(content)) {
                fireEvent(2, "expiring buffer");
                expireContent(content);
                content = null;
            }
        }
        if (content == null) {
            // The idle list is empty here, so the checked out count is every object the pool
            // manages.
            if (m_checkedOut.size() >= m_maximumCapacity) {
                throw new PoolException("The object pool is exhausted: " + m_maximumCapacity + " objects are checked out.");
            }
            content = createContent();
        }
        // Kept by identity, so objects whose equals methods match stay distinct and checkin finds
        // exactly this one.
        m_checkedOut.put(content, content);
        fireEvent(5, "buffer checked out");
        return content;
    }

    /**
     * Takes back a checked out object: it is reset and kept for reuse, or expired if the pool is
     * closed. An object this pool did not hand out is left alone.
     * @param content the object
     * @exception PoolException if the object cannot be taken back
     */
    public synchronized void checkin(Object content) throws PoolException
    {
        // Null for an object not checked out, including a second checkin of the same object, which
        // is then ignored.
        if (m_checkedOut.remove(content) == null) {
            return;
        }
        fireEvent(4, "buffer checked in");
        // An object is reset even when the pool is closed and it is expired right after.
        resetContent(content);
        if (m_isClosed) {
            fireEvent(2, "expiring buffer");
            expireContent(content);
        } else {
            m_idle.addFirst(content);
        }
    }

    /**
     * Closes the pool: the idle objects are expired, and objects checked in later are expired.
     * @exception PoolException if the pool cannot be closed
     */
    public synchronized void close() throws PoolException
    {
        // Set first, so any checkin from now on expires its object. Objects checked out now are
        // not expired here.
        m_isClosed = true;
        while (!m_idle.isEmpty()) {
            fireEvent(2, "expiring buffer");
            expireContent(m_idle.removeFirst());
        }
        fireEvent(6, "memory pooling terminated");
    }

    /**
     * Implements {@link EventNotifier#addEventListener}.
     */
    public synchronized void addEventListener(EventListener listener)
    {
        assert listener != null : "BaseObjectPool::addEventListener(): listener is null.";
        m_listeners.add(listener);
    }

    /**
     * Implements {@link EventNotifier#removeEventListener}.
     */
    public synchronized void removeEventListener(EventListener listener)
    {
        m_listeners.remove(listener);
    }

    /**
     * Implements {@link EventNotifier#removeAllEventListeners}.
     */
    public synchronized void removeAllEventListeners()
    {
        m_listeners.clear();
    }

    /**
     * Implements {@link EventNotifier#notifyEventListeners}.
     */
    public synchronized void notifyEventListeners(Event event)
    {
        // Listeners are called while the pool's lock is held, with the pool as the source.
        for (int i = 0; i < m_listeners.size(); i++) {
            ((EventListener) m_listeners.get(i)).notifyChangeEvent(this, event);
        }
    }

    /**
     * Tells the listeners of an event, if any are registered.
     * @param code the event code
     * @param message the event message
     */
    private void fireEvent(int code, String message)
    {
        // An event object is built only when some listener is registered.
        if (!m_listeners.isEmpty()) {
            notifyEventListeners(new EventObject(code, message));
        }
    }
}
