/*
 * Generates bytecode that evaluates an XQuery 'some' or 'every' quantifier over the values of a
 * bound provider, testing a boolean satisfies expression for each value. render allocates the
 * locals, registers this step so that preamble emits their initial values, and lays out a loop
 * that gives control back to m_bound until the answer is known or the bound values run out. The
 * outcome, an XSBoolean, is left on the stack and also stored in a local that push reloads later.
 * resetProvider and the resets at the end of render let the same code run again on a new input.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;

public class Quantifier extends AbstractProvider
{
    /**
     *  Create a step of the kind 'some'. Otherwise, it is for step 'every'
     *
     *  @param lexical the lexical form
     *  @param isSome the kind of quantifier
     *  @param bound the bounding expression for comparison
     *  @param satisfies the conditional expression over <code>bound</code>
     *
     *  @require bound != null
     *  @require satisfies != null
     */
    public Quantifier( CharArrayReference lexical,
    				   boolean isSome,
    				   Provider bound,
    				   Provider satisfies )
    {
    	super( lexical );
    	assert bound != null : "Quantifier(): bound is null.";
    	assert satisfies != null : "Quantifier(): satisfies is null.";

		m_isSome = isSome;
		m_bound = bound;
		m_satisfies = satisfies;
    	// render calls setEntryPoint to mark where control resumes once the bound values are
    	// exhausted, so this step declares that it sets an entry point.
    	m_setsEntryPoint = true;
    }

    /**
     *  @return 1
     */
    public final short getStackUsage()
    {
        return 1;
    }

    /**
     *  @return 0
     */
    public final short getStackNetUsage()
    {
        return 0;
    }

    /**
     *  @return initialization code.
     */
    public ByteCodeOutputStream preamble( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        assert compilerCache != null :
            "Quantifier::preamble(): compilerCache is null.";
        assert byteCodeOutputStream != null :
            "Quantifier::preamble(): byteCodeOutputStream is null.";
        // m_resultIndex is only allocated in render, so the initializer code must be generated
        // after render has run.
        assert m_resultIndex > 0 :
            "Quantifier::preamble(): m_resultIndex is not initialized.";

        // s_result_0 = null;
        byteCodeOutputStream.write( ByteCode.ACONST_NULL );
        // The result local starts out null and is overwritten each time render's code reaches a
        // decision.
        CodeGenerator.aStore( byteCodeOutputStream, m_resultIndex );
        if ( ! m_isSome )
        {
        	// The every form also sets its flag here, true for an empty bound sequence; render
        	// allocates the flag only when m_isSome is false.
        	assert m_flagIndex > 0 :
        		"Quantifier::preamble(): m_flagIndex is not initialized.";
	      // converted to boolean
	      byteCodeOutputStream.write( ByteCode.ICONST_1 );
	      // s_flag_0 = i32_1;
	      CodeGenerator.iStore( byteCodeOutputStream, m_flagIndex );
        }
        return byteCodeOutputStream;
    }


    /**
     * @require compilerCache != null
     * @require byteCodeOutputStream != null
     * @return The code necessary to evaluate the quantified expression
     *
     */
    public ByteCodeOutputStream render( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        assert compilerCache != null :
            "Quantifier::render(): compilerCache is null.";
        assert byteCodeOutputStream != null :
            "Quantifier::render(): byteCodeOutputStream is null.";
        // The generated code calls getBooleanValue on each satisfies result, so that result must
        // have type code 12, the same code getType reports and whose class holds TRUE and FALSE.
        assert m_satisfies.getType() == 12 :
        	"Quantifier::preamble(): m_satisfies does not return a boolean.";

        final ConstantPool constantPool = compilerCache.getConstantPool();

        final short boolType =
            constantPool.addClass( AbstractPhysicalStep.CLASS_NAMES[ 12 ] );
        final short getBooleanValueRef =
            constantPool.addMethodRef
                ( boolType, GET_BOOLEAN_VALUE_NAME, GET_BOOLEAN_VALUE_DESCRIPTOR  );
        final short trueRef =
            constantPool.addFieldRef( boolType, TRUE, XS_BOOLEAN );
        final short falseRef =
            constantPool.addFieldRef( boolType, FALSE, XS_BOOLEAN );


        // Locals are allocated here rather than in the constructor because only the compiler cache
        // knows which slots are free.
        m_resultIndex = compilerCache.useFreeLocalIndex();

	    // make the initializer and get associated bindings
        compilerCache.addInitializer( this );
        // Only 'every' needs a flag, which starts at 1 so that an empty bound sequence gives true.
        if ( ! m_isSome )
        {
        	m_flagIndex = compilerCache.useFreeLocalIndex();
	      // converted to boolean
	      byteCodeOutputStream.write( ByteCode.ICONST_1 );
	      // s_flag_0 = i32_1;
	      CodeGenerator.iStore( byteCodeOutputStream, m_flagIndex );
        }

        // some: try the next bound value while not satisfied
        // every: try the next bound value while satisfied
        byteCodeOutputStream.invokeVirtual( getBooleanValueRef );
        // For 'some', IFEQ jumps when a value fails the test, and for 'every', IFNE jumps when it
        // passes; either jump fetches the next bound value. Example: some $x in (1,2) satisfies $x
        // > 1 jumps once for 1 and falls through for 2.
        byteCodeOutputStream.write
            ( m_isSome ? ByteCode.IFEQ : ByteCode.IFNE );
        // The bound provider writes the jump target, so a jump taken here asks it for its next
        // value.
        m_bound.takeControl( byteCodeOutputStream );

        // decided: some is true, every is false
        byteCodeOutputStream.getStatic( m_isSome ? trueRef : falseRef );
        byteCodeOutputStream.write( ByteCode.GOTO );
        // The exit offset is a placeholder; land fills it in once the exhausted-bound code has
        // been written.
        final int exitLeap = byteCodeOutputStream.leap();

        // bound values exhausted
        setEntryPoint( byteCodeOutputStream, compilerCache );
        // All bound values were tried without a decision: 'every' turns its flag into an
        // XSBoolean, and 'some' gives FALSE because no value satisfied it.
        if ( ! m_isSome )
        {
            final short formatterRef = constantPool.addMethodRef
              ( boolType, GET_BOOLEAN_NAME, GET_BOOLEAN_DESCRIPTOR );

          CodeGenerator.iLoad( byteCodeOutputStream, m_flagIndex );
          byteCodeOutputStream.invokeStatic( formatterRef );
        }
        else
        {
            byteCodeOutputStream.getStatic( falseRef );
        }

        // Both the decided path and the exhausted path arrive here with exactly one XSBoolean on
        // the stack.
        byteCodeOutputStream.land( exitLeap );

        // s_result_1 = result
        byteCodeOutputStream.write( ByteCode.DUP );
        // DUP keeps the result on the stack for the consumer while a copy is stored for later push
        // calls.
        CodeGenerator.aStore( byteCodeOutputStream, m_resultIndex );

        // Both inputs are reset so that the next evaluation starts again from the first bound
        // value.
        m_bound.reset( compilerCache, byteCodeOutputStream );
        m_satisfies.reset( compilerCache, byteCodeOutputStream );
        return byteCodeOutputStream;
    }

    public final int getType()
    {
        return 12;
    }

    public final boolean isSingleton()
    {
    	return true;
    }

    public final void push( CompilerCache compilerCache,
                       ByteCodeOutputStream byteCodeOutputStream )
    {
        // This only reads the local that render's code stored; it does not evaluate the quantifier
        // again.
        CodeGenerator.aLoad( byteCodeOutputStream, m_resultIndex );
    }

    public final void resetProvider( CompilerCache compilerCache,
                                     ByteCodeOutputStream byteCodeOutputStream )
    {
        // Only 'every' has state to restore, setting its flag back to 1; 'some' keeps no flag, so
        // nothing is emitted for it.
        if ( ! m_isSome )
        {
        	assert compilerCache != null :
        		"Quantifier::resetProvider(): "
        		+ "compilerCache is null.";
        	assert byteCodeOutputStream != null :
        		"Quantifier::resetProvider(): "
        		+ "byteCodeOutputStream is null.";
        	assert m_flagIndex > 0 :
        		"Quantifier::resetProvider(): "
        		+ "m_flagIndex is not initialized.";

            byteCodeOutputStream.write( ByteCode.ICONST_1 );
            CodeGenerator.iStore( byteCodeOutputStream, m_flagIndex );
        }
    }

    private final boolean m_isSome;
    private final Provider m_bound;
    private final Provider m_satisfies;

    private static final CharArrayReference SOME = new CharString( "some" );
    private static final CharArrayReference EVERY = new CharString( "every" );

    /**
     * These local slot numbers are 0 until render allocates them, which the asserts in preamble
     * and resetProvider check.
     */
    private short m_resultIndex;
    private short m_flagIndex;

	private static final String GET_BOOLEAN_VALUE_NAME = "getBooleanValue";
	private static final String GET_BOOLEAN_VALUE_DESCRIPTOR =
		"()Z";
	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";
	private static final String GET_BOOLEAN_NAME = "getBoolean";
    private static final CharArrayReference GET_BOOLEAN_DESCRIPTOR;
    /**
     * Builds the descriptor for the static getBoolean(boolean) call that converts the 'every' flag
     * into an instance of the type-12 class.
     */
    static
    {
    	final MethodDescriptor methodDescriptor = new MethodDescriptor();
    	methodDescriptor.add( 'Z' );
    	GET_BOOLEAN_DESCRIPTOR =
    	    methodDescriptor.returns( AbstractPhysicalStep.CLASS_NAMES[ 12 ] );
    }
    /**
     * The JVM field type of the static TRUE and FALSE constants read by getStatic in render.
     */
    private static final String XS_BOOLEAN =
	"Lcom/drabenix/xml/types/XSBoolean;";

    /**
     *  Renders the step
     */
    public final void render( QNameTable nameTable,
                              OutputSequence outputSequence,
                              int level )
    throws TLException
    {
      // Writes a single element named 'some' or 'every' in the physical plan namespace at the
      // given level.
      assert nameTable != null
        : "Quantifier::render(): nameTable is null.";
      assert outputSequence != null
        : "Quantifier::render(): outputSequence is null.";

      // Element( NS, Quantifier, ... )
          outputSequence.storeElement( Physical.NAMESPACE_PREFIX,
                                   nameTable.get( Physical.NAMESPACE_URI,
                                                  m_isSome ? SOME : EVERY ),
                                   level,
                                   null,
                                   true );
    }
}
