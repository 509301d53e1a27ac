package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Version;
import com.drabenix.util.cache.LRUCache;
import com.drabenix.util.log.Log;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.BufferManager;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.ConcreteXQueryStatement;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.PreparedXQueryStatement;
import com.drabenix.xquery.framework.StagedXQueryStatement;
import com.drabenix.xquery.framework.UniqueIdGenerator;
import com.drabenix.xquery.framework.parser.ParserRegistry;
import com.drabenix.xquery.framework.shared.IndexRegistry;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.internal.InternalExecutionContext;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.java.JavaFunctionParser;
import com.drabenix.xquery.monitor.XQueryEventBroadcast;
import com.drabenix.xquery.monitor.XQueryEventNotifier;
import com.drabenix.xquery.streaming.ParserFactory;

import java.util.Iterator;

/**
 * An instance of this class is responsible for managing the major
 * sub-systems of an XQuery engine.
 *
 */
public final
class XQueryEngine
{
     //  Internal execution context of the engine.
    private ExecutionContext  m_executionContext;
    
    private UniqueIdGenerator m_uniqueIdGenerator;
    
    private XQueryEventNotifier m_xqueryEventNotifier;
    
    private XQueryEventBroadcast m_xqueryEventBroadcast;
    
    private FunctionRegistry  m_functionRegistry;
    
    private LRUCache          m_queryStore;
    
    private ParserRegistry    m_parserRegistry;

    //  Memory management strategy.
    private XQueryBufferAllocator m_xqueryBufferAllocator;

    /** Tracks available indexes in the system. */
    private IndexRegistry m_indexRegistry;

    //  Character sequence representing the package location for all generated
    //  classes.
    public final static String CLASS_PATH;

    /** Number of queries to keep cached. */
    public final static int CACHE_SIZE = 1000;

    /**
     * CLASS_PATH is fixed once per JVM from the running Java version, so every generated class
     * name in this process shares one form.
     */
    static
    {
        // The comparison is against Version.JRE_1_4_2_05; at or above it the dotted package form
        // is chosen, below it the slash-separated form.
        Version jreVersion   = new Version(System.getProperty("java.version"));
        int     compareValue = jreVersion.compareTo(Version.JRE_1_4_2_05);

        // The prefix must end in a separator because the id generator appends "$$xq_" and a
        // sequence number directly after it.
        CLASS_PATH = (compareValue >= 0) ? "com.drabenix.xquery.gen." :"com/drabenix/xquery/gen/";
    }


    /**
     * Accessor method for the private member field m_xqueryBufferAllocator.
     *
     * @return A reference to the Memory Management Sub-System.
     */
    public final XQueryBufferAllocator getBufferAllocator()
    {
        return m_xqueryBufferAllocator;
    }

