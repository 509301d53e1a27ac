/*
 * Stores an element node whose name comes from a provider, at a fixed depth and with a nil flag.
 * render writes the step as a store-element element with depth and is-nil attributes. preamble and
 * store emit JVM bytecode: preamble clears the inherited status local, and store pushes the
 * arguments for the inherited storeElement call. For a multi-valued name provider, the emitted
 * code loops back into the provider after each store.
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
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreElement extends Store
{
	private static final CharArrayReference
		LOCAL_NAME = new CharString( "store-element" );

	private static final String DEPTH = "depth";
	private static final String ISNIL = "is-nil";

	/**
	 * Nil flag, pushed as the last int argument of the emitted store and rendered as the is-nil
	 * attribute.
	 */
	protected boolean m_isNil;
	
	public StoreElement( Provider elementName, int depth, boolean isNil, CharArrayReference lexical )
	{
		super( elementName, depth, true, lexical );

		m_isNil = isNil;
	}

	public final short getStackUsage()
	{
		return 10;
	}

	public final short getStackNetUsage()
	{
		return 0;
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

		// m_depth is the depth the generated code stores, not the render depth parameter, which
		// only sets where this description nests.
		XSUnsignedInt xsUnsignedInt = new XSUnsignedInt();

		xsUnsignedInt.attachInteger( m_depth );

		outputSequence.storeElement( Physical.NAMESPACE_PREFIX, storeElement, depth, null, true );
		// Attributes go at depth + 1 so they belong to the store-element element written at depth.
		outputSequence.storeAttribute( null, depthName, xsUnsignedInt, depth + 1, null, null, true );
		outputSequence.storeAttribute( null, isNil, isNil() ? XSBoolean.TRUE : XSBoolean.FALSE, depth + 1, null, null, true );
	}

	// byteCodeOutputStream -> byteCodeOutputStream
	public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream code )
	{
		// Clears the inherited status local; store sets it back to 0 once a multi-valued provider
		// is exhausted.
		code.write( 3 );	// iconst_0

		return CodeGenerator.iStore( code, m_statusIndex );
	}

	// byteCodeOutputStream -> byteCodeOutputStream
	public ByteCodeOutputStream store( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
	{
		// setupQName returns a branch label; store lands it only for a multi-valued provider, as
		// the exit once the name provider has no more values.
		int
			done = setupQName( compilerCache, byteCodeOutputStream, m_provider, true );

		CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, compilerCache.getConstantPool() );

		byteCodeOutputStream.write( 1 );	// aconst_null

		/*	Stack:
		 *
		 *	m_provider
		 *	depth
		 *	isLast
		 */

		byteCodeOutputStream.write( m_isNil ? 4 : 3 );	// iconst_1 : iconst_0

		storeElement( compilerCache, byteCodeOutputStream );

		// A singleton name needs one store; otherwise the goto is completed by
		// m_provider.takeControl so each further name value is stored in turn, and the landed exit
		// pops the leftover stack value and resets the status to 0.
		if ( !m_provider.isSingleton() )
		{
			byteCodeOutputStream.write( -89 );	// goto
			m_provider.takeControl( byteCodeOutputStream );

			byteCodeOutputStream.land( done );

			byteCodeOutputStream.write( 87 );	// pop
			byteCodeOutputStream.write( 3 );	// iconst_0
			CodeGenerator.iStore( byteCodeOutputStream, m_statusIndex );
		}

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

	static Class storeElementClass;

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so callers need not
	 * declare it.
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
