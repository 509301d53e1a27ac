/*
 * Stores an element whose name is fixed at compile time as an integer id plus an optional prefix.
 * store reserves local slots for the prefix and the resolved QName, registers the step with
 * compilerCache.addInitializer, and emits the storeElement call that reads those slots. preamble
 * emits the code that fills them: it builds a CharString from the prefix and resolves the id
 * through DynamicContext.getName. preamble relies on the slot indices store assigns, so store has
 * to run first; render writes the same store-element description as StoreElement.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSUnsignedInt;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Store;

public class StoreElementStatic extends Store
{
	private static final CharArrayReference
		LOCAL_NAME = new CharString( "store-element" );

	private static final String DEPTH = "depth";
	private static final String ISNIL = "is-nil";

	protected CharArrayReference m_prefix;
	/**
	 * Name id handed to DynamicContext.getName at run time to get the QName.
	 */
	protected int m_name;
	protected boolean m_isNil;

	/**
	 * Local variable slots chosen in store; the prefix slot is only allocated when m_prefix is
	 * non-null.
	 */
	protected short m_nameIndex;
	protected short m_prefixIndex;

	private static final String GET_NAME_METHOD = "getName";
	/**
	 * JVM method descriptor: getName takes an int and returns a QName.
	 */
	private static final String GET_NAME_DESCRIPTOR = "(I)Lcom/drabenix/util/xml/QName;";

	/**
	 * Internal class name with slashes, the form constant pool class entries take.
	 */
	private static final String CHAR_STRING = "com/drabenix/util/CharString";


	public StoreElementStatic( CharArrayReference prefix, int name, int depth, boolean isNil, CharArrayReference lexical )
	{
		// The name is static, so null is passed where StoreElement passes its name provider.
		super( null, depth, true, lexical );

		m_prefix = prefix;
		m_name = name;
		m_isNil = isNil;
	}

	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth )
		throws TLException
	{
		assert nameTable != null
			: "PhysicalStoreElement::render(): nameTable is null.";

		assert outputSequence != null
			: "PhysicalStoreElement::render(): outputSequence is null.";

		QName
			storeElement = nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME ),
			depthName = nameTable.get( null, DEPTH ),
			isNil = nameTable.get( null, ISNIL );

		XSUnsignedInt xsUnsignedInt = new XSUnsignedInt();

		xsUnsignedInt.attachInteger( m_depth );

		outputSequence.storeElement( Physical.NAMESPACE_PREFIX, storeElement, depth, null, true );
		outputSequence.storeAttribute( null, depthName, xsUnsignedInt, depth + 1, null, null, true );
		outputSequence.storeAttribute( null, isNil, isNil() ? XSBoolean.TRUE : XSBoolean.FALSE, depth + 1, null, null, true );
	}

	public final short getStackUsage()
	{
		return 64;
	}

	public final short getStackNetUsage()
	{
		return 0;
	}

	public ByteCodeOutputStream preamble( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
	{
		assert compilerCache != null
			: "StoreElementStatic::preamble(): compilerCache is null.";

		assert byteCodeOutputStream != null
			: "StoreElementStatic::preamble(): byteCodeOutputStream is null.";

		// m_nameIndex defaults to 0 until store assigns it, so this only catches a negative index,
		// not an unassigned one.
		assert m_nameIndex >= 0
			: "StoreElementStatic::preamble(): value index is negative.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null
			: "StoreElementStatic::preamble(): constantPool is null.";

		// The DynamicContext class is loaded once and cached in dynamicContextClass; the constant
		// pool gets its internal name and a method reference to getName.
		short
			dynamicContext = constantPool.addClass( CodeGenerator.internalizeClassName( dynamicContextClass == null ? ( dynamicContextClass = classForName( "com.drabenix.xquery.dynamic.DynamicContext" ) ) : dynamicContextClass ) ),
			getName = constantPool.addMethodRef( dynamicContext, GET_NAME_METHOD, GET_NAME_DESCRIPTOR );

		if ( m_prefix != null )
		{
			short
				charString = constantPool.addClass( CHAR_STRING ),
				constructor = constantPool.addMethodRef( charString, ByteCode.INIT, "(Ljava/lang/String;)V" ),
				prefix = constantPool.addString( m_prefix );

			// new, dup, push prefix, invokespecial CharString(String): the dup keeps one reference
			// after the constructor consumes the other, and that reference is stored in the prefix
			// slot.
			byteCodeOutputStream.write( -69 );	// new
			byteCodeOutputStream.appendShort( charString );

			byteCodeOutputStream.write( 89 );	// dup

			CodeGenerator.pushConstant( prefix, byteCodeOutputStream );

			byteCodeOutputStream.write( -73 );	// invokespecial
			byteCodeOutputStream.appendShort( constructor );

			CodeGenerator.aStore( byteCodeOutputStream, m_prefixIndex );
		}

		// getName is invoked virtually on DynamicContext, so local 1 must hold the dynamic
		// context, with m_name as the int argument; the returned QName goes into the name slot.
		CodeGenerator.aLoad( byteCodeOutputStream, (short)1 ); 				// TODO Should be resolved by more robust stack cache
												// TODO Dynamic context should be a member variable rather than a runtime object
		CodeGenerator.pushInteger( m_name, byteCodeOutputStream, constantPool );

		byteCodeOutputStream.write( -74 );	// invokevirtual
		byteCodeOutputStream.appendShort( getName );

		CodeGenerator.aStore( byteCodeOutputStream, m_nameIndex );

		//	m_name resolved to m_nameIndex

		return byteCodeOutputStream;
	}

	public ByteCodeOutputStream store( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
	{
		assert compilerCache != null
			: "StoreElementStatic::render(): compilerCache is null.";

		assert byteCodeOutputStream != null
			: "StoreElementStatic::render(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null
			: "StoreElementStatic::render(): constantPool is null.";

		// Slots are reserved here, during code emission, and read back by preamble.
		if ( m_prefix != null )
		{
			// TODO Move these CompilerCache calls into analysis; look into compilerCache-friendly Plan Tree
			m_prefixIndex = compilerCache.useFreeLocalIndex();
		}

		m_nameIndex = compilerCache.useFreeLocalIndex();
		compilerCache.addInitializer( this );

		// Local 2 goes first, beneath prefix, name and depth, in the order the stack comment below
		// lists.
		CodeGenerator.aLoad( byteCodeOutputStream, (short)2 );

		if ( m_prefix != null )
		{
			CodeGenerator.aLoad( byteCodeOutputStream, m_prefixIndex );
		}
		else
		{
			// With no prefix a null takes its place, matching preamble, which then builds no
			// CharString.
			byteCodeOutputStream.write( 1 );	// aconst_null
		}

		CodeGenerator.aLoad( byteCodeOutputStream, m_nameIndex );
		CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

		// Same null between depth and the nil flag as StoreElement pushes.
		byteCodeOutputStream.write( 1 );	// aconst_null

		/*	Stack:
		 *
		 *	m_inputSequence
		 *	m_prefix
		 *	m_name
		 *	m_depth
		 *	m_isLast
		 */

		byteCodeOutputStream.write( m_isNil ? 4 : 3 );	// iconst_1 : iconst_0

		// Unlike StoreElement there is no loop back, since the name does not come from a provider.
		storeElement( compilerCache, byteCodeOutputStream );

		return byteCodeOutputStream;
	}

	protected final int getNodeType()
	{
		return 1;
	}

	public final boolean isNil()
	{
		return m_isNil;
	}

	static Class storeElementStaticClass,
			dynamicContextClass;
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError; preamble uses it to load
	 * DynamicContext.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