    /**
     * Initialize this XQueryEngine instance to it's default state.
     *
     * @param  executionContext The external execution context of the engine.
     * @param  functionRegistry The function registry used by the engine.
     * @throws TLException Thrown if the XQuery engine fails to initialize.
     */
    public void initialize(final ExecutionContext executionContext,
                           FunctionRegistry functionRegistry) throws TLException
    {
        // Only checked when assertions are enabled; with them off a null context fails later
        // inside InternalExecutionContext or the memory setup.
        assert executionContext != null : "XQueryEngine::initialize(): executionContext is null.";
        
        // No null check here; a null registry fails below at initialize, after the allocator and
        // notifier have been built.
        m_functionRegistry = functionRegistry;

        //  Create the internal execution context.
        m_executionContext = new InternalExecutionContext(m_functionRegistry, executionContext);

        //  Initialize the unique id generator for generated classes.
        final CharArrayReference classPreamble = new CharString(CLASS_PATH + "$$xq_");
        // Every statement, stored procedure and getUniqueId call draws from this single generator,
        // so all ids share one sequence and one class preamble.
        m_uniqueIdGenerator = new UniqueIdGenerator(classPreamble);

        //  Initialize the Memory Management Sub-System.
        this.initializeMemoryManagement();
        
        m_xqueryEventNotifier = new XQueryEventNotifier();
        
        //create the query event broadcast manager and start it
        final String broadcast = System.getProperty("query-broadcast");
        
        // Broadcasting is opt-in through the query-broadcast system property; without it the
        // notifier is created but never activated.
        if (broadcast != null)
        {
            m_xqueryEventBroadcast= new XQueryEventBroadcast(broadcast);
            m_xqueryEventNotifier.addEventListener(m_xqueryEventBroadcast);
            // The listener is attached before activation so the broadcaster sees the first event
            // the notifier sends.
            m_xqueryEventNotifier.activate();
        }
        else
        {
            // Kept null on purpose, since shutdown uses this field to decide whether the notifier
            // needs deactivating.
            m_xqueryEventBroadcast= null;
        }
        
        // The function registry, parser registry and index registry are initialized against the
        // internal context, not the caller's, so they see the wrapped registry.
        m_functionRegistry.initialize(m_executionContext);

        // Prepared statements and stored procedures share this one cache of CACHE_SIZE entries, so
        // heavy use of one kind can evict the other.
        m_queryStore = new LRUCache(CACHE_SIZE);
        
        m_parserRegistry = new ParserRegistry();        
        m_parserRegistry.initialize(m_executionContext);

        m_indexRegistry = new IndexRegistry();
        m_indexRegistry.initialize(m_executionContext);
   }

   
   /**
    * Shutdown this XQueryEngine instances.
    *
    * @throws TLException Thrown if the XQuery engine fails to shutdown.
    */
   public void shutdown() throws TLException
   {
       // Cached statements are closed first, while the function registry and allocator they may
       // use are still alive.
       this.flushQueryStore();
              
       m_functionRegistry.shutdown();
       m_functionRegistry = null;
       
       if (m_xqueryEventBroadcast != null)
       {
           // Deactivation mirrors initialize and only happens when a broadcaster was created.
           m_xqueryEventNotifier.deactivate();
           m_xqueryEventNotifier.removeEventListener(m_xqueryEventBroadcast);
           m_xqueryEventBroadcast.stop();
       }
       
       //  Shutdown the Memory Management Sub-System.
       m_xqueryBufferAllocator.shutDown();

       // Fields are cleared, so any call other than a new initialize after shutdown meets null
       // references.
       m_executionContext    = null;
       m_parserRegistry      = null;
       m_indexRegistry = null;
   }
   
   /**
    * Method to create a transient query.  The query is compiled and executed
    * directly from the character buffer passed in.  There is no caching of
    * the query performed.
    *
    * @param  queryStatement The query statement to be executed.
    * @return A reference to the newly created query.
    */
   public XQueryStatement createTransientQuery(final CharArrayReference queryStatement) throws TLException
   {
       // Not added to the query store, so the caller alone owns this statement and must close it.
       return new ConcreteXQueryStatement(this, m_uniqueIdGenerator.generate(), queryStatement, m_xqueryEventNotifier);
   }
   
   /**
    * Method to create a prepared query.  The query is associated with the
    * prepared query cache and receives a unique id which can then be used
    * to retrieve the query.
    *
    * @param  queryStatement The query statement to be executed.
    * @return A reference to the newly prepared query.
    */
   public XQueryStatement createPreparedQuery(final CharArrayReference queryStatement)
   {
       //create a prepared query backed by the query cache
       return (new PreparedXQueryStatement(this, m_uniqueIdGenerator.generate(), queryStatement,
                                                m_xqueryEventNotifier,
                                                m_queryStore));
   }
   
   /**
    * Method to retrieve a given query out of the prepared query cache.
    *
    * @param  xqueryId The parameter the uniquely identifies the query.
   * @return A reference to the query.
    */
   public XQueryStatement retrievePreparedQuery(final CharArrayReference xqueryId)
   {
      // Returns null when the id was never stored or has been evicted from the LRU cache.
      return ((XQueryStatement)m_queryStore.get(xqueryId));
   }
   
   /**
    * Method to create an indexed stored procedure.  The procedure is 
    * associated with the URI passed in.
    *
    * @param  storageURI The URI to parsed and associated with the query.
    * @param  queryStatement The query statement representing the query to be stored.
    * @return A reference to the newly created query.
    */
   public XQueryStatement createStoredQuery(final CharArrayReference storageURI,
           final CharArrayReference queryStatement)
   {
       return (new StoredProcedure(this, storageURI, m_uniqueIdGenerator.generate(), queryStatement, m_xqueryEventNotifier));
   }
   
