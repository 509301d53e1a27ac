package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.update.action.DeleteAction;
import com.drabenix.xquery.update.action.InsertAction;
import com.drabenix.xquery.update.action.InsertChildAction;
import com.drabenix.xquery.update.action.RenameAction;
import com.drabenix.xquery.update.action.ReplaceAction;
import com.drabenix.xquery.update.action.ReplaceValueAction;
import com.drabenix.xquery.update.action.UpdateAction;

/**
 * <p>The UpdateBroker buffers update operations and sorts them
 * prior to delivering them to the wrapped update processor.
 * An update that is overridden by the update following it
 * in sorted order is skipped.</p>
 */
public class UpdateBroker implements UpdateProcessor {

    /**
     * Constructs an UpdateBroker for the specified
     * update processor.
     */
    public UpdateBroker(UpdateProcessor updateProcessor) {
        // Every call delegates to or buffers for this processor, so it must be present from
        // construction onwards.
        assert (updateProcessor != null) :
            "UpdateBroker(): updateProcessor is null.";
        m_updateProcessor = updateProcessor;
        m_uniqueId = new UniqueId();
        // The buffer starts with BLOCK_SIZE slots and grows by the same amount as needed.
        m_updates = new UpdateAction[BLOCK_SIZE];
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#initialize(QueryRuntime)
     */
    public final void initialize(QueryRuntime queryRuntime)
        throws TLException {
        m_updateProcessor.initialize(queryRuntime);
    }
    
    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#bindTo(InputSequence)
     */
    public final void bindTo(InputSequence inputSequence)
        throws TLException {
        m_updateProcessor.bindTo(inputSequence);
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#start()
     */
    public final void start() throws TLException {
        m_updateProcessor.start();
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#end()
     */
    public final void end() throws TLException {
        m_updateProcessor.end();
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#insert(UniqueId,InputSequence,boolean)
     */
    public final void insert(
        UniqueId targetId, InputSequence sourceBuffer, boolean after) 
        throws TLException {
        // Update requests are only buffered here; nothing reaches the wrapped processor until
        // endUpdate.
        add(new InsertAction(targetId, sourceBuffer, after));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#insertChild(UniqueId,InputSequence,boolean)
     */
    public final void insertChild(
        UniqueId targetId, InputSequence sourceBuffer, boolean asLast) 
        throws TLException {
        add(new InsertChildAction(targetId, sourceBuffer, asLast));      
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#delete(UniqueId)
     */
    public final void delete(UniqueId targetId) throws TLException {
        add(new DeleteAction(targetId));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#replace(UniqueId,InputSequence)
     */
    public final void replace(UniqueId targetId, InputSequence sourceBuffer)
        throws TLException {
        add(new ReplaceAction(targetId, sourceBuffer));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#replaceValue(UniqueId,TypedValue)
     */
    public final void replaceValue(UniqueId targetId, TypedValue typedValue)
        throws TLException {
        add(new ReplaceValueAction(targetId, typedValue));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#replaceValue(UniqueId,InputSequence)
     */
    public final void replaceValue(UniqueId targetId, InputSequence sequence)
        throws TLException {
        add(new ReplaceValueAction(targetId, sequence));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#rename(UniqueId,QName)
     */
    public final void rename(UniqueId targetId, QName qname) 
        throws TLException {
        add(new RenameAction(targetId, qname));
    }

    /**
     * @see com.drabenix.xquery.update.UpdateProcessor#beginUpdate()
     */
    public final void beginUpdate() throws TLException {
        // Actions left over from a previous update are dropped at the start of a new one. The
        // ignored-update counter is not reset, so it keeps accumulating across updates.
        m_updateProcessor.beginUpdate();
    	clear();
    }

    /**
     * Sorts and flushes the buffered updates to the update processor,
     * then ends the update on the update processor.
     *
     * @see com.drabenix.xquery.update.UpdateProcessor#endUpdate()
     */
    public final void endUpdate() throws TLException {
        // Sorting has to happen before flushing, because flush only compares each action with its
        // neighbour; an action that overrides another must end up directly after it.
        sort();
        flush();
        m_updateProcessor.endUpdate();
    }

    /**
     * The broker requires update requests to be
     * encountered in document order.
     */
    public final boolean isDocumentOrderRequired() {
        // Returning true tells callers that requests arrive in document order, which the sorting
        // and neighbour-override checks rely on.
        return true;
    }

    /**
     * Returns the number of failed updates reported by the wrapped
     * update processor, less the number of updates that were skipped
     * because they were overridden.
     * @return the number of failed update operations.
     */
    public final int countFailedUpdates() {
        // Subtract the number of the updates that were ignored.
        return m_updateProcessor.countFailedUpdates() - 
            m_ignoredUpdates;
    }



    /**
     * Returns the wrapped update processor.
     */
    public final UpdateProcessor getUpdateProcessor() {
        return m_updateProcessor;
    }

    /**
     * Clears this action broker.
     */
    private final void clear() {
        m_updateCount = 0;
    }

    /**
     * Sorts the pending updates.
     */
    private final void sort() {
        // Sort the updates.
        java.util.Arrays.sort(m_updates, 0, m_updateCount);
    }

    /**
     * Invokes each of the updates, unless the update
     * following it overrides it.
     */
    private final void flush() throws TLException {

        // Issue the updates.
        for (int i = 0; i < m_updateCount; i++) {
        
        	// First check if there is a next operation.
        	UpdateAction action = m_updates[i];
        	// The last action has no successor that could override it, so it is always performed.
        	if (i + 1 == m_updateCount) {
        		m_updates[i].perform(m_updateProcessor, m_uniqueId);
        		
        	} else {
				// If the next operation overrides
        		// the current operation, then skip the current
        		// otherwise perform the operation.
        		if (!m_updates[i+1].overrides(action)) {
        			m_updates[i].perform(m_updateProcessor, m_uniqueId);
        		} else {
        			// A skipped action is counted so that countFailedUpdates can make up for it.
        			m_ignoredUpdates++;
        		}
        	}
        }

    } // flush()

    /**
     * Adds a new pending update to the queue of waiting
     * updates.
     * @param action The pending update.
     */
    private final void add(UpdateAction action) {

        // Do we need to add capacity?
        if (m_updateCount == m_updates.length) {
            // Growth is linear in BLOCK_SIZE steps. Example: when the 129th add arrives with 128
            // slots full, the array is copied into one of 256 slots.
            UpdateAction[] array = new UpdateAction[m_updateCount+BLOCK_SIZE];
            System.arraycopy(m_updates, 0, array, 0, m_updateCount);
            m_updates = array;
        }

        // Add the action.
        m_updates[m_updateCount++] = action;
    }

    /** Wrapped update processor. */
    private final UpdateProcessor m_updateProcessor;
    /** List of update actions. */
    private UpdateAction[] m_updates;
    /** Size of update actions. */
    private int m_updateCount;
    /** Unique identifier. */
    private final UniqueId m_uniqueId;
    /** Number of ignored updates. */
    private int m_ignoredUpdates;

    /** Allocation increment. */
    private static final int BLOCK_SIZE = 128;

    /** Code generation descriptors for this class. */
    public static final ClassInfo CLASS = new ClassInfo(UpdateBroker.class);
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(UpdateBroker.class, UpdateProcessor.class);
    public static final MethodInfo GET_UPDATE_PROCESSOR = new MethodInfo(UpdateBroker.class, "getUpdateProcessor", UpdateProcessor.class);

}
