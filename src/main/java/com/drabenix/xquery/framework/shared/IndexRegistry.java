package com.drabenix.xquery.framework.shared;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.framework.CollectionStatistics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * An index registry performs managed operations for shared indexes.
 */
public class IndexRegistry {

    //
    // INSTANCE METHODS
    //

    /** Initializes the registry's log and maximum index memory. */
    public final void initialize(ExecutionContext context)
    {
        m_systemLog = context.getLog();

        CharArrayReference maxIndexMemory = context.getOption(XQueryOptions.MAX_INDEX_MEMORY);
        if (maxIndexMemory != null) {
            // Values above Integer.MAX_VALUE cannot be expressed, because the option is parsed as
            // an int.
            m_maximumSpaceUsage = SimpleIntParser.parseInt(maxIndexMemory);
        }
        else {
            // The default is a third of the maximum heap. For example, a 3 GiB heap gives 1 GiB.
            m_maximumSpaceUsage = Runtime.getRuntime().maxMemory() / 3;
        }
    }

    /**
     * Returns an index structure instance given the collection
     * statistics instance and identifier.
     *
     * @param stats The collection statistics instance.
     * @param identifier The index identifier.
     * @param factory The index structure instance factory.
     *
     * @return If the resulting index structure instance is null
     * it means that one of the following is true:
     * <ol>
     * <li>No index is available.</li>
     * <li>The index exists but is out of date.</li>
     * </ol>
     *
     * @exception TLException Exception thrown while creating index.
     */
    public final synchronized IndexLock lookup(
        CollectionStatistics stats, String identifier, 
        IndexStructureFactory factory)
        throws TLException
    {
        assert stats != null : "IndexRegistry::lookup(): collectionStatistics is null.";
        assert identifier != null : "IndexRegistry::lookup(): identifier is null.";

        ManagedIndex managed = null;

        int i = 0;
        for (; i < m_count; ++i) {
            ManagedIndex current = m_managed[i];
            if (identifier.equals(current.getIdentifier())) {
                managed = current;
                break;
            }
        }

        if (managed != null) {
            if (m_systemLog.isLoggingEnabledForInfo()) {
                m_systemLog.info("Pre-existing index discovered: " + managed.getIdentifier());
            }
            // An index built before the collection's last update is discarded, and a new index is
            // built below when a factory is given.
            if (managed.m_timestamp < stats.getLastUpdateTime()) {
                if (m_systemLog.isLoggingEnabledForInfo()) {
                    m_systemLog.info("Index is stale: " + managed.m_timestamp + " < " + stats.getLastUpdateTime());
                }
                // i still holds the match position, because the search loop broke there.
                invalidate(i);
                managed = null;
            }
        }
        else if (m_systemLog.isLoggingEnabledForInfo()) {
            m_systemLog.info("No index discovered for: " + identifier);
        }

        if (managed == null && factory != null) {
            boolean hasSpace = true;

            long sizeEstimate = factory.estimateSizeInMemory(stats, identifier);
            // Eviction is attempted only when usage is already over the limit, not when this
            // estimate would push usage past it.
            if (m_currentSpaceUsage > m_maximumSpaceUsage) {
                hasSpace = waitForFreeSpace(sizeEstimate);
            }

            if (hasSpace) {
                // The timestamp is taken at creation, so later collection updates mark it stale.
                // Space usage is added only when the builder calls unlock.
                managed = insert(new ManagedIndex(factory.create(), System.currentTimeMillis(), sizeEstimate));
            }
        }

        if (managed != null) {
            // Every successful lookup must be paired with release(), or the index can never be
            // evicted or closed.
            managed.reference();
            if (m_systemLog.isLoggingEnabledForInfo()) {
                m_systemLog.info("Lookup succeeded for " + identifier);
            }
        }

        return managed;
    }

    /** Releases the specified index structure. */
    public final synchronized void release(IndexStructure indexStructure)
    {
        assert indexStructure != null : "IndexRegistry::release(): indexStructure is null.";

        ManagedIndex managed = null;
        for (int i = 0; i < m_count; ++i) {
            // Matched by identity, not equals.
            if (m_managed[i].getIndexStructure() == indexStructure) {
                managed = m_managed[i];
                break;
            }
        }

        if (managed == null) {
            for (int i = 0; i < m_deadCount; ++i) {
                // Dead indexes are ones that were invalidated while still in use; they are closed
                // when their last user releases them.
                managed = m_dead[i];
                if (managed.getIndexStructure() == indexStructure) {
                    managed.unreference();
                    if (managed.m_currentUserCount == 0) {
                        if (m_systemLog.isLoggingEnabledForInfo()) {
                            m_systemLog.info("Closing managed index " + managed.getIdentifier());
                        }
                        close(managed);
                        System.arraycopy(m_dead, i+1, m_dead, i, m_deadCount-i-1);
                        --m_deadCount;
                    }
                    return;
                }
            }

            // A structure that this registry does not know is closed directly.
            indexStructure.close();
        }
        else {
            if (m_systemLog.isLoggingEnabledForInfo()) {
                m_systemLog.info("Removing reference for managed index "+ managed.getIdentifier());
            }
            // The index stays in the active list with a count of zero, where it becomes a
            // candidate for eviction.
            managed.unreference();
        }
    }

