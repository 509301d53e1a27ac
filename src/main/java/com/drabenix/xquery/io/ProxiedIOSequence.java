package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.filter.ChokedNodeQueue;
import com.drabenix.xquery.io.filter.FilterModel;
import com.drabenix.xquery.io.filter.FilteredInputSequence;

/**
 * A class providing input and output for the XQuery runtime. It provides the
 * following services:
 * <ul>
 * <li> The possibility of "pulling" data from an output sequence provider.
 * <li> The possibility of operating within its own thread.
 * <li> The possibility of being traversed as an input sequence.
 * <li> Output services that pass the stored nodes through a filter model.
 * </ul>
 *
 */
public class ProxiedIOSequence
    extends FilteredInputSequence
    implements ProxySequence {

    /**
     * The queryRuntime associated with this query.
     */
    protected QueryRuntime m_queryRuntime;

    /**
     * The mode in which we're operating.
     */
    protected int m_mode;
    
    /**
     * The name table of the query runtime.
     */
    protected final QNameTable m_nameTable;

    /**
     * The output sequence producer in case we should pull data from a 
     * plan.
     */
    protected OutputSequenceProvider m_outputSequenceProvider;

    /**
     * The thread we're using to execute the plan and stream out the 
     * results.
     */
    protected Thread m_proxy;
    
    /**
     * The runnable executed by the proxy thread.
     */
    protected Runnable m_runnable;

    /**
     * <code>true</code> if iteration has not been terminated; otherwise,
     * <code>false</code>.
     */
    protected boolean m_hasNext;
    
    /**
     * The exception associated with this sequence.
     */
    protected TLException m_tlException;


    /**
     * Asynchronous mode of operation for this sequence.
     */
    protected static final int ASYNCHRONOUS = 0;
    
    
    /**
     * Synchronous mode of operation for this sequence.
     */
    protected static final int SYNCHRONOUS = 1;
    
    
    /**
     * Sequential mode of operation for this sequence.
     */
    protected static final int SEQUENTIAL = 2;


    /**
     * Constructor. This constructor does not bind an output sequence producer as
     * the source of the information. This means that the constructed input
     * sequence will be used as the destination of another stream thread.
     *
     * @param queryRuntime the query runtime associated with this sequence.
     */
    public ProxiedIOSequence(QueryRuntime queryRuntime) {
        // The MutableBoolean starts as true here, unlike the provider constructor, and no schema
        // definition is passed, so the filter model is sized for zero nodes.
        super(new MutableBoolean(true), null,
              new FilterModel(queryRuntime, 0));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        m_mode = SEQUENTIAL;
        m_proxy = null;
        m_nameTable = queryRuntime.getNameTable();
        m_outputSequenceProvider = null;
        m_hasNext = false;
    }


    /**
     * This constructor does not bind an output sequence producer
     * as  the source of the information. This means that the 
     * constructed input sequence will be used as the destination of 
     * another stream thread.
     *
     * @param queryRuntime the query runtime associated with this sequence.
     * @param schemaDefinition the schema definition that we have to enforce.
     */
    public ProxiedIOSequence(QueryRuntime queryRuntime,
                             GenericSchemaDefinition schemaDefinition) {
        super(new MutableBoolean(true), schemaDefinition,
              new FilterModel(queryRuntime, schemaDefinition.getNodeCount()));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        m_mode =  SEQUENTIAL;
        m_proxy = null;
        m_nameTable = queryRuntime.getNameTable();
        m_outputSequenceProvider = null;
        m_hasNext = false;
    }


    /**
     * Constructor. This constructor binds an output sequence producer as the
     * source of the information.
     *
     * @param queryRuntime the query runtime associated with this sequence.
     * @param outputSequenceProvider the provider of the data for this sequence.
     * @param schemaDefinition the schema definition that we have to enforce.
     */
    public ProxiedIOSequence(QueryRuntime queryRuntime,
                             OutputSequenceProvider outputSequenceProvider,
                             GenericSchemaDefinition schemaDefinition) {
        // Passing false for the shared flag and keeping the provider makes this the only
        // constructor that can run in SYNCHRONOUS or ASYNCHRONOUS mode; schemaDefinition must not
        // be null because its node count is read here.
        super(new MutableBoolean(false), schemaDefinition,
              new FilterModel(queryRuntime, schemaDefinition.getNodeCount()));

        assert queryRuntime != null :
            "ProxiedIOSequence(): queryRuntime is null.";
        m_queryRuntime = queryRuntime;
        // An aggregated provider produces its whole output in a single provide call, so it must
        // run on its own thread; a non-aggregated one can be stepped directly with next().
        m_mode = outputSequenceProvider.isAggregated()
            ? ASYNCHRONOUS : SYNCHRONOUS;
        m_outputSequenceProvider = outputSequenceProvider;
        m_proxy = null;
        m_nameTable = queryRuntime.getNameTable();
        // In provider modes hasNext() reports this flag in SYNCHRONOUS mode; it starts true so the
        // first next() call reaches the provider.
        m_hasNext = true;
    }



    /**
     * Constructor (internal use only).
     *
     * @param parent the sequence creating this subsequence.
     * @param axis the axis corresponding to the new seeked sequence.
     * @param inputMode the mode of the new input sequence to be built.
     * @param isResetRequired <code>true</code> if the input sequence has
     *   to be reset; otherwise, <code>false</code>.
     */
    protected ProxiedIOSequence(FilteredInputSequence parent,
                                int axis,
                                int inputMode,
                                boolean isResetRequired) {
        // Subsequences created through the protected constructor get no name table, so
        // getNameTable() returns null for them.
        super(parent, axis, inputMode, isResetRequired);

        // m_nameTable is final, so this constructor must assign it; null tells writers that no
        // name table is required.
        m_nameTable = null;
    }



    /**
     * Bind an input sequence to a newly created output sequence.
     *
     * @param axis the axis corresponding to the new seeked sequence.
     * @param inputMode the mode of the new input sequence to be built.
     * @param isResetRequired <code>true</code> if the input sequence has
     *   to be reset; otherwise, <code>false</code>.
     */
    public void create(int axis, int inputMode, boolean isResetRequired) {
        super.create(axis, inputMode, isResetRequired);

        // Reset-requiring access and input modes 5, 3, 6 and 11 need nodes stored and replayed,
        // which the direct provider pull in SYNCHRONOUS mode cannot offer, so the sequence switches
        // to the threaded mode for good.
        if (m_mode == SYNCHRONOUS
                && (isResetRequired
                    || inputMode == InputMode.NAVIGATE_PI
                    || inputMode == InputMode.NAVIGATE_COMMENT
                    || inputMode == InputMode.NAVIGATE_TEXT
                    || inputMode == InputMode.NAVIGATE_CHILDREN)) {
            // These input modes cannot be served directly by the provider;
            // fall back to the threaded mode.
            m_mode = ASYNCHRONOUS;
        }
    }




    /**
     * Start the new query execution after the output schema has been
     * initialized.
     */
    public void start() {

        // The filter model is compiled before anything else so that every store call made by the
        // producer thread that starts below sees a ready model.
        m_filterModel.compile();

        // In sequential mode another stream writes into this sequence after start(), so leftover
        // nodes from an earlier run are removed first; in asynchronous mode clearing happens only
        // when an old thread is replaced.
        if (m_mode == SEQUENTIAL) {
            clear();
        }
        
        // A sequential sequence has nothing to read until another stream fills it, while the
        // provider-backed modes assume items are pending until the provider says otherwise.
        m_hasNext = (m_mode != SEQUENTIAL);
        m_current = null;
        // Cached atomized values of the previous current node are reset so that nothing from the
        // earlier run survives the restart.
        if (m_typedValue != null) {
            m_actualValue = null;
            m_typedValue.makeEmpty();
            if (m_xsString != null) {
                m_xsString.makeEmpty();
            }
        }

        // Start thread:
        if (m_mode == ASYNCHRONOUS) {
            // All thread replacement happens under this object's monitor, the same monitor the
            // proxy thread notifies in its finally block, so the wait below cannot miss the
            // completion signal.
            synchronized (this) {
                if (m_proxy != null) {
                    boolean isInterrupted;
                    
                    // A thread that has already finished counts as interrupted, so no interrupt is
                    // sent to it; a live thread is interrupted at most once even if the loop runs
                    // several times.
                    isInterrupted = m_proxy.isAlive()
                        ? m_proxy.isInterrupted() : true;
                    // The previous run must be fully gone before the queue is cleared and a new
                    // thread is started; otherwise two producers would write into the same
                    // sequence.
                    while (m_proxy.isAlive()) {
                        if (!isInterrupted) {
                            m_proxy.interrupt();
                            isInterrupted = true;
                        }
                        try {
                            // This re-enters a monitor already held, which is allowed in Java.
                            // The thread notifies before it ends, so it may still be alive after
                            // its notify; the wait is bounded and the loop tests isAlive again.
                            synchronized (this) {
                                if (m_proxy.isAlive()) {
                                    wait(10);
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt while waiting for the old producer turns into query
                            // termination rather than a checked exception, since start() declares
                            // none.
                            throw new QueryTerminatedException();
                        }
                    }
                    // Anything the old thread left in the queue is dropped before the new run; the
                    // existing runnable, and with it the same QueryRuntimeProxy, is reused.
                    clear();
                    m_proxy = new Thread(m_runnable, "stream-thread-" + this);
                } else {
                    // Only the top-level sequence wraps its queue in a ChokedNodeQueue tied to
                    // m_synchro; this happens once, on the first asynchronous start, because later
                    // restarts take the branch above.
                    if (m_parent == null) {
                        m_nodeQueue = new ChokedNodeQueue(m_synchro, m_nodeQueue);
                    }
                    m_runnable = new ProxyRunnable();
                    m_proxy = new Thread(m_runnable, "stream-thread-" + this);
                }
                m_proxy.start();
            }
        }
    }



    /**
     * The runnable providing the behavior of the proxied input sequence.
     */
    protected class ProxyRunnable
        implements Runnable {

        private final QueryRuntime m_proxyRuntime;
        
        
        private ProxyRunnable() {
            // The producer thread works through its own QueryRuntimeProxy instead of sharing
            // m_queryRuntime directly with the consumer thread.
            m_proxyRuntime = new QueryRuntimeProxy(m_queryRuntime);
        }


        /**
         * Run the plan and fill the sequence.
         */
        public void run() {
            assert m_outputSequenceProvider != null :
                "ProxyRunnable::run(): m_outputSequenceProvider is null.";

            try {
                // An aggregated provider writes everything in one call; otherwise each next()
                // positions the provider on an item and provide() streams that item into this
                // sequence.
                if (m_outputSequenceProvider.isAggregated()) {
                    m_outputSequenceProvider.provide(m_proxyRuntime,
                            ProxiedIOSequence.this);
                } else {
                    while (m_outputSequenceProvider.next(m_proxyRuntime)) {
                        m_outputSequenceProvider.provide(m_proxyRuntime,
                                ProxiedIOSequence.this);
                    }
                }
            } catch (TLException e) {
                // Checked errors are kept and rethrown on the consumer side by next() or end(),
                // since run() cannot throw them.
                m_tlException = e;
            } catch (QueryTerminatedException e) {
                // Aborted execution; ignore.
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            } finally {
                try {
                    // The sequence is always marked complete, even after an error or termination,
                    // so a consumer blocked on the queue is released; a failure here is expected
                    // only when an error has already been recorded.
                    setComplete();
                } catch (Exception e) {
                    assert m_tlException != null :
                        "ProxyRunnable::run(): exception not bound.";
                }
                // Wakes a start() call that is waiting for this thread to finish before launching
                // a new one.
                synchronized (ProxiedIOSequence.this) {
                    ProxiedIOSequence.this.notifyAll();
                }
            }
        }


    }


    /**
     * Check if there is another item.
     *
     * @return <code>true</code> if the sequence has some more items that should
     *   be processed by this input sequence; otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public boolean hasNext()
        throws TLException {

        final boolean hasNext;

        switch (m_mode) {
        case ASYNCHRONOUS:
        case SEQUENTIAL:
            hasNext = super.hasNext();
            break;

        case SYNCHRONOUS:
            // In SYNCHRONOUS mode the value is the flag set at construction or by start(), and
            // cleared by next() once the provider reports the end of the data.
            hasNext = m_hasNext;
            break;

        default:
            assert false :
                "ProxiedIOSequence::hasNext(): unknown mode.";
            hasNext = false;
            break;
        }

        return hasNext;
    }



    /**
     * Move to the next node in the sequence.
     *
     * @return <code>true</code> to indicate that a node has been loaded;
     *   <code>false</code>, otherwise.
     *
     * @exception TLException if an error occurs, including an error reported
     *   by the proxy thread.
     */
    public boolean next()
        throws TLException {

        final boolean retVal;

        switch (m_mode) {
        case ASYNCHRONOUS:
        case SEQUENTIAL:
            // The item is taken from the queue first, then any error recorded by the producer
            // thread is raised once and cleared, so the same error is not thrown again later.
            retVal = super.next();
            if (m_tlException != null) {
                final TLException exception = m_tlException;
                m_tlException = null;
                throw exception;
            }
            break;

        case SYNCHRONOUS:
            // The provider is stepped on the caller's own runtime; nothing is queued in this mode.
            retVal = m_outputSequenceProvider.next(m_queryRuntime);
            m_hasNext = retVal;
            break;

        default:
            assert false : "ProxiedIOSequence::next(): unknown mode.";
            retVal = false;
            break;
        }

        return retVal;
    }


    /**
     * End the query execution by releasing all temporary resources.
     *
     * @exception TLException if an error occurs.
     */
    public void end()
        throws TLException {

        // A producer still running is interrupted and joined before the base class releases its
        // structures, so the thread never writes into a sequence that has ended; one that has
        // completed the sequence is only ending, and is joined without an interrupt, so the
        // error it records on its way out is kept.
        if (m_mode == ASYNCHRONOUS && m_proxy != null && m_proxy.isAlive()) {
            if (!m_synchro.getBooleanValue()) {
                m_proxy.interrupt();
            }
            try {
                m_proxy.join();
            } catch (InterruptedException e) {
                // Ignore.
            }
        }
        super.end();
        if (m_outputSequenceProvider != null) {
            m_outputSequenceProvider.release();
        }
        
        // A recorded producer error is raised from end() only if the thread was not stopped by
        // interruption; errors caused by aborting the run are dropped.
        if (m_mode == ASYNCHRONOUS
                && m_tlException != null
                && m_proxy != null
                && !m_proxy.isInterrupted()) {
            throw m_tlException;
        }
    }


    /**
     * Get the document URI.
     *
     * @param documentURI the document URI; this value becomes the URI of the
     *   the context container for the node.
     *
     * @exception TLException if an error occurs.
     */
    public void getDocumentURI(XSString documentURI)
        throws TLException {

        // In SYNCHRONOUS mode no nodes are stored, so the URI comes straight from the provider; a
        // null reference leaves the result empty.
        if (m_mode == SYNCHRONOUS) {
            final CharArrayReference documentURIRef
                = m_outputSequenceProvider.getDocumentURI();

            if (documentURIRef != null) {
                documentURI.attach(documentURIRef);
            } else {
                documentURI.makeEmpty();
            }
        } else {
            super.getDocumentURI(documentURI);
        }
    }


    /**
     * Get the unique id.
     *
     * @return the requested value.
     *
     * @exception TLException if an error occurs.
     */
    public UniqueId getUniqueId()
        throws TLException {

        if (m_mode == SYNCHRONOUS) {
            // In SYNCHRONOUS mode the current item is treated as a single document, so its id is
            // built from the document URI with a fixed value of 1.
            return new UniqueId(m_outputSequenceProvider.getDocumentURI(),
                                1);
        } else {
            return super.getUniqueId();
        }
    }


    /**
     * Get the item type.
     *
     * @return the requested item type.
     *
     * @exception TLException if an error occurs.
     */
    public final ItemType getItemType()
        throws TLException {

        if (m_mode == SYNCHRONOUS) {
            // In SYNCHRONOUS mode the provider output is always treated as a document node.
            return Document.DOCUMENT_NODE;
        } else {
            return super.getItemType();
        }
    }



    /**
     * Adjust the data structures in order for the current node to support
     * an iteration.
     *
     * @exception TLException if an error occurs.
     */
    public final void useIteration()
        throws TLException {

        // Iteration over stored children cannot be served by a direct pull, so the sequence
        // switches to the threaded mode; the switch is never reversed.
        if (m_mode == SYNCHRONOUS) {
            m_mode = ASYNCHRONOUS;
        }
    }


    /**
     * Compute the typed value of the current node.
     *
     * @exception TLException if an error occurs.
     */
    protected void computeTypedValue()
        throws TLException {

        if (m_mode == SYNCHRONOUS) {
            // The atomizer is created lazily and reused; in SYNCHRONOUS mode atomization walks
            // this sequence through the provider instead of stored nodes.
            if (m_atomizer == null) {
                m_atomizer = new Atomizer();
            }
            m_actualValue = m_atomizer.atomize(this);
        } else {
            super.computeTypedValue();
        }
    }


    /**
     * Include a meta node in the current node.
     *
     * @param parent the parent of the meta node.
     * @param index if this index is different from zero then the sequence
     *   switches from synchronous to asynchronous mode.
     *
     * @exception TLException if an error occurs.
     */
    public void includeMetaNode(int parent, int index)
        throws TLException {

        // A nonzero index needs stored meta nodes, so the sequence switches to the threaded mode
        // before the base class includes the node.
        if (m_mode == SYNCHRONOUS && index != 0) {
            m_mode = ASYNCHRONOUS;
        }

        super.includeMetaNode(parent, index);
    }



    /**
     * The defaulted load method.
     *
     * @param axis the axis corresponding to the new seeked sequence.
     * @param inputMode the mode of the input sequence to be built.
     * @param isResetRequired <code>true</code> if the input sequence has
     *   to be reset; otherwise, <code>false</code>.
     *
     * @return an input sequence.
     */
    protected InputSequence loadImpl(int axis,
                                     int inputMode,
                                     boolean isResetRequired) {
        // Subsequences navigate stored nodes, which only exist in the threaded mode, so loading
        // one forces the switch.
        if (m_mode == SYNCHRONOUS) {
            m_mode = ASYNCHRONOUS;
        }
        return new SubSequence(this, axis, inputMode, isResetRequired);
    }




    /**
     * Apply a deep clone operation.
     *
     * @param outputSequence the destination of the deep clone operation.
     * @param metaDepth the meta node depth at which we want to start the
     *   clone operation. If the value is zero then the output sequence is
     *   used directly; otherwise, it is wrapped in a decorator for the
     *   specified depth.
     *
     * @exception TLException if an error occurs.
     */
    public void storeAll(OutputSequence outputSequence, int metaDepth)
        throws TLException {

        assert outputSequence != null :
            "ProxiedIOSequence::storeAll(): outputSequence is null.";

        switch (m_mode) {
        case SYNCHRONOUS:
            assert m_outputSequenceProvider != null :
                "ProxiedIOSequence::storeAll(): " +
                "m_outputSequenceProvider is null.";
            // In SYNCHRONOUS mode the provider writes directly into the destination; a nonzero
            // depth adds a decorator for that meta depth.
            if (metaDepth == 0) {
                m_outputSequenceProvider.provide(m_queryRuntime,
                                                 outputSequence);
            } else {
                m_outputSequenceProvider.provide(
                    m_queryRuntime,
                    new OutputSequenceDecorator(outputSequence, metaDepth));
            }
            break;

        case ASYNCHRONOUS:
            // This case falls through to the sequential handling once the filter model has been
            // checked as active.
            assert m_filterModel.isActive() :
                "ProxiedIOSequence::storeAll(): inactive filter model.";
        case SEQUENTIAL:
            super.storeAll(outputSequence, metaDepth);
            break;

        default:
            assert false : "ProxiedIOSequence::storeAll(): unknown m_mode.";
            break;
        }
    }


    /**
     * Receive a notification about an error.
     *
     * @param severity the severity level of the notification.
     * @param exception the exception containing the error information.
     *
     * @exception TLException to report an exception.
     */
    public void notify(Priority severity,
                       TLException exception)
        throws TLException {

        m_filterModel.checkNotification(severity, exception);
    }


    /**
     * Get the name table. If <code>null</code> is returned then the underlying
     * output sequence does not require a name table.
     *
     * @return the requested name table.
     */
    public QNameTable getNameTable() {
        return m_nameTable;
    }



    /**
     * Store the document URI.
     *
     * @param documentURI the document URI; this value becomes the URI of the
     *   the context container for the node.
     *
     * @exception TLException if an error occurs.
     */
    public void storeDocument(CharArrayReference documentURI)
        throws TLException {

        m_filterModel.checkDocument(documentURI);
    }


    /**
     * Store a namespace node.
     *
     * @param prefix the namespace prefix; <code>null</code> or empty
     *   data indicates the default namespace.
     * @param namespaceURI the namespace URI.
     * @param depth the relative depth associated with this namespace.
     * @param attributeMarkup the markup for each attribute in the associated
     *   token; this reference is meaningful only for the duration of the
     *   call.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeNamespace(CharArrayReference prefix,
                               CharArrayReference namespaceURI,
                               int depth,
                               AttributeMarkup attributeMarkup,
                               boolean isComplete)
        throws TLException {

        m_filterModel.checkNamespace(prefix,
                                     namespaceURI,
                                     depth,
                                     attributeMarkup,
                                     isComplete);
    }



    /**
     * Store an attribute node.
     *
     * @param prefix the prefix of the attribute; <code>null</code> indicates
     *   the default namespace, otherwise it must not be empty.
     * @param attributeName the name of the attribute.
     * @param value the value of the attribute; this reference is meaningful
     *   only for the duration of the call.
     * @param depth the relative depth associated with the attribute.
     * @param typeAnnotation the type annotation of this attribute.
     * @param markup the attribute markup; this reference is meaningful only
     *   for the duration of the call; otherwise, <code>null</code>.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeAttribute(CharArrayReference prefix,
                               QName attributeName,
                               CharArrayReference value,
                               int depth,
                               TypeAnnotation typeAnnotation,
                               AttributeMarkup markup,
                               boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeAttribute(): m_filterModel is null.";
        assert prefix == null || prefix.length() > 0 :
            "ProxiedIOSequence::storeAttribute(): prefix is invalid.";
        m_filterModel.checkAttribute(prefix,
                                     attributeName,
                                     value,
                                     depth,
                                     typeAnnotation,
                                     markup,
                                     isComplete);
    }


    /**
     * Store a binary node.
     *
     * @param contentType the content type of the data.
     * @param data the binary data.
     * @param offset the start offset of the binary data.
     * @param length the length of the binary data.
     * @param depth the relative depth associated with this binary node.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeBinary(CharArrayReference contentType,
                            byte[] data,
                            int offset,
                            int length,
                            int depth,
                            boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeBinary(): m_filterModel is null.";
        m_filterModel.checkBinary(contentType,
                                  data,
                                  offset,
                                  length,
                                  depth,
                                  isComplete);
    }


    /**
     * Store a CDATA node.
     *
     * @param data the CDATA text.
     * @param depth the relative depth associated with this CDATA.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeCData(CharArrayReference data,
                           int depth,
                           boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeCData(): m_filterModel is null.";
        m_filterModel.checkCData(data, depth, isComplete);
    }


    /**
     * Store a comment node.
     *
     * @param data the comment data.
     * @param depth the relative depth associated with this comment.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeComment(CharArrayReference data,
                             int depth,
                             boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeComment(): m_filterModel is null.";
        m_filterModel.checkComment(data, depth, isComplete);
    }


    /**
     * Store an element node.
     *
     * @param prefix the prefix of the element; <code>null</code> indicates
     *   the default namespace, otherwise it must not be empty.
     * @param name the element name.
     * @param depth the relative depth associated with the element.
     * @param typeAnnotation the type annotation of this element; this value
     *   can be <code>null</code>.
     * @param isNil set to <code>true</code> to indicate that the element is
     *   a nillable element.
     *
     * @exception TLException if an error occurs.
     */
    public void storeElement(CharArrayReference prefix,
                             QName name,
                             int depth,
                             ElementAnnotation typeAnnotation,
                             boolean isNil)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeElement(): m_filterModel is null.";
        assert prefix == null || prefix.length() > 0 :
            "ProxiedIOSequence::storeElement(): invalid prefix.";
        m_filterModel.checkElement(prefix,
                                   name,
                                   depth,
                                   typeAnnotation,
                                   isNil);
    }


    /**
     * Store a processing instruction node.
     *
     * @param target the processing instruction target.
     * @param data the processing instruction data.
     * @param depth the relative depth associated with this pi.
     * @param whiteSpace the white space associated with this processing
     *   instruction.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storePI(CharArrayReference target,
                        CharArrayReference data,
                        int depth,
                        CharArrayReference whiteSpace,
                        boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storePI(): m_filterModel is null.";
        m_filterModel.checkPI(target,
                              data,
                              depth,
                              whiteSpace,
                              isComplete);
    }


    /**
     * Store a text node.
     *
     * @param data the data of the text node.
     * @param depth the relative depth associated with the text.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeText(CharArrayReference data,
                          int depth,
                          boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeText(): m_filterModel is null.";
        m_filterModel.checkText(data, depth, isComplete);
    }


    /**
     * Store a white space node. White space is ignored.
     *
     * @param data the data of the white space node.
     * @param depth the relative depth associated with the white space.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeWhiteSpace(CharArrayReference data,
                                int depth,
                                boolean isComplete)
        throws TLException {
    }


    /**
     * Store an XML Declaration node.
     *
     * @param version the xml version or <code>null</code>.
     * @param encoding the xml encoding or <code>null</code>.
     * @param standalone the standalone declaration or <code>null</code>.
     * @param original the original notation of this declaration; the data
     *   is meaningful only for the duration of the call.
     *
     * @exception TLException if an error occurs.
     */
    public void storeXMLDeclaration(CharArrayReference version,
                                    CharArrayReference encoding,
                                    CharArrayReference standalone,
                                    CharArrayReference original)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeXMLDeclaration(): m_filterModel is null.";
        m_filterModel.checkXMLDeclaration(version,
                                          encoding,
                                          standalone,
                                          original);
    }


    /**
     * Store a document type declaration node.
     *
     * @param name the document type name.
     * @param externalId the document type external identifier.
     * @param internalDeclaration the internal declaration.
     * @param markup the document type markup, which is meaningful only during
     *   the length of the call.
     * @param isComplete <code>true</code> if it's a complete node;
     *   otherwise, <code>false</code>.
     *
     * @exception TLException if an error occurs.
     */
    public void storeDocTypeDeclaration(CharArrayReference name,
                                        CharArrayReference externalId,
                                        CharArrayReference internalDeclaration,
                                        DocTypeMarkup markup,
                                        boolean isComplete)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeDocTypeDeclaration(): " +
            "m_filterModel is null.";
        m_filterModel.checkDocTypeDeclaration(name,
                                              externalId,
                                              internalDeclaration,
                                              markup,
                                              isComplete);
    }


    /**
     * Store an atomic typed value. Empty values are ignored.
     *
     * @param typedValue the typed Value.
     *
     * @exception TLException if an error occurs.
     */
    public void storeTypedValue(TypedValue typedValue)
        throws TLException {

        assert m_filterModel != null :
            "ProxiedIOSequence::storeTypedValue(): m_filterModel is null.";
        // Empty typed values are skipped so they never reach the filter model.
        if (!typedValue.isEmpty()) {
            m_filterModel.checkTypedValue(typedValue);
        }
    }



    /**
     * Internal sub input sequence.
     */
    protected static class SubSequence
        extends FilteredInputSequence {

        /**
         * Contructor.
         *
         * @param parent the parent.
         * @param axis the initial axis.
         * @param inputMode the input mode.
         * @param needReset <code>true</code> if a reset is required.
         */
        protected SubSequence(FilteredInputSequence parent,
                              int axis,
                              int inputMode,
                              boolean needReset) {
            super(parent, axis, inputMode, needReset);
        }

        /**
         * Start the sub query sequence.
         */
        public void start() {
            // Nothing to start.
        }


        /**
         * The defaulted load method.
         *
         * @param axis the axis corresponding to the new seeked sequence.
         * @param inputMode the mode of the input sequence to be built.
         * @param isResetRequired <code>true</code> if the input sequence has
         *   to be reset; otherwise, <code>false</code>.
         *
         * @return the requested sequence.
         */
        public InputSequence loadImpl(int axis,
                                      int inputMode,
                                      boolean isResetRequired) {
            // Subsequences of a subsequence are again plain SubSequence objects with this one as
            // parent, so a chain of navigations never returns to the proxy logic.
            return new SubSequence(this, axis, inputMode, isResetRequired);
        }
    }

}
