/*
 * Emits JVM bytecode that folds the items of an argument provider into one value. The per-item
 * work is left to subclass hooks: initialize first, seed or resetValue to start, nextValue for
 * each item, getValue for the result and emptyValue when there is no item. A singleton argument is
 * tested once for emptiness and folded in straight-line code. A multi-item argument is folded by a
 * loop that jumps back into the argument through takeControl. An int flag local, zeroed by
 * preamble, tells the first pass from later ones and is zeroed again once the input ends.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.Disposition;

import java.util.ArrayList;

/**
 * Aggregate -   a superclass for providers that fold the items of their
 *	argument into a single atomic value.
 */

public abstract class Aggregate extends AbstractProvider
{
	
	/**
	 * Argument whose items are folded; it is reset after the fold code so it can be read again.
	 */
	protected Provider m_provider;
	/**
	 * Local slot of the first-pass flag, allocated in render only for a multi-item argument; 0
	 * means the fold has not started.
	 */
	protected short m_statusIndex;
	
	protected Aggregate( CharArrayReference data, Provider provider )
		{
		super( data );
		m_provider = provider;
		}
	
    public final short getStackUsage()
        { return(0); }
        
    public final short getStackNetUsage()
        { return((short)(m_provider.isSingleton() ? 0 : -1)); }
        
    public ByteCodeOutputStream preamble( CompilerCache m_cache, ByteCodeOutputStream code )
		{
		// Runs for the initializer registered in render, so the flag is zero before the loop is
		// first entered.
		code.write( 3 ); // iconst_0
		CodeGenerator.iStore( code, m_statusIndex );
		return(code);
		}
		
   	public ByteCodeOutputStream render( CompilerCache m_cache, ByteCodeOutputStream code )
   		{
		assert(code != null): "Aggregate::render(): byteCodeOutputStream is null.";
		if (isInitializationRequired())
			initialize( code, m_cache );
		if (m_provider.isSingleton())
			{
			// An empty single value is no item, as an argument that gives no item.
			code.write( 89 ); // dup
			code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.TV_IS_EMPTY, m_cache ) );
			code.write( -103 ); // ifeq
			int present = code.leap();
			code.write( 87 ); // pop
			emptyValue( code, m_cache );
			code.write( -89 ); // goto
			int done = code.leap();
			code.land( present );
			if (requiresSeed() == true)
				seed( code, m_cache );
			else
				{
				resetValue( code, m_cache );
				nextValue( code, m_cache );
				}
			getValue( code, m_cache );
			code.land( done );
			}
		else
			{
			// Registers preamble so the flag local allocated next is zeroed.
			m_cache.addInitializer( this );
			m_statusIndex = m_cache.useFreeLocalIndex();
			CodeGenerator.iLoad( code, m_statusIndex );
			// A nonzero flag means the fold is under way, so control goes to the per-item or
			// finish path.
			code.write( -102 ); // ifne
			int top = code.leap();
			// On first entry the int left by the argument tells whether any item exists; zero
			// leads to the empty result.
			code.write( -103 ); // ifeq
			int bypassTwo = code.leap();
			if (requiresSeed() == true)
				{
				if (isValueRequired() == true)
					code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, m_cache ) );
				seed( code, m_cache );
				code.write( 4 ); // iconst_1
				CodeGenerator.iStore( code, m_statusIndex );
				code.write( -89 ); // goto
				m_provider.takeControl( code );
				}
			else
				resetValue( code, m_cache );
			code.write( 4 ); // iconst_1
			CodeGenerator.iStore( code, m_statusIndex );
			code.write( -89 ); // goto
			int bypassOne = code.leap();
			code.land( top );
			// Zero here means the input is exhausted, so the folded value is produced.
			code.write( -103 ); // ifeq
			int bypassThree = code.leap();
			code.land( bypassOne );
			if (isValueRequired() == true)
				code.write( AbstractPhysicalStep.useMethod( AbstractPhysicalStep.INPUT_GET_VALUE, m_cache ) );
			nextValue( code, m_cache );
			code.write( -89 ); // goto
			m_provider.takeControl( code );
			code.land( bypassTwo );
			code.write( 87 ); // pop
			emptyValue( code, m_cache );
			code.write( -89 ); // goto
			int bypassFour = code.leap();
			code.land( bypassThree );
			code.write( 87 ); // pop
			getValue( code, m_cache );
			code.land( bypassFour );
			// Clearing the flag lets a later run of the same code start a fresh fold.
			code.write( 3 ); // iconst_0
			CodeGenerator.iStore( code, m_statusIndex );
			}
		m_provider.reset( m_cache, code );
		return(code);
		}		

	protected boolean isInitializationRequired()
		{ return(false); }
	
	protected boolean requiresSeed()
		{ return(false); }
		
	/**
	 * Subclasses returning true from requiresSeed must override this; those returning false must
	 * override resetValue instead.
	 */
	protected void seed( ByteCodeOutputStream code, CompilerCache m_cache )
		{ throw new UnsupportedOperationException(); }
	
	protected abstract void initialize( ByteCodeOutputStream code, CompilerCache m_cache );
	
	protected abstract void nextValue( ByteCodeOutputStream code, CompilerCache m_cache );
	
	protected abstract void getValue( ByteCodeOutputStream code, CompilerCache m_cache );
	
	protected abstract void emptyValue( ByteCodeOutputStream code, CompilerCache m_cache );
	
	protected void resetValue( ByteCodeOutputStream code, CompilerCache m_cache )
		{ throw new UnsupportedOperationException(); }
	
	protected boolean isValueRequired()
		{ return(true); }
	
	public char getDisposition()
		{ return(Disposition.AGGREGATE); }

   	public void resetProvider( CompilerCache m_cache, ByteCodeOutputStream code )
   		{ m_provider.reset( m_cache, code ); }
   		
   	public void require( int requirements )
		{
		if (requirements == Provider.RESET)
			m_provider.require( Provider.RESET );
   		}
   
	public final boolean isSingleton()
		{ return(true); }
		
	public final Provider getArgument()
		{ return(m_provider); }
		
	public Source getOrigin()
		{ return(m_provider.getOrigin()); }
		
	public void addOrigins( ArrayList m_origins )
		{ m_provider.addOrigins( m_origins ); }
		
	protected void invalidArgumentToAggregate( ByteCodeOutputStream code, CompilerCache m_cache )
		{
		AbstractPhysicalStep.exception( "xq-dynamic-10001", m_cache, code, getLexicalForm() );
		}
	}