    /* package */ boolean isActive(String id)
    {
        boolean active = false;
        for (int i = 0; i < m_count; ++i) {
            if (m_managed[i].getIdentifier().equals(id)) {
                active = true;
                break;
            }
        }
        return active;
    }

    //
    // PRIVATE METHODS
    //

    /** Inserts an index structure into the list. */
    private final ManagedIndex insert(ManagedIndex index)
    {
        if (m_count == m_managed.length) {
            ManagedIndex[] bigger = new ManagedIndex[m_count + MANAGED_BLOCK_SIZE];
            System.arraycopy(m_managed, 0, bigger, 0, m_count);
            m_managed = bigger;
        }
        m_managed[m_count] = index;
        ++m_count;

        return index;
    }

    /** Invalidate an index structure. */
    private final void invalidate(int i)
    {
        assert i < m_count && i >= 0 : "IndexRegistry::invalidate(): index out of range.";

        // kill closes the index now if unused, or defers closing to release() otherwise.
        kill(m_managed[i]);

        // The arraycopy shifts later entries down, which keeps indexes 0..m_count-1 dense and in
        // order.
        m_managed[i] = null;
        System.arraycopy(m_managed, i+1, m_managed, i, m_count-i-1);
        --m_count;
    }

    /** Kills an index. */
    private final void kill(ManagedIndex index)
    {
        if (index.m_currentUserCount == 0) {
            close(index);

            if (m_systemLog.isLoggingEnabledForInfo()) {
                m_systemLog.info("Closing managed index "+ index.getIdentifier());
            }
        }

        else {
            if (m_deadCount == m_dead.length) {
                ManagedIndex[] bigger = new ManagedIndex[m_deadCount + MANAGED_BLOCK_SIZE];
                System.arraycopy(m_dead, 0, bigger, 0, m_deadCount);
                m_dead = bigger;
            }
            m_dead[m_deadCount] = index;
            ++m_deadCount;

            if (m_systemLog.isLoggingEnabledForInfo()) {
                m_systemLog.info("Scheduling "+ index.getIdentifier() +" to be removed.");
            }
        }
    }

    /**
     * Waits for requested amount of free space to become available
     * in the index structures memory usage.
     */
    private final synchronized boolean waitForFreeSpace(long freeSpaceRequired)
    {
        boolean hasSpace = true;
        // lowestScore is reset at the start of each pass, so every pass considers all unused
        // indexes.
        int lowestScore = Integer.MAX_VALUE;
        boolean keepChecking = true;

        while (keepChecking) {
            ManagedIndex next = null;
            int nextIndex = -1;
            keepChecking = false;
            lowestScore = Integer.MAX_VALUE;

            // find non-active index with lowest score
            for (int i = 0; i < m_count; ++i) {
                ManagedIndex current = m_managed[i];
                // Only unused indexes are evicted.
                if (current.m_currentUserCount == 0) {
                    int score = current.score();
                    if (score < lowestScore) {
                        lowestScore = score;
                        next = current;
                        nextIndex = i;
                    }
                }
            }

            // remove index with lowest score; stop once enough space is freed
            if (next != null) {
                freeSpaceRequired -= next.m_estimatedSize;
                invalidate(nextIndex);
                // When the loop stops because no candidate remains, some requirement may be left
                // over; the code then waits below.
                keepChecking = freeSpaceRequired > 0;
            }
        }

        if (freeSpaceRequired > 0) {
            // A distinct Long object serves as the queue ticket. Set membership uses equals, so
            // two waiters with the same size share a match.
            Long sleepEntry = new Long(freeSpaceRequired);
            m_waitQueue.add(sleepEntry);
            // close() moves tickets into m_readyForConstruction and calls notifyAll. wait()
            // releases this registry's monitor while waiting.
            while (hasSpace && !m_readyForConstruction.contains(sleepEntry)) {
                try {
                    m_systemLog.info("Waiting for free space...");
                    wait();
                }
                catch (InterruptedException e) {
                    // give up waiting; the index will not be constructed
                    hasSpace = false;
                    m_waitQueue.remove(sleepEntry);
                }
            }
            m_readyForConstruction.remove(sleepEntry);
        }

        return hasSpace;
    }

