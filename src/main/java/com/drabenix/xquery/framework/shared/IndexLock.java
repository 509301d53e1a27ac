package com.drabenix.xquery.framework.shared;

import com.drabenix.util.MutableBoolean;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * An instance of this class represents an index that is protected
 * by a boolean flag so that may only be constructed by a single
 * thread.
 */
public abstract class IndexLock {

    //
    // CONSTRUCTORS
    //

    /**
     * Constructs a managed index using the specified index
     * structure predefined index state.
     */
    /* package */ IndexLock(IndexStructure indexStructure,
                            boolean isConstructed) {
        // A single boolean flag guards construction, so only one thread builds the index while the
        // others wait.
        m_indexStructure = indexStructure;
        // The flag starts with the same value as isConstructed; when both are true, lock() returns
        // false at once.
        m_isInConstruction = new MutableBoolean(isConstructed);
        m_isConstructed = isConstructed;
    }

    //
    // PUBLIC METHODS
    //

    /** Returns the identifier of the index. */
    public final String getIdentifier() {
        return m_indexStructure.getIdentity();
    }

    /** Returns the index structure. */
    public final IndexStructure getIndexStructure() {
        return m_indexStructure;
    }

    /**
     * Locks the construction flag so that only one thread may construct
     * the index at one time.
     *
     * @return Upon returning, the return value indicates whether
     * or not the caller should construct the index. If the index
     * has already been constructed false is returned; otherwise,
     * the caller should construct the index and true is returned.
     */
    public final boolean lock() {
        boolean result = false;
        // The flag object is also used as the monitor, so wait and notifyAll in unlock pair up on
        // it.
        synchronized (m_isInConstruction) {
            while (true) {
                // This is checked on every wake-up, so waiters stop once a builder has reported
                // completion.
                if (m_isConstructed) break;
                result = !m_isInConstruction.getBooleanValue();
                if (!result) {
                    try {
                        // An interrupt is swallowed and the loop waits again, so this call cannot
                        // be abandoned by interrupting the thread.
                        m_isInConstruction.wait();
                    } catch (InterruptedException e) {
                        // ignore; try again...
                    }
                }
                else {
                    m_isInConstruction.setBooleanValue(true);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlocks the construction flag.
     *
     * @param completed Whether or not the current index
     * has been completely constructed.
     *
     * @see #lock
     */
    public void unlock(boolean completed) {
        synchronized (m_isInConstruction) {
            // After an incomplete build, isConstructed stays false, so the next woken waiter takes
            // over construction.
            if (!completed) {
                m_isConstructed = false;
            }
            else {
                m_isConstructed = true;
            }
            m_isInConstruction.setBooleanValue(false);
            // This wakes every waiter; each one then either sees the completed index or competes
            // to rebuild it.
            m_isInConstruction.notifyAll();
        }
    }

    //
    // Data
    //

    private final IndexStructure m_indexStructure;
    private final MutableBoolean m_isInConstruction;
    private boolean m_isConstructed;

    //
    // Reflection info
    //

    static Class indexLockClass;
    static Class indexStructureClass;

    /**
     * The Class objects are cached in static fields so that each name is looked up only once
     * across these descriptors.
     */
    public static final ClassInfo CLASS = new ClassInfo(
        indexLockClass != null ? indexLockClass :
        (indexLockClass = loadClass("com.drabenix.xquery.framework.shared.IndexLock")));

    public static final MethodInfo LOCK = new MethodInfo(
        indexLockClass != null ? indexLockClass :
        (indexLockClass = loadClass("com.drabenix.xquery.framework.shared.IndexLock")),
        "lock", boolean.class);

    public static final MethodInfo UNLOCK = new MethodInfo(
        indexLockClass != null ? indexLockClass :
        (indexLockClass = loadClass("com.drabenix.xquery.framework.shared.IndexLock")),
        "unlock", boolean.class, void.class);

    public static final MethodInfo GET_INDEX_STRUCTURE = new MethodInfo(
        indexLockClass != null ? indexLockClass :
        (indexLockClass = loadClass("com.drabenix.xquery.framework.shared.IndexLock")),
        "getIndexStructure",
        indexStructureClass != null ? indexStructureClass :
        (indexStructureClass = loadClass("com.drabenix.xquery.framework.shared.IndexStructure")));

    /**
     * A missing class becomes an Error, and that error fails the static initialisation of
     * IndexLock.
     */
    static Class loadClass(String type) {
        try { return Class.forName(type); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

} // class IndexLock