   /**
    * Remove a StoredProcedure from the cache.
    * If the StoredProcedure has been pre-loaded but modified from the on disk representation,
    * and should be re-loaded from disk, this can be called to force it to be loaded at next use.
    * @param name the name of the StoredProcedure
    */
   public void removeStoredQueryFromCache(final CharArrayReference name)
   {
       // Removal only drops the cache entry; the removed statement is not closed here.
       m_queryStore.remove(name);
   }

   /**
    * Method to retrieve an already stored query.  If the query is not
    * cached then it is retrieved and cached at this point.
    *
    * @param  storageURI The parameter the uniquely identifies the stored query.
    * @return A reference to <code>StoredProcedure</code> for the query.
    */
   public synchronized XQueryStatement retrieveStoredQuery(final CharArrayReference storageURI)
   throws TLException
   {
       // The method is synchronized so two threads missing on the same URI do not both build and
       // cache a procedure.
       StoredProcedure storedProcedure = (StoredProcedure) m_queryStore.get(storageURI);

       if (storedProcedure == null)
       {
           //retrieve the stored procedure and add it to the cache
           storedProcedure = new StoredProcedure(this, storageURI, m_uniqueIdGenerator.generate(), m_xqueryEventNotifier);
           // Retrieval runs before the add, so a failing retrieve throws and leaves nothing cached
           // for that URI.
           storedProcedure.retrieve();
           m_queryStore.add(storageURI, storedProcedure);
       }

       return (storedProcedure);
   }
   
   
    /**
     * Creates a Staged XQuery Statement.
     *
     * @param statement The statement of the staged XQuery execution.
     * @return A reference to a <code>StagedXQueryStatement</code> instance.
     * @throws TLException Thrown if the staged statement fails to be created.
     */
    public final
    StagedXQueryStatement createStagedQuery(final CharArrayReference statement) throws TLException
    {
        return new StagedXQueryStatement(this, m_uniqueIdGenerator.generate(), statement, m_xqueryEventNotifier);
    }

    /**
     * Accessor method for the private member field m_executionContext.
     *
     * @return A reference to the execution context.
     */
    public final ExecutionContext getExecutionContext()
    {
        return m_executionContext;
    }
    
    /**
    * Accessor method for the m_functionRegistry member field.
    * @return A reference to the function registry.
    */
    public final FunctionRegistry getFunctionRegistry()
    {
        return m_functionRegistry;
    }

    /**
     * Provides the current runtime context.
     *
     * @return A reference to the current runtime context.
     */
    public final QueryRuntime getCurrentRuntime()
    {
        // If the DynamicContext has been initialized then we are running
        //  optimized code, so just hand back the current context.
        final QueryRuntime currentRuntime =
                (DynamicContext.isInitialized()) ?
                        DynamicContext.getInstance() :
                        new DefaultSystemContext(m_executionContext);

        return currentRuntime;
    }

   /**
    * Given a content type, get a factory which can create parsers
    * for the various types.
    * @param contentType - the content type associated with the parser type,
    *                      must not be null
    */
    public final ParserFactory getParserFactory(CharArrayReference contentType)
    {
        assert contentType != null : "XQueryEngine::getParserFactory(): contentType is null.";
		// Uses the parser registry, which is null after shutdown.
		return m_parserRegistry.acquire(contentType);
    }

    /**
     * Generate the next ID in our internal sequence.
     * @return the generated identifier.
    */
    public final CharArrayReference getUniqueId()
    {
        return (m_uniqueIdGenerator.generate());
    }

    /**
     * Accessor for the event notifier.
     * @return The notifier.
    */
    public final XQueryEventNotifier getEventNotifier()
    {
        return m_xqueryEventNotifier;
    }
    
