/*
 * Stores a namespace binding whose prefix comes from the inherited provider, which may be absent,
 * and whose URI comes from m_namespaceURI. store reserves a status local, registers the step so
 * preamble zeroes that local, and emits a single OUT_STORE_NAMESPACE call for a singleton URI. For
 * a multi-valued URI it emits a small state machine over the status local that stores the first
 * value and raises xq-dynamic-00012 if the URI yields no value or a second one. render writes only
 * a store-namespace element.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

// TODO The "false" constants in the OutputSequence render messages below are incorrect

/**
 * Represents a namespace that is in scope for an element
 */
/* TODO Attributions of byteCodeOutputStream should have depth, which is then used for render */
public class StoreNamespace extends Store
{
	/**
	 * URI provider; the prefix provider is m_provider from Store.
	 */
	protected Provider m_namespaceURI;

	/**
	 * Local slot reserved in store: 0 before the first URI value, 1 after it was stored, and
	 * briefly reused to park a reference while arguments are reordered.
	 */
	protected short m_statusIndex;

	private CharArrayReference LOCAL_NAME = new CharString( "store-namespace" );

	public StoreNamespace( Provider prefix, Provider uri, int depth, CharArrayReference lexicalValue )
	{
		super( prefix, depth, true, lexicalValue );

		m_namespaceURI = uri;
	}

	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth )
		throws TLException
	{
		assert nameTable != null
			: "Bind::render(): nameTable is null.";

		assert outputSequence != null
			: "Bind::render(): outputSequence is null.";

		outputSequence.storeElement( Physical.NAMESPACE_PREFIX, nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME ), depth, null, false );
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
		ConstantPool constantPool = compilerCache.getConstantPool();

		// A zero status sends the first pass of the multi-valued loop down the firstPass branch.
		CodeGenerator.storeInteger( byteCodeOutputStream, constantPool, 0, m_statusIndex );

		return byteCodeOutputStream;
	}

	// TODO Better would be for "advance" function to be added to a set of "helper" functions
	public ByteCodeOutputStream store( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
	{
		assert compilerCache != null
			: "StoreNamespace::store(): compilerCache is null.";

		assert byteCodeOutputStream != null
			: "StoreNamespace::store(): byteCodeOutputStream is null.";

		// Only the URI may be multi-valued; a prefix provider has to be a singleton.
		assert ( m_provider == null || m_provider.isSingleton() )
			: "StoreNamespace::store(): m_counter is not singleton.";

		boolean
			namespaceURIIsSingleton = m_namespaceURI.isSingleton();

		m_statusIndex = compilerCache.useFreeLocalIndex(); // TODO Look into moving this to analysis

		compilerCache.addInitializer( this );

		ConstantPool constantPool = compilerCache.getConstantPool();

		if ( m_provider == null )
		{
			// No prefix provider: push a null prefix beneath the top of the stack
			byteCodeOutputStream.write( 1 );	// aconst_null
			byteCodeOutputStream.write( 95 );	// swap
		}

		// The URI reference is parked in the status slot so local 2 can be slipped beneath the
		// prefix, giving local 2, prefix, URI, depth, null, 1 for OUT_STORE_NAMESPACE.
		if ( namespaceURIIsSingleton )
		{
			CodeGenerator.aStore( byteCodeOutputStream, m_statusIndex );

			CodeGenerator.aLoad( byteCodeOutputStream, (short)2 );

			byteCodeOutputStream.write( 95 );	// swap

			CodeGenerator.aLoad( byteCodeOutputStream, m_statusIndex );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( 1 );	// aconst_null

			byteCodeOutputStream.write( 4 );	// iconst_1
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_NAMESPACE, compilerCache ) );
		}
		else
		{
			// Non-zero status means a URI value was already stored: the swap/pop pairs drop the
			// two entries under the provider's flag, a zero flag then exits to done, and a
			// non-zero flag, meaning a second value, jumps to the error.
			CodeGenerator.iLoad( byteCodeOutputStream, m_statusIndex );
			byteCodeOutputStream.write( -103 );	// ifeq
			int firstPass = byteCodeOutputStream.leap();

			//	Empty

			byteCodeOutputStream.write( 95 );	// swap
			byteCodeOutputStream.write( 87 );	// pop
			byteCodeOutputStream.write( 95 );	// swap
			byteCodeOutputStream.write( 87 );	// pop

			byteCodeOutputStream.write( -103 );	// ifeq
			int done = byteCodeOutputStream.leap();

			byteCodeOutputStream.write( -89 );	// goto
			int error1 = byteCodeOutputStream.leap();

			byteCodeOutputStream.land( firstPass );

			// First pass: a zero flag means the URI provider gave no value at all, which also ends
			// in the error.
			byteCodeOutputStream.write( -103 );	// ifeq
			int error2 = byteCodeOutputStream.leap();

			// The URI input reference is parked in the status slot; INPUT_GET_VALUE below reads
			// its value.
			CodeGenerator.aStore( byteCodeOutputStream, m_statusIndex );

			// The prefix stays beneath for the later passes, which pop it with the input.
			if ( m_provider != null )
				byteCodeOutputStream.write( 89 );	// dup

			CodeGenerator.aLoad( byteCodeOutputStream, (short)2 );

			byteCodeOutputStream.write( 95 );	// swap

			CodeGenerator.aLoad( byteCodeOutputStream, m_statusIndex );
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( 1 );	// aconst_null

			CodeGenerator.pushInteger( 1, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_NAMESPACE, compilerCache ) );

			// Status 1 marks a stored value, and the goto hands control back to the URI provider
			// to look for another.
			CodeGenerator.storeInteger( byteCodeOutputStream, constantPool, 1, m_statusIndex );

			byteCodeOutputStream.write( -89 );	// goto
			m_namespaceURI.takeControl( byteCodeOutputStream );

			byteCodeOutputStream.land( error2 );

			/*	Cleanup	*/
			CodeGenerator.pop( byteCodeOutputStream, 2 );

			// TODO Hook into dynamic context exception
			byteCodeOutputStream.land( error1 );
			AbstractPhysicalStep.exception( "xq-dynamic-00012", compilerCache, byteCodeOutputStream, getLexicalForm() );

			byteCodeOutputStream.land( done );

			// Resets status to 0 so the next run of this code starts on the first-pass branch
			// again.
			CodeGenerator.storeInteger( byteCodeOutputStream, constantPool, 0, m_statusIndex );
		}

		return byteCodeOutputStream;
	}

	protected final int getNodeType()
	{
		return 13;
	}

	static Class storeNamespaceClass;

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
