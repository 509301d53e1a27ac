/*
 * Stores a processing instruction whose target comes from the inherited provider and whose data
 * comes from m_data. store reserves a status local and picks a static char-array-reference field
 * on the DYNAMIC_UTILITY class, EMPTY when the data is a constant empty value and SPACE otherwise,
 * to pass into each OUT_STORE_PI call. A singleton target and data give one call; a singleton
 * target with multi-valued data gives a loop over the data values; a multi-valued target is
 * rejected. preamble zeroes the status local before deferring to Store's preamble.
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
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreProcessingInstruction extends Store
{
	protected Provider m_data;

	/**
	 * Field names looked up on the DYNAMIC_UTILITY class through a getstatic in the generated
	 * code.
	 */
	private static final String
		SPACE_REFERENCE = "SPACE",
		EMPTY_REFERENCE = "EMPTY";

	private static final CharArrayReference
		LOCAL_NAME = new CharString( "store-processing-instruction" );


	public StoreProcessingInstruction( Provider target, Provider data, int depth, CharArrayReference lexical )
	{
		super( target, depth, true, lexical );

		m_data = data;
	}

	// byteCodeOutputStream -> byteCodeOutputStream
	public ByteCodeOutputStream preamble( CompilerCache cache, ByteCodeOutputStream code )
	{
		code.write( 3 );	// iconst_0

		CodeGenerator.iStore( code, m_statusIndex );

		return super.preamble( cache, code );
	}

	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth )
		throws TLException
	{
		assert nameTable != null
			: "StoreProcessingInstruction::render(): nameTable is null.";

		assert outputSequence != null
			: "StoreProcessingInstruction::render(): outputSequence is null.";

		// Only the element name is written; target and data are not described.
		outputSequence.storeElement( Physical.NAMESPACE_PREFIX, nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME ), depth, null, false );
	}

	public ByteCodeOutputStream store( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream )
	{
		assert compilerCache != null
			: "StoreProcessingInstruction::renderStore(): compilerCache is null.";

		assert byteCodeOutputStream != null
			: "StoreProcessingInstruction::renderStore(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();

		assert constantPool != null
			: "StoreProcessingInstruction::renderStore(): constantPool is null.";

		// Status local: 0 until the first data value is stored, then 1, so later values get a
		// separator call first.
		m_statusIndex = compilerCache.useFreeLocalIndex();

		boolean
			isTargetSingle = m_provider.isSingleton(),
			isDataSingle = m_data.isSingleton();

		// Example: data given as a Constant with an empty value selects the EMPTY field; any other
		// data, constant or not, selects SPACE.
		int
			spaceRef = constantPool.addFieldRef( AbstractPhysicalStep.useClass( compilerCache, AbstractPhysicalStep.DYNAMIC_UTILITY ),
									( m_data instanceof Constant ) && ( (Constant)m_data ).getValue().isEmpty()
										? EMPTY_REFERENCE : SPACE_REFERENCE,
									CodeGenerator.describeClass( AbstractPhysicalStep.CLASS_NAMES[ AbstractPhysicalStep.CHAR_ARRAY_REFERENCE ] ) );

		if ( isTargetSingle && isDataSingle )
		{
			// The top reference is parked in the status slot so local 2 can go beneath the next
			// entry, then the slot is reset to 0 before depth, the chosen field and m_isComplete
			// are pushed.
			CodeGenerator.aStore( byteCodeOutputStream, m_statusIndex );

			CodeGenerator.aLoad( byteCodeOutputStream, (short)2 );

			byteCodeOutputStream.write( 95 );	// swap
			CodeGenerator.aLoad( byteCodeOutputStream, m_statusIndex );

			byteCodeOutputStream.write( 3 );	// iconst_0
			CodeGenerator.iStore( byteCodeOutputStream, m_statusIndex );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( -78 );	// getstatic
			byteCodeOutputStream.appendShort( spaceRef );

			byteCodeOutputStream.write( m_isComplete ? 4 : 3 );	// iconst_1 : iconst_0
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_PI, compilerCache ) );
		}
		else if ( isTargetSingle )
		{
			// A zero flag from the data provider means no further values, and control goes to
			// toEmpty.
			byteCodeOutputStream.write( -103 );	// ifeq
			int toEmpty = byteCodeOutputStream.leap();

			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );

			CodeGenerator.aLoad( byteCodeOutputStream, (short)2 );

			byteCodeOutputStream.write( 95 );	// swap
			// Status 0 means this is the first data value, which is stored with no separator.
			CodeGenerator.iLoad( byteCodeOutputStream, m_statusIndex );
			byteCodeOutputStream.write( -102 );	// ifne
			int subsequent = byteCodeOutputStream.leap();

			// First value: mark the status and skip the separator
			byteCodeOutputStream.write( 4 );	// iconst_1
			CodeGenerator.iStore( byteCodeOutputStream, m_statusIndex );
			byteCodeOutputStream.write( -89 );	// goto
			int first = byteCodeOutputStream.leap();

			byteCodeOutputStream.land( subsequent );

			// dup2 then pop copies the local 2 reference above the value, and an extra
			// OUT_STORE_PI call passes the chosen field in place of the value, so from the second
			// value on each one is preceded by that field.
			byteCodeOutputStream.write( 92 );	// dup2
			byteCodeOutputStream.write( 87 );	// pop

			byteCodeOutputStream.write( -78 );	// getstatic
			byteCodeOutputStream.appendShort( spaceRef );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( -78 );	// getstatic
			byteCodeOutputStream.appendShort( spaceRef );

			byteCodeOutputStream.write( 3 );	// iconst_0
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_PI, compilerCache ) );

			// Stores the current value with a false completion flag, then the goto returns control
			// to the data provider for the next value.
			byteCodeOutputStream.land( first );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( -78 );	// getstatic
			byteCodeOutputStream.appendShort( spaceRef );

			byteCodeOutputStream.write( 3 );	// iconst_0
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_PI, compilerCache ) );

			byteCodeOutputStream.write( -89 );	// goto
			m_data.takeControl( byteCodeOutputStream );

			// Data exhausted or empty: the leftover stack entry is dropped, status is reset to 0
			// for the next run, and a closing call stores the cache's empty-string local with
			// m_isComplete.
			byteCodeOutputStream.land( toEmpty );

			byteCodeOutputStream.write( 87 );	// pop

			byteCodeOutputStream.write( 3 );	// iconst_0
			CodeGenerator.iStore( byteCodeOutputStream, m_statusIndex );

			CodeGenerator.aLoad( byteCodeOutputStream, compilerCache.getEmptyString() );

			CodeGenerator.pushInteger( m_depth, byteCodeOutputStream, constantPool );

			byteCodeOutputStream.write( -78 );	// getstatic
			byteCodeOutputStream.appendShort( spaceRef );

			byteCodeOutputStream.write( m_isComplete ? 4 : 3 );	// iconst_1 : iconst_0
			byteCodeOutputStream.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.OUT_STORE_PI, compilerCache ) );
		}
		else
		{
			// A multi-valued target cannot be compiled; the exception is thrown while generating
			// code.
			throw new UnsupportedOperationException();
		}

		// preamble writes m_statusIndex, which is only assigned above, so registration comes after
		// it.
		compilerCache.addInitializer( this );

		return byteCodeOutputStream;
	}

	public short getStackUsage()
	{
		return 9;
	}

	public short getStackNetUsage()
	{
		// Each singleton provider counts -1 and each multi-valued one -2: a singleton target with
		// multi-valued data gives -1 + -2 = -3.
		return (short)( (( m_provider.isSingleton() ) ? -1 : -2) + (( m_data.isSingleton() ) ? -1 : -2) ); // TODO Evaluate this in the context of this section of code
	}

	protected final int getNodeType()
	{
		return 7;
	}

	static Class storeProcessingInstructionClass;

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError.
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