    /**
     * Fill in all the JavaMetaNode information.  This can't be done until
     * the engine is completely started because the registry is needed
     * to handle type information.
     * @throws TLException
     */
    public void startup() throws TLException
    {
        // Must run after initialize, since it needs the internal context and the function
        // registry.
        QueryRuntime      queryRuntime = new DefaultSystemContext(m_executionContext);
        JavaFunctionParser javaFnParser = new JavaFunctionParser(queryRuntime);
        XSString docuri = new XSString();

        // if somebody has registered an override function manager, use it
        JavaFunctionManager javaManager = m_executionContext.getJavaFunctionManager();
        // With no Java function manager registered, startup does nothing.
        if (javaManager != null)
        {
            InputSequence outSeq = javaManager.getDescriptors(queryRuntime);
            javaFnParser.setRegistry(m_functionRegistry);
            try
            {
                // The argument values to create are passed as they stand.
                outSeq.create(AxisTypes.SELF, InputMode.NAVIGATE_ALL, false);
                outSeq.includeMetaNode(0, 0);
                outSeq.start();
                while (outSeq.next())
                {
                    outSeq.getDocumentURI(docuri);
                    // Each descriptor document is keyed by the text after the last slash of its
                    // document URI.
                    javaFnParser.initialize(queryRuntime, extractUniqueId(docuri));

                    outSeq.storeAll(javaFnParser, 0);
                    // Each document is finished before the next one is read, so the parser holds
                    // one function at a time.
                    javaFnParser.setComplete();
                }
            }
            catch (TLException ex)
            {
                // A failure stops registration of the remaining descriptors but is only logged;
                // startup itself does not throw for it.
                Log log = m_executionContext.getLog();
                if (log.isLoggingEnabledForError())
                {
                    log.error("Startup Java function descriptor registration", ex);
                }
            }
            finally
            {
                // The sequence is ended on both the normal and the failure path.
                outSeq.end();
            }
        }
    }

    /**
     * Access to the internal index registry.
     * @return The internal index registry.
     */
    public final IndexRegistry getIndexRegistry()
    {
        return m_indexRegistry;
    }


    /**
     * Extract the unique portion of the document URI
     * @param docuri The full document URI to process.
     * @return The sub-sequence for the final portion of the document URI which should be 
     * the unique ID for this function.  If not found just return the original document URI.
     */
    private final CharArrayReference extractUniqueId(CharArrayReference docuri)
    {
        // need to find last / and use the string after that
        final int docuriLength = docuri.length();
        // Scans from the end so the last slash wins; for "a/b/fn1" the result is "fn1", and a
        // trailing slash gives an empty sub-sequence.
        for (int index = docuriLength - 1; index >= 0; index--)
        {
            if (docuri.charAt(index) == '/')
                return docuri.getSubSequence(index + 1, docuriLength);
        }
        
        // With no slash present the whole URI is used as the id.
        return (docuri);
    }
    
    /**
     * Flushes out the query store
     */
    private void flushQueryStore()
    {
        if (m_queryStore != null)
        {
            // Locks on the cache object itself, so other code iterating it under the same lock is
            // kept out during the flush.
            synchronized (m_queryStore)
            {
                final Iterator iterator = m_queryStore.iterator();

                while (iterator.hasNext())
                {
                    final XQueryStatement xqueryStatement = (XQueryStatement)iterator.next();
                    // The entry is removed before closing, so a statement whose close fails is
                    // still dropped from the cache.
                    iterator.remove();
                    
                    try
                    {
                        // Close failures are swallowed so one bad statement does not stop the rest
                        // from being flushed.
                        xqueryStatement.close();
                    }
                    catch (TLException chainableException)
                    {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * This method does whatever is needed to get a buffer allocator in place and ready for use.
     */
    private
    final void initializeMemoryManagement()
    {
        // Depends on the internal execution context, so initialize must create that context before
        // calling this.
        assert m_executionContext != null : "XQueryEngine::initializeMemoryManagement(): m_executionContext is null.";

        m_executionContext.getLog().info("Initializing Memory Management Sub-System.");

        // This call returns whatever XQueryAllocator-implementing object is appropriate.
        m_xqueryBufferAllocator = BufferManager.newInstance(m_executionContext);

        // The allocator is set up with the same context it was chosen from.
        m_xqueryBufferAllocator.initialize(m_executionContext);
   }
}
