/*
 * Records XQuery results in an in-memory renderer as numbered cache entries and later hands them
 * back as navigable InputSequence views. A caller opens an entry with createCacheEntry, fills it
 * through render or the OutputSequence store callbacks, and closes it with endCacheEntry, which
 * may list it in the CacheDescriptor. getVirtualSequence builds readers over that descriptor, and
 * flush or close discard its entries. The flags m_isAllFooterRequired, m_isStreamed and
 * m_useExistingHeader are shared by the store methods to decide when a top-level node opens a new
 * header/footer chunk. The static ClassInfo and MethodInfo constants describe the public methods
 * for the code generator.
 */
package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;

public class Cache implements OutputSequence, NodeIdentity
{
	/**
	 * Class handles filled lazily by the static initializers below; each expression loads a class
	 * only while its field is still null, so the first initializer to need a class loads it.
	 */
	static Class cacheClass;
	
	static Class queryRuntimeClass;
	
	static Class cacheEntryClass;
	
	static Class itemClass;
	
	static Class inputSequenceClass;
	
	static Class cacheDescriptorClass;
	
	static Class cacheSequenceClass;
	
	/**
	 * Runs first among the static initializers, so it loads Cache and fills cacheClass for the
	 * constants further down.
	 */
	public static final CharArrayReference CP_NAME = CodeGenerator.internalizeClassName( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )) );
	
	protected final QueryRuntime m_queryRuntime;
	
	protected CacheRenderer m_cacheRenderer;
	
	protected CacheDescriptor m_cacheDescriptor;
	
	/**
	 * Id given to the next entry; starting at 0 and growing by one per createCacheEntry, ids
	 * follow creation order, which CacheDescriptor.set relies on when merging by id.
	 */
	protected int m_counter;
	
	/**
	 * True while a header from putAllHeader is open without its footer; closePriorContent writes
	 * that footer and clears the flag.
	 */
	protected boolean m_isAllFooterRequired;
	
	/**
	 * True after the last store call reported incomplete content, so the next depth-0 call
	 * continues the same chunk instead of opening a new one.
	 */
	protected boolean m_isStreamed;
	
	/**
	 * Set once a header has been written ahead of time, by setUniqueIdFromInputSequence or
	 * storeDocument, so that the first depth-0 element or binary goes into it; most store calls
	 * clear it.
	 */
	protected boolean m_useExistingHeader;
	
	/**
	 * Constructor number, or -1; when non-negative, document URIs are generated and node ids are
	 * read from rendered items.
	 */
	private int m_constructor;
	
	/**
	 * Count of URIs generated for this constructor; it is pre-incremented, so after the
	 * constructor's "_0" the next generated URI ends in "_1".
	 */
	private int m_instance;
	
	public Cache( QueryRuntime queryRuntime )
	{
		// -1 means no constructor number, so no document URIs are generated.
		this( queryRuntime, -1 );
	}
	
	public Cache( QueryRuntime queryRuntime, int constructor )
	{
		assert ((queryRuntime != null) ) : "Cache(): queryRuntime is null.";
		
		m_queryRuntime = queryRuntime;
		m_cacheRenderer = new InMemoryCacheRenderer( queryRuntime.getBufferAllocator() );
		m_cacheDescriptor = new CacheDescriptor();
		m_constructor = constructor;
		// For example, constructor 3 gives "i3_0" as the URI of the first chunk.
		if ( constructor >= 0 )
		{
			m_cacheRenderer.setDocURI( "i" + constructor + "_0" );
		}
	}
	
	/**
	 * Does nothing while a pending header is to be reused. With null input, it only sets a fresh
	 * URI (null without a constructor) and node id 0, leaving the header to markAllChunk. With an
	 * input, it copies the input's unique id and opens a header that the next element or binary
	 * store reuses.
	 */
	public void setUniqueIdFromInputSequence( InputSequence inputSequence ) throws TLException
	{
		if ( !m_useExistingHeader )
		{
			if ( inputSequence == null )
			{
				// For example, constructor 3 on its second generated call gives "i3_2".
				m_cacheRenderer.setDocURI( (m_constructor > -1)?
					("i"+Integer.toString(m_constructor)+"_"+Integer.toString(++m_instance)):null);
				m_cacheRenderer.setNodeId( 0 );
			}
			else
			{
				UniqueId uid = inputSequence.getUniqueId();
				// The open chunk must get its footer before the URI and node id change for the
				// next one.
				closePriorContent();
				m_cacheRenderer.setDocURI( uid.getDocumentId().toString() );
				m_cacheRenderer.setNodeId( uid.getUniqueId() );
				m_cacheRenderer.putAllHeader( 0 );
				m_isAllFooterRequired = true;
				m_useExistingHeader = true;
			}
	    }
	}
	
	/**
	 * Creates a cache entry and starts rendering it
	 * 
	 * @param sequenceCount
	 * @return the new cache entry
	 */
	public CacheEntry createCacheEntry( int sequenceCount )
	{
		assert ((m_cacheRenderer != null) ) : "HashJoinTable::createCacheEntry(): m_cacheRenderer is null.";
		
		// create cache entry
		CacheEntry cacheEntry = new InMemoryCacheEntry( m_counter, sequenceCount );
		// Incremented after the entry takes its id, so the first entry has id 0.
		m_counter++;
		
		// start the cache entry
		m_cacheRenderer.start( cacheEntry );
		
		return cacheEntry;
	}
	
	public void endCacheEntry( CacheEntry cacheEntry, boolean addToDescriptor )
	{
		assert ((m_cacheRenderer != null) ) : "HashJoinTable::endCacheEntry(): m_cacheRenderer is null.";
		assert ((cacheEntry != null) ) : "HashJoinTable::endCacheEntry(): cacheEntry is null.";
		
		// An open chunk has to be footered inside the entry, before the renderer ends it.
		closePriorContent();
		
		// Entries not added here are neither returned by the descriptor-based getVirtualSequence
		// calls nor flushed by flush.
		if ( addToDescriptor )
		{
			m_cacheDescriptor.add( cacheEntry );
		}
		
		// end the cache entry
		m_cacheRenderer.end( cacheEntry );
	}
	
	/**
	 * Writes one item into the current entry in a form chosen by inputMode; content is passed to
	 * the renderer's header, and unknown modes throw.
	 */
	public void render( Item item, int inputMode, int content ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::render(): m_cacheRenderer is null.";
		assert ((item != null) ) : "Cache::render(): item is null.";
		int  nodeId = -1;
		// With a constructor number, the node id comes from the item's unique id (0 if it has
		// none), and the URI is replaced only when content is 0; otherwise nodeId stays -1.
		if ( m_constructor != -1 )
        {
          UniqueId uid = item.getUniqueId();
          if ( uid != null )
          {
            if ( content == 0 )
              m_cacheRenderer.setDocURI( uid.getDocumentId() != null ? uid.getDocumentId().toString() : null );
            nodeId = uid.getUniqueId();
          }
          else
            nodeId = 0;
        }
			
		switch ( inputMode )
		{
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			{
				m_cacheRenderer.putAllHeader( content, nodeId );
				((InputSequence)item).storeAll( m_cacheRenderer, 0 );
				m_cacheRenderer.putAllFooter();
				break;
			}
			case 1:
			case 8:
			{
				// Modes 1 and 8 store only a content header and the item's typed value, without a
				// header/footer pair.
				m_cacheRenderer.putContentHeader( content, item );
				m_cacheRenderer.storeTypedValue( item.getTypedValue() );
				break;
			}
			default:
			{
				throw new UnsupportedOperationException();
			}
		}
	}
	
	/**
	 * Reads from this cache's own descriptor.
	 */
	public InputSequence getVirtualSequence( int id, int inputMode )
	{
		return getVirtualSequence( id, m_cacheDescriptor, inputMode );
	}
	
	public InputSequence getVirtualSequence( int id, CacheDescriptor cacheDescriptor, int inputMode )
	{
		// Modes 0, 4, 9 and 11 give NavAllCacheSequence; 1, 3, 5, 6, 8 and 10 give
		// NavContentCacheSequence, which also receives the mode.
		switch ( inputMode )
		{
			case 0:
			case 4:
			case 9:
			case 11:
			{
				return new NavAllCacheSequence( m_queryRuntime, cacheDescriptor, id );
			}
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 10:
			{
				return new NavContentCacheSequence( m_queryRuntime, cacheDescriptor, id, inputMode );
			}
			default:
			{
				throw new UnsupportedOperationException();
			}
		}
	}
	
	public final InputSequence getVirtualSequence( int id, CacheSequence parent, int inputMode )
	{
		return getVirtualSequence( id, parent, m_cacheDescriptor, inputMode );
	}
	
	/**
	 * Uses the same mode mapping as the root form but ties the sequence to a parent; an unknown
	 * mode returns null when assertions are off instead of throwing.
	 */
	public final InputSequence getVirtualSequence( int id, CacheSequence parent, CacheDescriptor cacheDescriptor, int inputMode )
	{
		switch ( inputMode )
		{
			case 0:
			case 4:
			case 9:
			case 11:
			{
				return new NavAllCacheSequence( m_queryRuntime, cacheDescriptor, id, parent );
			}
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 10:
			{
				return new NavContentCacheSequence( m_queryRuntime, cacheDescriptor, id, parent, inputMode );
			}
			default:
			{
				assert false : "Cache::getVirtualSequence(): unsupported input mode.";
				return null;  // shouldn't reach here, just making compiler happy
			}
		}
	}
	
	/**
	 * Empties the descriptor but keeps the renderer, so new entries can still be created
	 * afterwards.
	 */
	public void flush()
	{
		assert ((m_cacheDescriptor != null) ) : "Cache::flush(): m_cacheDescriptor is null.";
		
		m_cacheDescriptor.flush();
	}
	
	/**
	 * After this, both the descriptor and the renderer are null, so any later call that uses them
	 * fails.
	 */
	public void close()
	{
		assert ((m_cacheDescriptor != null) ) : "Cache::flush(): m_cacheDescriptor is null.";
		
		m_cacheDescriptor.flush();
		m_cacheDescriptor = null;
		
		m_cacheRenderer.release();
		m_cacheRenderer = null;
	}
	
	/**
	 * Adds the entry returned by the sequence's shadow() without rendering anything.
	 */
	public void shadow( CacheSequence cacheSequence )
	{
		assert ((cacheSequence != null) ) : "ShadowCache::shadow(): cacheSequence is null.";
		
		m_cacheDescriptor.add( cacheSequence.shadow() );
	}
	
	public final QNameTable getNameTable()
	{
		return m_queryRuntime.getNameTable();
	}
	
	/**
	 * Opens a new chunk for the document and sets m_useExistingHeader so that the first depth-0
	 * element reuses it.
	 */
	public void storeDocument( CharArrayReference documentURI ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeDocument(): m_cacheRenderer is null.";
		
		closePriorContent();
		
		m_cacheRenderer.putAllHeader( 0 );
		m_isAllFooterRequired = true;
		m_cacheRenderer.storeDocument( documentURI );
		m_useExistingHeader = true;
	}
	
	public void storeNamespace( CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup markUp, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeNamespace(): m_cacheRenderer is null.";
		
		m_cacheRenderer.storeNamespace( prefix, namespaceURI, depth, markUp, isComplete );
	}
	
	public void storeAttribute( CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, AttributeMarkup markUp, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeAttribute(): m_cacheRenderer is null.";
		
		// At depth 0 a new chunk starts unless the previous top-level call left content
		// incomplete.
		if ( depth == 0 && m_isStreamed == false )
			markAllChunk();
		
		m_useExistingHeader = false;
			
		m_cacheRenderer.storeAttribute( prefix, name, value, depth, typeAnnotation, markUp, isComplete );
		
		// For example, text sent in two parts: the first call, with isComplete false, sets
		// m_isStreamed, so the second depth-0 call skips markAllChunk and stays in the same chunk.
		m_isStreamed = !isComplete;
	}
	
	public void storeBinary( CharArrayReference contentType, byte[] data, int off, int len, int depth, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeBinary(): m_cacheRenderer is null.";
		
		// Element and binary stores test m_useExistingHeader instead. A depth-0 node after a
		// pre-written header goes into that header, and the else branch clears the flag, so the
		// next depth-0 node gets its own chunk.
		if ( depth == 0 && m_useExistingHeader == false )
			markAllChunk();
		else
			m_useExistingHeader = false;
			
		m_cacheRenderer.storeBinary( contentType, data, off, len, depth, isComplete );
		
		m_isStreamed = !isComplete;
	}
	
	public void storeCData( CharArrayReference data, int depth, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeCData(): m_cacheRenderer is null.";
		
		// Unlike text and attributes, the flag is cleared here only when no new chunk is started.
		if ( depth == 0 && m_isStreamed == false )
			markAllChunk();
		else
			m_useExistingHeader = false;
			
		m_cacheRenderer.storeCData( data, depth, isComplete );
		
		m_isStreamed = !isComplete;
	}
	
	public void storeComment( CharArrayReference data, int depth, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeComment(): m_cacheRenderer is null.";
		
		if ( depth == 0 && m_isStreamed == false )
			markAllChunk();
		else
			m_useExistingHeader = false;
			
		m_cacheRenderer.storeComment( data, depth, isComplete );
		
		m_isStreamed = !isComplete;
	}
	
	public void storeElement( CharArrayReference prefix, QName name, int depth, ElementAnnotation elementAnnotation, boolean isNil ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeElement(): m_cacheRenderer is null.";
		
		if ( depth == 0 && m_useExistingHeader == false )
			markAllChunk();
		else
			m_useExistingHeader = false;
			
		m_cacheRenderer.storeElement( prefix, name, depth, elementAnnotation, isNil );
	}
	
	/**
	 * Closes the previous chunk and opens a new one with content 0. For constructed caches, it
	 * first generates a URI and node id 0, unless a pending header makes
	 * setUniqueIdFromInputSequence return early.
	 */
	private void markAllChunk() throws TLException
	{
		closePriorContent();
		
		if (m_constructor > -1)
          setUniqueIdFromInputSequence(null); // for generated NodeId's
            
		m_cacheRenderer.putAllHeader( 0 );
		m_isAllFooterRequired = true;
	}
	
	public void storePI( CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storePI(): m_cacheRenderer is null.";
		
		if ( depth == 0 && m_isStreamed == false )
			markAllChunk();
		
		m_useExistingHeader = false;
			
		m_cacheRenderer.storePI( target, data, depth, whiteSpace, isComplete );
		
		m_isStreamed = !isComplete;
	}
	
	public void storeText( CharArrayReference data, int depth, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeText(): m_cacheRenderer is null.";
		
		if ( depth == 0 && m_isStreamed == false )
			markAllChunk();
		
		m_useExistingHeader = false;
			
		m_cacheRenderer.storeText( data, depth, isComplete );
		
		m_isStreamed = !isComplete;
	}
	
	/**
	 * A no-op, so whitespace neither reaches the renderer nor changes the chunk flags.
	 */
	public void storeWhiteSpace( CharArrayReference data, int depth, boolean isComplete ) throws TLException
	{
		// white space is not cached
	}
	
	public void storeXMLDeclaration( CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeXMLDeclaration(): m_cacheRenderer is null.";
		
		m_cacheRenderer.storeXMLDeclaration( version, encoding, standalone, original );
	}
	
	public void storeDocTypeDeclaration( CharArrayReference name, CharArrayReference externalId, CharArrayReference internalSubSet, DocTypeMarkup markUp, boolean isComplete ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeDocTypeDeclaration(): m_cacheRenderer is null.";
		
		m_cacheRenderer.storeDocTypeDeclaration( name, externalId, internalSubSet, markUp, isComplete );
	}
	
	public void storeTypedValue( TypedValue typedValue ) throws TLException
	{
		assert ((m_cacheRenderer != null) ) : "Cache::storeCData(): m_cacheRenderer is null.";
		
		// A typed value gets its own content header after any open chunk is closed, without a
		// header/footer pair around it.
		m_useExistingHeader = false;
		closePriorContent();
		
		m_cacheRenderer.putContentHeader( 0, typedValue );
		m_cacheRenderer.storeTypedValue( typedValue );
	}
	
	public void setComplete() throws TLException
	{
		// The open chunk is footered before the renderer completes, and the flag is cleared so the
		// next store starts afresh.
		closePriorContent();
		m_useExistingHeader = false;
		m_cacheRenderer.setComplete();
	}
	
	/**
	 * Notifications are ignored.
	 */
	public void notify( Priority priority, TLException exception ) throws TLException
	{
	}
	
	/**
	 * Closes prior content, if available
	 */
	protected final void closePriorContent()
	{
		// The flag keeps the footer to one per header; a second call is a no-op.
		if ( m_isAllFooterRequired )
		{
			m_cacheRenderer.putAllFooter();
			m_isAllFooterRequired = false;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//////////////////////////// code-site constants //////////////////////////
	///////////////////////////////////////////////////////////////////////////
	
	public static final ClassInfo CLASS = new ClassInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )) );
	
	/**
	 * Signatures for generated code; each must match the method it names, as here the
	 * (QueryRuntime, int) constructor.
	 */
	public static final MethodInfo CONSTRUCTOR = new ConstructorInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), new Class[]{queryRuntimeClass != null ? queryRuntimeClass : (queryRuntimeClass = loadClass( "com.drabenix.xquery.QueryRuntime" )), Integer.TYPE} );
	
	public static final MethodInfo FLUSH = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "flush", Void.TYPE );
	
	public static final MethodInfo CREATE_CACHE_ENTRY = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "createCacheEntry", Integer.TYPE, cacheEntryClass != null ? cacheEntryClass : (cacheEntryClass = loadClass( "com.drabenix.xquery.cache.CacheEntry" )) );
	
	public static final MethodInfo RENDER = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "render", new Class[]{itemClass != null ? itemClass : (itemClass = loadClass( "com.drabenix.xml.types.Item" )), int.class, int.class}, Void.TYPE );
	
	public static final MethodInfo END_CACHE_ENTRY = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "endCacheEntry", new Class[]{cacheEntryClass != null ? cacheEntryClass : (cacheEntryClass = loadClass( "com.drabenix.xquery.cache.CacheEntry" )), boolean.class}, Void.TYPE );
	
	/**
	 * ROOT maps to getVirtualSequence(int, int), ROOT_REENTRANT to the form with a
	 * CacheDescriptor, and GET_VIRTUAL_SEQUENCE to the parent form without a descriptor.
	 */
	public static final MethodInfo GET_VIRTUAL_SEQUENCE_ROOT = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "getVirtualSequence", new Class[]{int.class, int.class}, inputSequenceClass != null ? inputSequenceClass : (inputSequenceClass = loadClass( "com.drabenix.xquery.io.InputSequence" )) );
	
	public static final MethodInfo GET_VIRTUAL_SEQUENCE_ROOT_REENTRANT = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "getVirtualSequence", new Class[]{int.class, cacheDescriptorClass != null ? cacheDescriptorClass : (cacheDescriptorClass = loadClass( "com.drabenix.xquery.cache.CacheDescriptor" )), int.class}, inputSequenceClass != null ? inputSequenceClass : (inputSequenceClass = loadClass( "com.drabenix.xquery.io.InputSequence" )) );
	
	public static final MethodInfo GET_VIRTUAL_SEQUENCE = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "getVirtualSequence", new Class[]{int.class, cacheSequenceClass != null ? cacheSequenceClass : (cacheSequenceClass = loadClass( "com.drabenix.xquery.cache.CacheSequence" )), int.class}, inputSequenceClass != null ? inputSequenceClass : (inputSequenceClass = loadClass( "com.drabenix.xquery.io.InputSequence" )) );
	
	public static final MethodInfo SHADOW = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "shadow", cacheSequenceClass != null ? cacheSequenceClass : (cacheSequenceClass = loadClass( "com.drabenix.xquery.cache.CacheSequence" )), Void.TYPE );
	
	public static final MethodInfo CLOSE = new MethodInfo( cacheClass != null ? cacheClass : (cacheClass = loadClass( "com.drabenix.xquery.cache.Cache" )), "close", Void.TYPE );
	
	/**
	 * Turns the checked ClassNotFoundException into an Error, so this can be called from static
	 * field initializers.
	 */
	static Class loadClass( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
