/*
 * Exposes a function argument to generated code. A singleton argument is read straight from its
 * local slot. For a multi-item argument, render allocates a proxy input, and the initializer it
 * registers lets preamble create that proxy. Render then copies the argument's items into it and
 * completes it. It also sets the entry point that consumers jump back to, and leaves the proxy and
 * the result of its next call on the stack. resetProvider rewinds the proxy and cleanUp ends it.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.cache.NodeIdentity;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.InputMode;

/**
 *	Provider &quot;Argument Provider&quot;
 *
 */
public class ArgumentProvider extends AbstractProvider
    implements Refinable
	{
	/**
	 * ArgumentProvider objects are created with an index used to find
	 * their input in the calling context (otherwise known as an argument number)
	 * and a flag noting that traversal of the input must always be exhaustive. 
	 */
	public ArgumentProvider( CharArrayReference lexical, short index, QName name, boolean isSingleton, int type, boolean toBeExhausted )
		{
		super( lexical );
		m_argIndex = index;
		// Example: argument index 3 uses local 3 for the input and local 4 for its status int; a
		// singleton has no status local and gets -1.
		m_statusIndex = (isSingleton == true) ? -1 : (short)((int)index + 1);
		m_name = name.getLocalName();
		m_singleton = isSingleton;
		m_type = type;
		m_childCount = 0;
		m_exhaust = toBeExhausted;
		m_setsEntryPoint = true;
		}
	
	public ByteCodeOutputStream preamble( CompilerCache m_cache, ByteCodeOutputStream code )
		{
		// render must run first, since it allocates the proxy local; an index of 0 trips this.
		assert(m_proxyIndex > 0): "CacheRedirect::preamble(): m_proxyIndex not initialized.";
		ConstantPool pool = m_cache.getConstantPool();
		assert(pool != null): "CacheRedirect::preamble(): constantPool not initialized.";
		StaticContext md = StaticContext.getInstance();
		// With the cache proxy each argument gets a fresh number, otherwise every proxy is asked
		// for with 1.
		int cacheID = StaticContext.getInstance().getUseCacheProxy() ? md.getNextURINumber() : 1;
		CodeGenerator.pushInteger( cacheID, code, pool );
		CodeGenerator.invokeStatic( DynamicUtility.CLASS_NAME, DynamicUtility.GET_PROXY_METHOD, DynamicUtility.GET_PROXY_SIG, code, pool );
		code.write( 89 ); // dup
		// The proxy is created for the child axis in navigate-all mode before its meta-nodes are
		// included and it is stored.
		CodeGenerator.pushInteger( AxisTypes.CHILD, code, pool );
		CodeGenerator.pushInteger( InputMode.NAVIGATE_ALL, code, pool );
		code.write( 4 ); // iconst_1
		code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_CREATE, m_cache ) );
		includeMetaNodes( m_cache, code, null );
		CodeGenerator.aStore( code, m_proxyIndex );
		return(code);
		}
		
   	protected ByteCodeOutputStream render( CompilerCache m_cache, ByteCodeOutputStream code )
   		{
		if (!m_singleton)
			{
			ConstantPool pool = m_cache.getConstantPool();
			m_proxyIndex = m_cache.useFreeLocalIndex();
			// Registering the initializer makes preamble create the proxy in the local just
			// allocated.
			m_cache.addInitializer( this );
			CodeGenerator.aLoad( code, m_proxyIndex );	
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_START, m_cache ) );
			int alreadyFilled = 0;
			CodeGenerator.iLoad( code, m_statusIndex );
			// A zero status bypasses the identity calls and the copy loop, and the proxy goes
			// straight to completion.
			code.write( -103 ); // ifeq
			alreadyFilled = code.leap();
			short setIdIndex = -1;
			// The identity is set from the argument input only for the copy and is cleared with
			// null afterwards.
			if (StaticContext.getInstance().getUseCacheProxy() == true)
				{
				// get a cache proxy identity
				short nodeIndex = pool.addClass( NodeIdentity.CLASS );
				setIdIndex = pool.addInterfaceMethodRef( nodeIndex, NodeIdentity.SET_UNIQUE_ID_FROM_INPUT_SEQUENCE );
				CodeGenerator.aLoad( code, m_proxyIndex );
				CodeGenerator.cast( NodeIdentity.class, code, pool );
				CodeGenerator.aLoad( code, m_argIndex );
				code.invokeInterface( setIdIndex, 1 );
				}		
			// Loop head: each pass calls store-all from the argument into the proxy with a 0 flag.
			int loop = code.size();
			CodeGenerator.aLoad( code, m_argIndex );
			CodeGenerator.aLoad( code, m_proxyIndex );
			code.write( 3 ); // iconst_0
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_STORE_ALL, m_cache ) );
			// With exhaustion required, the argument is advanced and the copy repeats while next
			// returns nonzero; otherwise one store is made.
			if (m_exhaust)
				{
				CodeGenerator.aLoad( code, m_argIndex );
				code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_NEXT, m_cache ) );
				if (Debug.DEBUG == true)
					Debug.render( m_cache, code, code.size(), Debug.REPORT_INT );
				code.write( -102 ); // ifne
				// The offset is relative to the ifne opcode, one before the current size. With
				// loop at 40 and ifne at 57, the size is 58 and the offset is 40 - 58 + 1 = -17,
				// landing on 40.
				code.appendShort( loop - code.size() + 1 );
				}
			if (StaticContext.getInstance().getUseCacheProxy() == true)
				{
				// clear the identity in the cache proxy
				CodeGenerator.aLoad( code, m_proxyIndex );
				CodeGenerator.cast( NodeIdentity.class, code, pool );
				code.write( 1 ); // aconst_null
				code.invokeInterface( setIdIndex, 1 );
				}
			code.land( alreadyFilled );
			CodeGenerator.aLoad( code, m_proxyIndex );
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUTPUT_COMPLETE, m_cache ) );
			// Consumers that take control jump back here, so later passes read the proxy again
			// rather than copying the argument again.
			setEntryPoint( code, m_cache );
			// Leaves the proxy under an int, the same shape that push loads.
			CodeGenerator.aLoad( code, m_proxyIndex );
			CodeGenerator.aLoad( code, m_proxyIndex );
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_NEXT, m_cache ) );
			if (Debug.DEBUG == true)
				{ 
				Debug.render( m_cache, code, code.size(), Debug.REPORT_INT ); 
				}
			}
		return(code);
		}
	
   	public void cleanUp( CompilerCache m_cache, ByteCodeOutputStream code )	
		{
		// Only a multi-item argument allocates a proxy, so nothing is emitted for a singleton.
		if (m_proxyIndex > 0)
			{
			CodeGenerator.aLoad( code, m_proxyIndex );
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_END, m_cache ) );
			}
		}
		
	public boolean isChildReference()
		{ return(false); }
		
	public void render( QNameTable m_nameTable, OutputSequence m_xmlSequence, int depth )
		throws TLException
		{
		assert(m_nameTable != null): "Indirect::render(): nameTable is null.";
		assert(m_xmlSequence != null): "Indirect::render(): outputSequence is null.";
		QName elementName = m_nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME );
		QName localName = m_nameTable.get( null, INDEX );
		QName nameName = m_nameTable.get( null,NAME );
		QName singName= m_nameTable.get( null, IS_EXACTLY_ONE );
		// The index, name and single-item flag are written as attributes one level below the
		// element.
		XSInteger index = new XSInteger();
		m_xmlSequence.storeElement( Physical.NAMESPACE_PREFIX, elementName, depth, null, true );
		index.attachInteger( m_argIndex );
		m_xmlSequence.storeAttribute( null, localName, index, depth + 1, null, null, true );
		m_xmlSequence.storeAttribute( null, nameName, m_name, depth + 1, null, null, true );
		m_xmlSequence.storeAttribute( null, singName, isSingleton() ? XSBoolean.TRUE : XSBoolean.FALSE, depth + 1, null, null, true );
		}
    
    public final boolean isRefinable()
        { return(true); }
        
   	public ChildReference direct( CharArrayReference lexical, int axis, int inputMode, MetaReferenceSet m_metaNodes, int type )
		{ return(new UDFReference( lexical, this, axis, inputMode, m_metaNodes, type, false )); }

   	public void resetProvider( CompilerCache m_cache, ByteCodeOutputStream code )
   		{ 
		if (!m_singleton)
			{
			CodeGenerator.aLoad( code, m_proxyIndex );
			// Rewinds the proxy so its items can be read again; a singleton has nothing to rewind.
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_RESET, m_cache ) );
			}
   		}
   		
    public void reference( ByteCodeOutputStream code, CompilerCache m_cache )
		{
		assert !m_singleton: "ArgumentProvider::reference - cannot take a reference off anatomic value.";
		CodeGenerator.aLoad( code, m_proxyIndex );
		}
		
	public boolean isSingleBinding()
		{ return(false); }
		
	public MetaReferenceSet getIncluded()
		{ return(INCLUDE_ALL);	}
		
    public short getStackUsage()
        { return(65 - 5); }
        
    public short getStackNetUsage()
        { return(0); }
		
	public boolean isSingleton()
		{ return(m_singleton); }
		
	public void push( CompilerCache m_cache, ByteCodeOutputStream code )
		{ 
		// A multi-item argument is seen as the proxy under the argument's status int, and a
		// singleton as its own local.
		if (!m_singleton)
			{
			CodeGenerator.aLoad( code, m_proxyIndex );
			CodeGenerator.iLoad( code, m_statusIndex );
			}
		else
			CodeGenerator.aLoad( code, m_argIndex );
		}
		
    public int getType()
        { return(m_type); }
        
	public Source getOrigin()
		{ return(this); }
		
	public Provider indirect( int inputMode, int type, boolean isExactlyOne )
		{
		// Multi-item, non-singleton arguments are read through a UDFReference over the proxy; for
		// input modes 0 and 4 and for singletons the default indirection is used.
		if (!m_singleton && (inputMode != InputMode.NAVIGATE_CONTEXT) && (inputMode != InputMode.NAVIGATE_ALL))
			return(new UDFReference( m_name, this, AxisTypes.SELF, inputMode, getIncluded(), type, true )); 
		else
 			return(super.indirect( inputMode, type, isExactlyOne ));
		}
		
	/**
	 * Pre-increment, so the first call returns 1.
	 */
	protected int getNextIndex()
		{ return(++m_childCount); }
		
	/**
	 * Local slot holding the argument's value or input.
	 */
	private final short m_argIndex;
	/**
	 * Local slot of the status int, or -1 for a singleton.
	 */
	private final short m_statusIndex;
	private final CharArrayReference m_name;
	private final boolean m_singleton;
	private final int m_type;
	private int m_childCount;
	/**
	 * 0 until render allocates the proxy local; preamble and cleanUp test it.
	 */
	private short m_proxyIndex;
	/**
	 * When true the copy loop drains the argument instead of storing once.
	 */
	private boolean m_exhaust;
	
	private static final CharArrayReference LOCAL_NAME = new CharString( "argument-provider" );
	private static final String INDEX = "index";
	private static final String NAME = "name";
	private static final String IS_EXACTLY_ONE = "is-exactly-one";
	}
