package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.AnalysisTools;

import java.util.ArrayList;

/**
 *  Generates the code for a range expression.
 *
 */
public class Range extends AbstractProvider
{
    /**
     *  Constructor
     *
     *  @param lexical the lexical form of the constructor
     *  @param left the left operand of the range
     *  @param right the right operand of the range
     *
     *  @require left != null
     *  @require right != null
     *
     */
    public Range( CharArrayReference lexical, Provider left, Provider right )
    {
        super( lexical );
        assert left != null : "Range(): left is null.";
        assert right != null : "Range(): right is null.";
        m_left = left;
        m_right = right;
    	m_setsEntryPoint = true;
    }

    /**
     *  Renders the step
     */
    public void render( final QNameTable nameTable,
                        final OutputSequence outputSequence,
                        final int level )
    throws TLException
    {
        assert nameTable != null
            : "Indirect::render(): nameTable is null.";
        assert outputSequence != null
            : "Indirect::render(): outputSequence is null.";

        final QName variable = nameTable.get( Physical.NAMESPACE_URI,
                                              LOCAL_NAME );
        // Element( NS, range, ... )
        outputSequence.storeElement( Physical.NAMESPACE_PREFIX,
                                     variable,
                                     level,
                                     null,
                                     true );
    }


    /**
     *
     * @return 2
     */
    public final short getStackUsage()
    {
        return 2;
    }

    /**
     * @return 2
     */
    public final short getStackNetUsage()
    {
        return 2;
    }

    /**
     * @return initialization code.
     */
    public ByteCodeOutputStream preamble( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        assert compilerCache != null :
            "Range::preamble(): compilerCache is null.";
        assert byteCodeOutputStream != null :
            "Range::preamble(): byteCodeOutputStream is null.";
        assert m_valueIndex > 0 :
            "Range::preamble(): m_valueIndex is not initialized.";
        assert m_resetIndex > 0 :
            "Range::preamble(): m_resetIndex is not initialized.";

        final ConstantPool constantPool = compilerCache.getConstantPool();
        assert constantPool != null :
            "Range::preamble(): constantPool is null.";

        final short sequenceType =
			constantPool.addClass( RANGE_SEQUENCE );
        final short constructor = constantPool.addMethodRef
            ( sequenceType, ByteCode.INIT, "()V" );

        // s_range_0 = new RangeSequence();
        byteCodeOutputStream.write( ByteCode.NEW );
        byteCodeOutputStream.appendShort( sequenceType );
        byteCodeOutputStream.write( ByteCode.DUP );
        byteCodeOutputStream.write( ByteCode.INVOKESPECIAL );
        byteCodeOutputStream.appendShort( constructor );
        CodeGenerator.aStore( byteCodeOutputStream, m_valueIndex );

        // s_reset_1 = 0;
        byteCodeOutputStream.write( ByteCode.ICONST_0 );
        CodeGenerator.iStore( byteCodeOutputStream, m_resetIndex );

        return byteCodeOutputStream;
    }


