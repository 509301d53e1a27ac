/*
 * Generates JVM bytecode that evaluates a full-text contains test over an operand and leaves the
 * boolean result in a local variable. render(CompilerCache, ...) allocates the locals and
 * registers the step as an initializer. preamble asserts that those locals exist, then builds the
 * FTContains object and the word iterator. The per-evaluation code binds each operand item, calls
 * contains and stops at the first true result. FullTextOperand steps reach the same FTContains
 * local through pushFTContains and bind their values into it; when any exist, a flag local makes
 * FTContains.update run on the first pass after each reset. optimize may switch to iterable mode,
 * where the operand is streamed through its iterator instead of being atomized.
 */
package com.drabenix.xquery.plan.physical.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.fulltext.FTContains;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.FTUtility;
import com.drabenix.xquery.fulltext.io.AtomizedTextIterator;
import com.drabenix.xquery.fulltext.io.MixedElementModel;
import com.drabenix.xquery.fulltext.io.MixedNodeModel;
import com.drabenix.xquery.fulltext.io.SimpleTextModel;
import com.drabenix.xquery.fulltext.io.StreamingTextIterator;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

public class FullTextContains
    extends AbstractProvider
{
    public FullTextContains
        (
            CharArrayReference lexical,
            Provider operand,
            SequenceType operandType,
            CharArrayReference matchTopology,
            FullTextOperand[] dynamicOperands
        )
    {
        super(lexical);
        m_operand = operand;
        m_operandType = operandType;
        m_setsEntryPoint = true;
        m_matchTopology = matchTopology;
        m_dynamicOperands = dynamicOperands;
        // Each dynamic operand is given a back reference to this step, so that its own render can
        // load the shared FTContains local through pushFTContains.
        for (int i = 0 ; dynamicOperands != null && i < dynamicOperands.length ; i++)
        {
            dynamicOperands[i].associateWith(this);
        }
    }

    // --------------------------------------------------------------
    // AbstractPhysicalStep.
    // --------------------------------------------------------------

    public final void render
        (
            QNameTable nameTable,
            OutputSequence outputSequence,
            int depth
        )
        throws TLException
    {
        outputSequence.storeElement
            (
                Physical.NAMESPACE_PREFIX,
                nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
                depth,
                null,
                true
            );
    }

    public final char getDisposition()
    {
        return Disposition.FTCONTAINS;
    }

    /**
     * The peak of three is reached right after the dup_x1 in render, when the stack holds the
     * result, the status int and the result again.
     */
    public final short getStackUsage()
    {
        return 3;
    }

    public final short getStackNetUsage()
    {
        // A singleton operand leaves one value and the result replaces it, for a net of 0. A
        // non-singleton operand also leaves a status int on top, which this step consumes, for a
        // net of -1.
        return m_operand.isSingleton() ? (short)0 : (short)-1;
    }

    /**
     * This runs as the initializer registered in render, so render must run first; the assertions
     * check the locals it allocates. FTContains is constructed from the value that
     * FTOperandFactory.create returns for local 1 and the match topology string.
     */
    public final ByteCodeOutputStream preamble
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        // Pools.
        //
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Push an FTContains object into a local variable.
        //
        assert m_ftContainsIndex > 0 :
            "FullTextContains::preamble(): FTContains local variable index not initialized.";

        short ftContains =
            constantPool.addClass(FTContains.CLASS);

        short constructor =
            constantPool.addMethodRef
                (
                    ftContains,
                    FTContains.CONSTRUCTOR
                );

        // Load FTOperands.
        //
        short ftOperandFactory =
            constantPool.addClass(FTOperandFactory.CLASS);

        short create =
            constantPool.addMethodRef
                (
                    ftOperandFactory,
                    FTOperandFactory.CREATE
                );

        // new and dup leave two references, one consumed by the constructor and one stored in the
        // FTContains local.
        byteCodeStream.write(-69); // new
        byteCodeStream.appendShort(ftContains);
        byteCodeStream.write(89); // dup
        CodeGenerator.aLoad(byteCodeStream, (short)1);
        CodeGenerator.pushConstant
            (
                constantPool.addString(m_matchTopology),
                byteCodeStream
            );
        byteCodeStream.invokeStatic(create);
        byteCodeStream.invokeSpecial(constructor);
        CodeGenerator.aStore(byteCodeStream, m_ftContainsIndex);

        // Define an iterator to stream full-text objects into the
        // FTContains object. An iterable operand is streamed, else
        // it is atomized.
        //
        assert m_wordIteratorIndex > 0 :
            "FullTextContains::preamble(): WordIterator local variable index not initialized.";

        // m_isIterable is set only by useIterable, normally from optimize. It must be settled
        // before both render and this method run, because both branch on it.
        if(m_isIterable)
        {
            assert m_operand.isRefinable() :
                "FullTextContains::preamble(): iterable operand is not also refinable.";

            // Push the value of the operand and bind to a
            // StreamingTextIterator.
            //
            short iterable =
                constantPool.addClass
                    (
                        com.drabenix.xquery.io.Iterable.CLASS
                    );

            short getIterator =
                constantPool.addInterfaceMethodRef
                    (
                        iterable,
                        com.drabenix.xquery.io.Iterable.GET_ITERATOR
                    );

            ((Refinable)m_operand).reference
                (
                    byteCodeStream,
                    compilerCache
                );
            byteCodeStream.checkCast(iterable);
            byteCodeStream.invokeInterface(getIterator, 0);
            defineFullTextModel(compilerCache, byteCodeStream);
            // The swap leaves the stack as model then iterator, the order in which the
            // StreamingTextIterator constructor takes them.
            byteCodeStream.write(95); // swap

            short streamingTextIterator =
                constantPool.addClass(StreamingTextIterator.CLASS);

            short stiConstructor =
                constantPool.addMethodRef
                    (
                        streamingTextIterator,
                        StreamingTextIterator.CONSTRUCTOR
                    );

            // Trace of the stack: after new it is model, iter, sti. The first dup_x2 gives sti,
            // model, iter, sti, the second gives sti, sti, model, iter, sti, and pop gives sti,
            // sti, model, iter. invokespecial then consumes sti, model and iter, which leaves one
            // constructed iterator.
            byteCodeStream.write(-69); // new
            byteCodeStream.appendShort(streamingTextIterator);
            byteCodeStream.write(91); // dup_x2
            byteCodeStream.write(91); // dup_x2
            byteCodeStream.write(87); // pop
            byteCodeStream.invokeSpecial(stiConstructor);
        }
        else
        {
            // We must push an AtomizedTextIterator.
            //
            short atomizedTextIterator =
                constantPool.addClass(AtomizedTextIterator.CLASS);

            short atiConstructor =
                constantPool.addMethodRef
                    (
                        atomizedTextIterator,
                        AtomizedTextIterator.CONSTRUCTOR
                    );

            // The atomized iterator gets only the model here; render binds the operand's values to
            // it on each evaluation, through the word-iterator local.
            byteCodeStream.write(-69); // new
            byteCodeStream.appendShort(atomizedTextIterator);
            byteCodeStream.write(89); // dup
            defineFullTextModel(compilerCache, byteCodeStream);
            byteCodeStream.invokeSpecial(atiConstructor);
        }

        short ftUtility =
            constantPool.addClass(FTUtility.CLASS);

        short initialize =
            constantPool.addMethodRef
                (
                    ftUtility,
                    FTUtility.INITIALIZE
                );

        // dup keeps a copy of the iterator for the store after FTUtility.initialize consumes the
        // other copy together with local 1.
        byteCodeStream.write(89); // dup
        CodeGenerator.aLoad(byteCodeStream, (short)1);
        byteCodeStream.invokeStatic(initialize);
        CodeGenerator.aStore(byteCodeStream, m_wordIteratorIndex);

        // Initialize evaluation cycle with a XsBoolean.EMPTY value.
        //
        assert m_resultIndex > 0 :
            "FullTextContains::preamble(): result local variable index not initialized.";

        // Sets the result local to XsBoolean EMPTY and, when dynamic operands exist, clears the
        // update flag, so that the first evaluation starts from the same state as one after a
        // reset.
        resetProvider(compilerCache, byteCodeStream);

        return byteCodeStream;
    }

    /**
     * Emits the per-evaluation code. It expects the operand to have left its value on the stack
     * and, for a non-singleton operand, a status int on top of it.
     */
    public final ByteCodeOutputStream render
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        // Pools.
        //
        ConstantPool constantPool = compilerCache.getConstantPool();

        // Static values.
        //
        short xsBoolean =
            constantPool.addClass
                (
                    AbstractPhysicalStep.CLASS_NAMES[12]
                );

        short getBooleanValue =
            constantPool.addMethodRef
                (
                    xsBoolean,
                    XMLTypes.GET_BOOLEAN_VALUE
                );

        short ftContains =
            constantPool.addClass(FTContains.CLASS);

        short contains =
            constantPool.addMethodRef
                (
                    ftContains,
                    FTContains.CONTAINS
                );

        // Define the initializer and a local variable for the
        // FTContains object.
        //
        compilerCache.addInitializer(this);
        // The local may already have been allocated when a FullTextOperand called pushFTContains;
        // getFTContainsIndex then returns that same local instead of a new one.
        m_ftContainsIndex = getFTContainsIndex(compilerCache);

        // Define a local variable for the operand result and another
        // for the word iterator.
        //
        m_resultIndex = compilerCache.useFreeLocalIndex();
        m_wordIteratorIndex = compilerCache.useFreeLocalIndex();

        // Dynamic operands' updating semantics.
        //
        if(m_dynamicOperands.length > 0)
        {
            // Call update() for the first pass.
            //
            short update =
                constantPool.addMethodRef
                    (
                        ftContains,
                        FTContains.UPDATE
                    );

            // Use a flag to control for evaluation on the first pass.
            //
            m_updateFlagIndex = compilerCache.useFreeLocalIndex();
            // Trace of the flag: it is 0 after a reset, so the first pass increments it to 1 and
            // calls update. Later passes see 1 and skip the call, and the decrement after the
            // resets brings it back to 0 for the next evaluation.
            CodeGenerator.iLoad(byteCodeStream, m_updateFlagIndex);
            byteCodeStream.write(-102); // ifne
            int skipIt = byteCodeStream.leap();
            byteCodeStream.increment(m_updateFlagIndex, 1);
            CodeGenerator.aLoad(byteCodeStream, m_ftContainsIndex);
            byteCodeStream.invokeVirtual(update);
            byteCodeStream.land(skipIt);
        }

        // Evaluate the controlled operand.
        //
        int onEmpty = -1;
        // The marker int says whether a false result should loop back for another item. It is 0
        // for a singleton, which has no further items, and 1 for a sequence.
        if (m_operand.isSingleton())
        {
            byteCodeStream.write(3); // iconst_0
        }
        else
        {
            short booleanFalse =
                constantPool.addFieldRef
                    (
                        xsBoolean,
                        XMLTypes.FALSE
                    );

            // An empty operand sequence yields false.
            //
            byteCodeStream.write(-102); // ifne
            int sequenceOK = byteCodeStream.leap();
            // This is reached when the status int is 0, meaning no item remains. pop drops the
            // value slot, the result becomes XsBoolean FALSE and the jump skips the evaluation. An
            // empty sequence therefore yields false, and so does a sequence whose items all
            // failed.
            byteCodeStream.write(87); // pop
            byteCodeStream.getStatic(booleanFalse);
            CodeGenerator.aStore(byteCodeStream, m_resultIndex);
            byteCodeStream.write(-89); // goto
            onEmpty = byteCodeStream.leap();
            byteCodeStream.land(sequenceOK);
            byteCodeStream.write(4); // iconst_1
        }

        // Bind the operand value to the word iterator.
        //
        byteCodeStream.write(95); // swap
        // In iterable mode the streaming iterator already reads the operand through its own
        // iterator, so the pushed value is dropped.
        if(m_isIterable)
        {
            byteCodeStream.write(87); // pop
        }
        else
        {
            short atomizedTextIterator =
                constantPool.addClass(AtomizedTextIterator.CLASS);

            short bind;
            // A singleton value is bound with BIND_VALUE and a sequence item with BIND_SEQUENCE.
            if(m_operand.isSingleton())
            {
                bind =
                    constantPool.addMethodRef
                        (
                            atomizedTextIterator,
                            AtomizedTextIterator.BIND_VALUE
                        );
            }
            else
            {
                bind =
                    constantPool.addMethodRef
                        (
                            atomizedTextIterator,
                            AtomizedTextIterator.BIND_SEQUENCE
                        );
            }
            // Loading the iterator and swapping puts it beneath the value, as the receiver of
            // bind. The marker int stays under both.
            CodeGenerator.aLoad(byteCodeStream, m_wordIteratorIndex);
            byteCodeStream.write(95); // swap
            byteCodeStream.invokeVirtual(bind);
        }

        // Evaluate the full text objects.
        //
        CodeGenerator.aLoad(byteCodeStream, m_ftContainsIndex);
        CodeGenerator.aLoad(byteCodeStream, m_wordIteratorIndex);
        byteCodeStream.invokeVirtual(contains);

        // Mark a local variable with the result of the full-text
        // evaluation and push the result as a Boolean value on the
        // stack.
        //
        byteCodeStream.write(90); // dup_x1
        // Trace of the branches after dup_x1 and getBooleanValue, with result and marker below the
        // boolean: on true, ifne jumps to success, where pop drops the marker and the result is
        // stored. On false with marker 0 (singleton), ifeq jumps to failure and stores the result.
        // On false with marker 1, the result is stored and the goto returns to the operand for its
        // next item.
        byteCodeStream.invokeVirtual(getBooleanValue);
        byteCodeStream.write(-102); // ifne
        int success = byteCodeStream.leap();
        byteCodeStream.write(-103); // ifeq
        int failure = byteCodeStream.leap();
        CodeGenerator.aStore(byteCodeStream, m_resultIndex);
        byteCodeStream.write(-89); // goto
        // takeControl supplies the target of the goto, which is the operand's point for producing
        // its next item.
        m_operand.takeControl(byteCodeStream);
        byteCodeStream.land(success);
        byteCodeStream.write(87); // pop
        byteCodeStream.land(failure);
        CodeGenerator.aStore(byteCodeStream, m_resultIndex);
        // onEmpty is a pending branch only in the non-singleton case, so it is landed only there.
        if (!m_operand.isSingleton())
        {
            byteCodeStream.land(onEmpty);
        }

        // Reset the operand and each dynamic operand.
        //
        m_operand.reset(compilerCache, byteCodeStream);
        // The dynamic operand providers are reset so that their sequences are produced and bound
        // again on the next evaluation.
        for (int i = 0 ; i < m_dynamicOperands.length ; i++)
        {
            m_dynamicOperands[i].getProvider().reset(compilerCache, byteCodeStream);
        }
        if(m_dynamicOperands.length > 0)
        {
            // Undoes the first-pass increment, so the next evaluation calls update again.
            byteCodeStream.increment(m_updateFlagIndex,-1);
        }

        // Drop back to a predecessor, set an entry point if needed.
        //
        setEntryPoint(byteCodeStream, compilerCache);

        // Load in the result of full-text evaluation.
        //
        CodeGenerator.aLoad(byteCodeStream, m_resultIndex);

        return byteCodeStream;
    }

    /**
     * Iterable mode is enabled only when the operand is refinable, has a queriable index of 0 or
     * more, and that queriable supports NODE_ITERATION for the operand's included fields;
     * otherwise the atomized path stays.
     */
    public final PhysicalStep optimize()
    {
        if (m_operand.isRefinable())
        {
            int queriableIndex = m_operand.getQueriableIndex();
            if (queriableIndex >= 0)
            {
                FieldSet fieldSet =
                    new FieldSet(
                        ((Refinable)m_operand).getIncluded().asBitVector());

                // The FieldSet is built from the bit vector of fields the refinable operand
                // includes, so support is judged for exactly those fields.
                if (StaticContext.
                    getInstance().
                    getQueriable(queriableIndex).isFeatureSupported
                    (
                        XQueryFeatures.NODE_ITERATION,
                        null,
                        fieldSet
                    ))
                {
                    useIterable();
                }
            }
        }

        return this;
    }

    // --------------------------------------------------------------
    // AbstractProvider.
    // --------------------------------------------------------------

    public final int getType()
    {
        return 12;
    }

    public final void push
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        // Loads the value last stored by render or resetProvider: EMPTY before any evaluation,
        // otherwise the full-text result.
        CodeGenerator.aLoad(byteCodeStream,m_resultIndex);
    }

    public final boolean isSingleton()
    {
        // Each evaluation stores exactly one result in the result local, so consumers get no
        // status int from this step.
        return true;
    }

    public Source getOrigin()
    {
        // we are pulling data from all our operands, so we need to figure out the common root.
        Source origin = m_operand.getOrigin();

        // The operand and every dynamic operand provider feed the evaluation, so their sources are
        // merged one by one into a common origin.
        for (int i = 0; i < m_dynamicOperands.length; i++)
        {
            origin = mergeSources(origin, m_dynamicOperands[i].getProvider());
        }

        return origin;
    }

    /**
     * Emits code that sets the result to XsBoolean EMPTY. When dynamic operands exist, it also
     * zeroes the update flag so that update runs on the next first pass.
     */
    public void resetProvider
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        ConstantPool constantPool = compilerCache.getConstantPool();
        short xsBoolean =
            constantPool.addClass
                (
                    AbstractPhysicalStep.CLASS_NAMES[12]
                );

        short empty =
            constantPool.addFieldRef
                (
                    xsBoolean,
                    XMLTypes.EMPTY
                );

        byteCodeStream.getStatic(empty);

        CodeGenerator.aStore(byteCodeStream, m_resultIndex);

        if (m_dynamicOperands.length > 0)
        {
            byteCodeStream.write(3); // iconst_0
            CodeGenerator.iStore(byteCodeStream, m_updateFlagIndex);
        }
    }

    // --------------------------------------------------------------
    // State management.
    // --------------------------------------------------------------

    public final void useIterable()
    {
        // Besides setting the flag, this asks the operand to provide ITERATION, which the preamble
        // relies on when it references the operand and casts it to Iterable.
        m_isIterable = true;
        m_operand.require(Provider.ITERATION);
    }

    public final Provider getOperand()
    {
        return m_operand;
    }

    public final void pushFTContains
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        // Goes through getFTContainsIndex, so FullTextOperand and this step share one local
        // whichever of them renders first.
        CodeGenerator.aLoad(byteCodeStream, getFTContainsIndex(compilerCache));
    }

    // --------------------------------------------------------------
    // Internals.
    // --------------------------------------------------------------

    protected final short getFTContainsIndex(CompilerCache compilerCache)
    {
        // 0 marks a local that has not been allocated yet; the first caller allocates it and every
        // later caller gets the same index.
        if(m_ftContainsIndex == 0)
            m_ftContainsIndex = compilerCache.useFreeLocalIndex();
        return m_ftContainsIndex;
    }

    /**
     * Pushes a newly constructed full-text model, chosen by the static operand type, for the
     * iterator constructors in preamble to consume.
     */
    private final void defineFullTextModel
        (
            CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeStream
        )
    {
        // Static constant pools.
        //
        ConstantPool constantPool = compilerCache.getConstantPool();

        ClassInfo classInfo = null;
        ConstructorInfo constructorInfo = null;

        // Select an appropriate FullTextModel to read the data.
        //
        if(m_operandType.getItemType() == Item.ITEM||
           m_operandType.getNodeType() == 17)
        {
            // An item type of Item.ITEM or node type 17 selects MixedNodeModel, node type 1 or 9
            // selects MixedElementModel, and any other type selects SimpleTextModel. For example,
            // node type 9 takes the second branch.
            classInfo = MixedNodeModel.CLASS;
            constructorInfo = MixedNodeModel.CONSTRUCTOR;
        }
        else if(m_operandType.getNodeType() == 1||
                m_operandType.getNodeType() == 9)
        {
            classInfo = MixedElementModel.CLASS;
            constructorInfo = MixedElementModel.CONSTRUCTOR;
        }
        else
        {
            classInfo = SimpleTextModel.CLASS;
            constructorInfo = SimpleTextModel.CONSTRUCTOR;
        }

        short fullTextModel =
            constantPool.addClass(classInfo);

        short constructor =
            constantPool.addMethodRef
                (
                    fullTextModel,
                    constructorInfo
                );

        // new, dup and invokespecial leave exactly one initialized model reference on the stack;
        // the constructor takes no arguments.
        byteCodeStream.write(-69); // new
        byteCodeStream.appendShort(fullTextModel);
        byteCodeStream.write(89); // dup
        byteCodeStream.invokeSpecial(constructor);
    }

    // --------------------------------------------------------------
    // References.
    // --------------------------------------------------------------

    private final Provider m_operand;
    private final SequenceType m_operandType;
    private final CharArrayReference m_matchTopology;
    private final FullTextOperand[] m_dynamicOperands;
    /**
     * Set only by useIterable; it decides both the iterator built in preamble and whether render
     * binds values.
     */
    private boolean m_isIterable;
    /**
     * 0 until getFTContainsIndex allocates the local, which is shared with the associated
     * FullTextOperand steps.
     */
    private short m_ftContainsIndex;
    private short m_resultIndex;
    private short m_wordIteratorIndex;
    /**
     * Allocated in render only when dynamic operands exist; resetProvider and render touch it only
     * under the same condition.
     */
    private short m_updateFlagIndex;

    // --------------------------------------------------------------
    // Static.
    // --------------------------------------------------------------

    private static final CharArrayReference LOCAL_NAME =
        new CharString("ftcontains");

}