    /** Close an index structure. */
    private final synchronized void close(ManagedIndex indexToClose)
    {
        assert indexToClose != null : "IndexRegistry::close(): indexStructure is null.";

        indexToClose.getIndexStructure().close();

        m_currentSpaceUsage -= indexToClose.m_estimatedSize;
        if (!m_waitQueue.isEmpty()) {

            // inform first waiting entry that fits or can never fit
            long available = m_maximumSpaceUsage - m_currentSpaceUsage;
            Iterator it = m_waitQueue.iterator();
            Long entry = null;
            long size;
            do {
                if (!it.hasNext()) {
                    // must return immediately
                    return;
                }
                entry = (Long)it.next();
                size = entry.longValue();
            }
            while (size >= available && // does it have room?
                   size < m_maximumSpaceUsage); // is it possible?
            it.remove();
            m_readyForConstruction.add(entry);
            notifyAll(); // wakeup!
        }
    }

    /** Returns the maximum space usage. */
    public final long getMaximumSpaceUsage() {
        return m_maximumSpaceUsage;
    }

    //
    // Data
    //

    /** The system log. */
    private Log m_systemLog;

    /** Array of managed index structures. */
    private ManagedIndex[] m_managed = new ManagedIndex[MANAGED_BLOCK_SIZE];

    /** The number of managed index structures. */
    private int m_count;

    /** Array of dead index structures. */
    private ManagedIndex[] m_dead = new ManagedIndex[MANAGED_BLOCK_SIZE];

    /** The number of dead index structures. */
    private int m_deadCount;

    /** The maximum space usage. */
    private long m_maximumSpaceUsage;

    /** The current space usage. */
    private long m_currentSpaceUsage;

    /** Waiting queue. */
    private final LinkedList m_waitQueue = new LinkedList();
    private Set m_readyForConstruction = new HashSet();

    //
    // Constants
    //

    /** Managed index structure block size. */
    private static final int MANAGED_BLOCK_SIZE = 64;

    //
    // Inner Classes
    //

    /**
     * An instance of this class represents an index
     * structure that is being managed by a registry.
     */
    private final class ManagedIndex
        extends IndexLock
    {

        //
        // CONSTRUCTORS
        //

        /**
         * Constructs a managed index using the specified index
         * structure predefined index state.
         */
        public ManagedIndex(IndexStructure indexStructure,
                            long timestamp, long estimate) {
            // The index starts unconstructed, so the first caller of lock() builds it.
            super(indexStructure, false);
            m_timestamp = timestamp;
            m_score = Integer.MIN_VALUE;
            m_estimatedSize = estimate;
        }

        //
        // Synchronizable methods
        //

        /**
         * Records the measured size of the index structure in the
         * registry and releases the construction lock.
         */
        public void unlock(boolean completed) {
            // Takes the registry monitor, because m_currentSpaceUsage is shared registry state.
            synchronized ( IndexRegistry.this ) {
                // The measured size replaces the factory estimate, so later frees subtract the
                // same amount that was added here.
                long bytes = getIndexStructure().estimateSizeInMemory();
                m_currentSpaceUsage += bytes;
                m_estimatedSize = bytes;
            }
            super.unlock(completed);
        }

        //
        // Referencable methods
        //
        
        /** Increase the current user count. */
        public final void reference() {
            m_lastAccessTime = System.currentTimeMillis();
            // Integer.MIN_VALUE marks the score for recomputation by score().
            m_score = Integer.MIN_VALUE;

            ++m_totalUsages;
            ++m_currentUserCount;
            if (m_currentUserCount > m_maximumUserCount) {
                m_maximumUserCount = m_currentUserCount;
            }
        }
        
        /** Decrease the current user count. */
        public final void unreference() {
            --m_currentUserCount;
            m_score = Integer.MIN_VALUE;
        }

        /** Returns the score. */
        public final int score() {
            if (m_score < 0) {
                // The +1 keeps the divisor above zero. Integer division makes the score 0 after
                // any use; for example, current 0, max 2 and total 3 give 50/301 = 0. An index
                // never referenced scores 0 as well.
                m_score = (m_currentUserCount * 75 + m_maximumUserCount * 25) / (m_totalUsages * 100 + 1);
            }
            return m_score;
        }

        //
        // Data
        //

        /** Index timestamp. */
        private long m_timestamp;

        /** Current user count. */
        private int m_currentUserCount;

        /** Maximum user count. */
        private int m_maximumUserCount;

        /** Total usages. */
        private int m_totalUsages;

        /** Last access time. */
        private long m_lastAccessTime;

        /** Calculated score. */
        private int m_score;

        /** Size estimate. */
        private long m_estimatedSize;

    } // class ManagedIndex

} // class IndexRegistry