    /**
     * @require compilerCache != null
     * @require byteCodeOutputStream != null
     * @return The code necessary to evaluate the range expression
     *
     */
    public ByteCodeOutputStream render( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        assert compilerCache != null :
            "Range::render(): compilerCache is null.";
        assert byteCodeOutputStream != null :
            "Range::render(): byteCodeOutputStream is null.";

        // Two locals hold the RangeSequence and the bound flag. Preamble asserts that both exist,
        // so render has to run first.
        m_valueIndex = compilerCache.useFreeLocalIndex();
        m_resetIndex = compilerCache.useFreeLocalIndex();

	    // make the initializer and get associated bindings
        compilerCache.addInitializer( this );

        {
            // if ( s_reset_1 != 0 )
            CodeGenerator.iLoad( byteCodeOutputStream, m_resetIndex );
            // When the flag is nonzero, the range is already bound and the inputs on the stack are
            // only discarded. A zero flag means the first pass, which binds.
            byteCodeOutputStream.write( ByteCode.IFNE );
            final int firstPassSkip = byteCodeOutputStream.leap();
            {

                final boolean leftSingle = m_left.isSingleton();
                final boolean rightSingle = m_right.isSingleton();

                // s_reset_1 = 1;
                byteCodeOutputStream.write( ByteCode.ICONST_1 );
                CodeGenerator.iStore( byteCodeOutputStream, m_resetIndex );

                // Both are singletons
                if ( leftSingle && rightSingle )
                {
                    renderSingleSingle( compilerCache, byteCodeOutputStream );
                }
                else if ( leftSingle )
                {
                    renderLeftSingle( compilerCache, byteCodeOutputStream );
                }
                else if ( rightSingle )
                {
                    renderRightSingle( compilerCache, byteCodeOutputStream );
                }
                else
                {
                    renderSequenceSequence( compilerCache, byteCodeOutputStream );
                }

                byteCodeOutputStream.write( ByteCode.GOTO );
                final int altBranchSkip = byteCodeOutputStream.leap();

                // already bound: discard both inputs
                byteCodeOutputStream.land( firstPassSkip );

                // A singleton input leaves one stack word and a sequence input leaves two, which
                // is why the pop width follows isSingleton.
                byteCodeOutputStream.write
                    ( leftSingle ? ByteCode.POP : ByteCode.POP2 );

                byteCodeOutputStream.write( rightSingle ?
                                            ByteCode.POP : ByteCode.POP2 );

                byteCodeOutputStream.land( altBranchSkip );

            }
        }
        // Re-entry lands here, after binding, and advances the range sequence that is stored in
        // the local.
        setEntryPoint( byteCodeOutputStream, compilerCache );
        // stack == range_0
        CodeGenerator.aLoad( byteCodeOutputStream, m_valueIndex ); // metadata
        // One copy of the sequence remains for consumers, and the other is consumed by the
        // INPUT_NEXT call.
        byteCodeOutputStream.write( ByteCode.DUP ); // movable copy
        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_NEXT, compilerCache ) );

        if ( Debug.DEBUG )
        {
            Debug.render( compilerCache,
                          byteCodeOutputStream,
                          byteCodeOutputStream.size(),
                          Debug.REPORT_INT  );
        }

        return byteCodeOutputStream;
    }

    /**
     *  Pushes the range sequence and the constant 1.
     */
    public final void push( CompilerCache compilerCache,
                             ByteCodeOutputStream byteCodeOutputStream )
    {
        CodeGenerator.aLoad( byteCodeOutputStream, m_valueIndex ); // range
        // The constant 1 goes alongside the sequence, so the stack matches the two-word shape that
        // getStackNetUsage reports.
        byteCodeOutputStream.write( ByteCode.ICONST_1 );
        // stack == s_range_0, i32_1
    }

    //
    // Standard state reset and reproduction of input rules
    //

    /**
     *  All resources created by the constructor should be assigned to locals
     *  in preamble. This reduces the amount cleanup that is required.
     */
    public final void resetProvider( CompilerCache compilerCache,
                               ByteCodeOutputStream byteCodeOutputStream )
    {
        // Resetting both inputs and clearing the flag makes the next evaluation bind again instead
        // of taking the already-bound path.
        m_left.reset( compilerCache, byteCodeOutputStream );
        m_right.reset( compilerCache, byteCodeOutputStream );

        // s_reset_1 = 0;
        byteCodeOutputStream.write( ByteCode.ICONST_0 );
        CodeGenerator.iStore( byteCodeOutputStream, m_resetIndex );
    }

    /**
     */
    public void restart( CompilerCache compilerCache,
                            ByteCodeOutputStream byteCodeOutputStream )
    {
        // stack == s_range_0. nothing expected
        CodeGenerator.aLoad( byteCodeOutputStream, m_valueIndex );
        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_RESET, compilerCache ) );
    }

    /**
     *  @return false
     */
    public final boolean isSingleton()
    {
        return false;
    }

    /**
     *  @return sequence type
     */
    public final int getType()
    {
        return TypedValue.XS_INTEGER;
    }
    /**
     *  @return the merged sources of both inputs
     */
    public Source getOrigin()
    {
        // Origin information comes from both operands, because either one can contribute positions
        // to the range.
        return mergeSources( m_left, m_right );
    }

    /**
     *  Add this Source and any children that contain origin information
     *  to the list
     *
     *  @require origins != null
     */
    public void addOrigins( final ArrayList origins )
    {
        m_left.addOrigins( origins );
        m_right.addOrigins( origins );
    }

    /**
     *  In this case, both are singletons
     */
    protected void renderSingleSingle( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        typeCheck( compilerCache, byteCodeOutputStream, m_right );
        // SWAP brings the first-pushed operand to the top so that each one is converted in turn;
        // after the second swap the order is restored for bind.
        byteCodeOutputStream.write( ByteCode.SWAP );

        typeCheck( compilerCache, byteCodeOutputStream, m_left );
        byteCodeOutputStream.write( ByteCode.SWAP );

        bind( compilerCache, byteCodeOutputStream );
    }

    /**
     *  In this case, only the left side is a singleton. It is expected
     *  that the function will complete before erroneous execution will
     *  result from returning to the compilerCache with stack values. This requires
     *  that the stack is stacky (i.e. pushes and pops are exactly matched).
     *  <p>
     *  Since building the sequence on the right can take an arbitrary number
     *  of branches, each computed position must compute as many of these
     *  as possible.
     *  <ul type="disc">
     *  <li><code> xq-dynamic-00002<code> error if more than one value on either side</li>
     *  <li><code> xq-dynamic-00002<code>  error if there is an empty value on the left</li>
     *  </ul>
     */
    protected void renderLeftSingle( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        // if ( s_reset_1 == 1 )
        CodeGenerator.iLoad( byteCodeOutputStream, m_resetIndex );
        byteCodeOutputStream.write( ByteCode.ICONST_1 );
        // The flag equal to 1 marks the first pass, since render sets it to 1 just before this
        // code. Any other value means a later pass.
        byteCodeOutputStream.write( ByteCode.IF_ICMPEQ );
        final int firstPassSkip = byteCodeOutputStream.leap();

        // later pass: another value is an error
        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int endSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP2 );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( firstPassSkip );

        // first pass: an empty value is an error
        byteCodeOutputStream.write( ByteCode.IFNE );
        final int valueSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP2 );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( valueSkip );

        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        typeCheck( compilerCache, byteCodeOutputStream, m_right );
        byteCodeOutputStream.write( ByteCode.SWAP );
        typeCheck( compilerCache, byteCodeOutputStream, m_left );
        byteCodeOutputStream.write( ByteCode.SWAP );
        bind( compilerCache, byteCodeOutputStream );

        // take control on second pass with a singleton
        byteCodeOutputStream.write( ByteCode.GOTO );
        {
            m_left.takeControl( byteCodeOutputStream );
        }
        byteCodeOutputStream.land( endSkip );
        // Once the left input is exhausted on a later pass, its two words are popped and the range
        // continues with what was already bound.
        byteCodeOutputStream.write( ByteCode.POP2 );
    }

    /**
     *  In this case, only the right side is a singleton. It is expected
     *  that the function will complete before erroneous execution will
     *  result from returning to the compilerCache with stack values. This requires
     *  that the stack is stacky (i.e. pushes and pops are exactly matched).
     *  <p>
     *  Since building the sequence on the left can take an arbitrary number
     *  of branches, each computed position must compute as many of these
     *  as possible.
     *  <ul type="disc">
     *  <li><code> xq-dynamic-00002<code> error no position for the right input.</li>
     *  <li><code> xq-dynamic-00002<code> error if there is more than one value in the left input</li>
     *  </ul>
     */
    protected void renderRightSingle( CompilerCache compilerCache,
                           ByteCodeOutputStream byteCodeOutputStream )
    {
        // if ( s_reset_1 == 1 )
        CodeGenerator.iLoad( byteCodeOutputStream, m_resetIndex );
        byteCodeOutputStream.write( ByteCode.ICONST_1 );
        byteCodeOutputStream.write( ByteCode.IF_ICMPEQ );
        final int firstPassSkip = byteCodeOutputStream.leap();

        // later pass: another value is an error
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int endSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP2 );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( firstPassSkip );

        typeCheck( compilerCache, byteCodeOutputStream, m_right );
        byteCodeOutputStream.write( ByteCode.SWAP );

        // first pass: an empty value is an error
        byteCodeOutputStream.write( ByteCode.IFNE );
        final int valueSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP2 );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( valueSkip );

        // get the return value
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        typeCheck( compilerCache, byteCodeOutputStream, m_left );
        byteCodeOutputStream.write( ByteCode.SWAP );

        bind( compilerCache, byteCodeOutputStream );

        // take control on second pass
        byteCodeOutputStream.write( ByteCode.GOTO );
        {
            m_left.takeControl( byteCodeOutputStream );
        }
        byteCodeOutputStream.land( endSkip );
        byteCodeOutputStream.write( ByteCode.POP2 );
    }

    /**
     *  In this case, the two inputs are treated as sequences.
     *  The use of this method indicates one of two situations:
     *  <ol>
     *  <li> The range has a heritage from a merge or for loop </li>
     *  <li> The type system was unable to determine one or the other of
     *       the sides to be a singleton </li>
     *  </ol>
     *  <p>
     *  The class {@link com.drabenix.xquery.dynamic.RangeSequence}
     *  describes the interactions that we expect at runtime.
     */
    protected void renderSequenceSequence( CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream )
    {
        // if ( s_reset_1 != 0 )
        CodeGenerator.iLoad( byteCodeOutputStream, m_resetIndex );
        // On later passes both inputs get checked, and a second value from either one is an error.
        byteCodeOutputStream.write( ByteCode.IFNE );
        final int firstPassSkip = byteCodeOutputStream.leap();

        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int secondPassSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP2 );
        byteCodeOutputStream.write( ByteCode.POP );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( secondPassSkip );
        byteCodeOutputStream.write( ByteCode.POP );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int endSkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.POP );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( firstPassSkip );

        // an empty input on either side is an error
        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int rightEmptySkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.SWAP );
        // DUP_X1 keeps a copy of the left indicator below so that it can be tested without losing
        // the stack shape that the later pops expect.
        byteCodeOutputStream.write( ByteCode.DUP_X1 );
        byteCodeOutputStream.write( ByteCode.IFEQ );
        final int leftEmptySkip = byteCodeOutputStream.leap();
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( ByteCode.POP );

        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        typeCheck( compilerCache, byteCodeOutputStream, m_right );
        byteCodeOutputStream.write( ByteCode.SWAP );
        byteCodeOutputStream.write( AbstractPhysicalStep.useMethod
            ( AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache ) );
        typeCheck( compilerCache, byteCodeOutputStream, m_left );
        byteCodeOutputStream.write( ByteCode.SWAP );
        bind( compilerCache, byteCodeOutputStream );

        // take control on second pass
        byteCodeOutputStream.write( ByteCode.GOTO );
        {
            m_left.takeControl( byteCodeOutputStream );
        }

        // Both empty branches share one landing, so the stack depth has to be the same at both
        // jumps for the POP/POP2 that follows.
        byteCodeOutputStream.land( rightEmptySkip );
        byteCodeOutputStream.land( leftEmptySkip );
        byteCodeOutputStream.write( ByteCode.POP );
        byteCodeOutputStream.write( ByteCode.POP2 );

        //
        // throws ....
        //
        AbstractPhysicalStep.exception( "xq-dynamic-00002", compilerCache,
                   byteCodeOutputStream, getLexicalForm() );

        byteCodeOutputStream.land( endSkip );
        byteCodeOutputStream.write( ByteCode.POP );
    }

    /**
     *  Generates a call to <code>RangeSequence.bind</code> with the two
     *  values on the stack.
     */
    protected void bind( CompilerCache compilerCache,
                         ByteCodeOutputStream byteCodeOutputStream )
    {
        // stack == ??? s_right
        final ConstantPool constantPool = compilerCache.getConstantPool();
        assert constantPool != null :
            "Range::bind(): constantPool is null.";

        final short rangeSequenceType = constantPool.addClass( RANGE_SEQUENCE );
        final short bindRef = constantPool.addMethodRef
            ( rangeSequenceType, BIND_NAME, BIND_DESCRIPTOR );

        CodeGenerator.aLoad( byteCodeOutputStream, m_valueIndex );

        // stack == ??? s_right, s_range_0
        byteCodeOutputStream.write( ByteCode.DUP_X2 );

        // stack == s_range_0, ??? s_right, s_range_0
        byteCodeOutputStream.write( ByteCode.POP );

        // stack == s_range_0, ??? s_right
        byteCodeOutputStream.write( ByteCode.INVOKEVIRTUAL );
        byteCodeOutputStream.appendShort( bindRef );
        // stack = <empty>
    }


    /**
     *  Converts the value produced by <code>sourceStep</code> to a
     *  sequence.
     *
     */
    protected void typeCheck( CompilerCache compilerCache,
                              ByteCodeOutputStream byteCodeOutputStream,
                              Provider sourceStep )
    {
        // A value that already conforms to type 33 and is not untyped needs only a CHECKCAST. Any
        // other value is converted through TV_CAST_FROM on a shared local instance.
        if (AnalysisTools.conformDataType(sourceStep.getType(), TypedValue.XS_INTEGER)
            && ! AnalysisTools.isUntyped(sourceStep.getType()))
        {
            byteCodeOutputStream.write( ByteCode.CHECKCAST );
            byteCodeOutputStream.appendShort
                ( compilerCache.getConstantPool().addClass
                  ( AbstractPhysicalStep.CLASS_NAMES[ TypedValue.XS_INTEGER ] ) );
        }
        else
        {
            CodeGenerator.aLoad
                ( byteCodeOutputStream,
                  compilerCache.getLocalInstance( TypedValue.XS_INTEGER, false ) );
            // DUP_X1 and SWAP arrange the instance, the instance again and the value, so the cast
            // call consumes one instance and the value, leaving the converted result.
            byteCodeOutputStream.write( ByteCode.DUP_X1 );
            byteCodeOutputStream.write( ByteCode.SWAP );
            byteCodeOutputStream.write
                ( AbstractPhysicalStep.useMethod
                    ( AbstractPhysicalStep.TV_CAST_FROM, compilerCache ) );
        }
    }

    protected short m_valueIndex;
    protected short m_resetIndex;

    protected Provider m_left;
    protected Provider m_right;

    private static final CharArrayReference LOCAL_NAME = new CharString( "range" );

    private static final String BIND_NAME = "bind";
    private static final CharArrayReference BIND_DESCRIPTOR;
    static
    {
        final MethodDescriptor descriptor = new MethodDescriptor();
        descriptor.add( AbstractPhysicalStep.CLASS_NAMES[ TypedValue.XS_INTEGER ] );
        descriptor.add( AbstractPhysicalStep.CLASS_NAMES[ TypedValue.XS_INTEGER ] );
        BIND_DESCRIPTOR = descriptor.returns( 'V' );
    }

    /**
     * The class name is taken from the loaded runtime class, so it is resolved only once and is
     * cached in rangeSequenceClass.
     */
    private static final CharArrayReference RANGE_SEQUENCE =
        CodeGenerator.internalizeClassName
        ( ( Range.rangeSequenceClass == null )
           ? ( rangeSequenceClass =
             loadClass( "com.drabenix.xquery.dynamic.RangeSequence" ) )
          : Range.rangeSequenceClass  );

    // the runtime class, resolved by name
    static Class rangeSequenceClass;
    static Class loadClass(String pName)
    {
      try
      {
        return Class.forName(pName);
      }
      catch (ClassNotFoundException e)
      {
        // A missing runtime class is rethrown as NoClassDefFoundError, so static initialization of
        // Range fails instead of producing code that names an absent class.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
