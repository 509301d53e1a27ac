/*
 * Builds the data source that loads one document or a collection by index from a queriable and
 * emits bytecode that pulls its values one by one. preamble() runs first in the generated code: it
 * looks up the queriable, calls the load method chosen by content type, collection flag and join
 * settings, and stores the resulting sequence in a local. render() then emits the per-iteration
 * code, which starts the input once, guarded by a state flag, and calls INPUT_NEXT on each entry.
 * doJoin() chains joined steps behind the origin step of the outer sequence, so starting the outer
 * input also starts each dependent one. cleanUp() ends the stored sequence.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.FieldInfo;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.join.JoinCompatible;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.streaming.ContentTypeQueriable;

/**
 * Data source step that loads a document or a collection from a queriable,
 * optionally by content type or as part of a join.
 */
public class LoadDocument
    extends AbstractDataSource
    implements Hideable  {
    /**
     * The index of the queriable source of the data.
     */
    protected int m_source;

    /**
     * TRUE when the document loading called "load-collection." Otherwise
     * FALSE.
     */
    protected boolean m_isCollection;

    /**
     * The index of the local variable holding the started state flag.
     */
    protected short m_stateIndex;
    
    /**
     * Content type passed to a ContentTypeQueriable load; null selects the plain Queriable load.
     */
    private final CharArrayReference m_contentType;

    /**
     * Outer sequence set by doJoin(); when non-null this step's input is started by that
     * sequence's origin step, not by its own render().
     */
    private Refinable m_joinWith;

    /**
     * Set by doJoin(null): the join load is used with a null join argument.
     */
    private boolean m_join;
    
    /**
     * Head of a singly linked chain of joined steps, each started right after this step's input.
     */
    private LoadDocument m_dependent;

    /**
     * Starts as this step; getActual() follows the chain from here until it reaches a step whose
     * m_actual is itself.
     */
    private Refinable m_actual;


    public LoadDocument(CharArrayReference lexical,
                        int source,
                        boolean isCollection,
                        int storageType,
                        CharArrayReference contentType)
    {
        super(lexical, storageType);

        m_source = source;
        m_isCollection = isCollection;
        m_contentType = contentType;
        m_actual = this;
    }

    public final char getDisposition()
    {
        return Disposition.SEQUENCE;
    }

    public Source getOrigin()
    {
        return this;
    }

    public final int getQueriableIndex()
    {
        return m_source;
    }

    /**
     * With A.m_actual = B and B.m_actual = B, A.getActual() calls B.getActual(), which returns B.
     */
    public Provider getActual()
    {
        return m_actual == this ? this : m_actual.getActual();
    }

    public final boolean isRefinable()
    {
        return true;
    }

    public boolean isDependent()
    {
        return true;
    }

    /**
     * Subsumes the following reference step when it originates from this
     * step and this step is not pinned.
     */
    public PhysicalStep optimize()
    {
        // Subsumption only applies to a directly following reference with disposition 's'
        // that originates here.
        PlanStep plan = next();

        if (plan != null)
            {
                if (plan.getDisposition() == Disposition.SEQUENCE && plan instanceof AbstractReference)
                    {
                        AbstractReference reference =
                            (AbstractReference) plan;

                        if (reference.getOrigin() == this)
                            {
                                // unlink the reference from the plan before
                                // subsuming it.
                                PlanStep successor = plan.next();

                                // A pinned step keeps the reference in the plan unchanged;
                                // otherwise the reference is removed and its neighbours are
                                // relinked before subsume() takes it over.
                                if (isPinned() == false)
                                    {
                                        setNext(successor);

                                        if (successor != null)
                                            successor.setPrevious(this);

                                        subsume(reference);
                                    }
                            }
                    }
            }

        return this;
    }

    public void render(QNameTable nameTable,
                       OutputSequence outputSequence,
                       int depth)
        throws TLException
    {
        fatal:
        {
            assert nameTable != null :
                "PhysicalLoadDocument::render(): nameTable is null.";

            assert outputSequence != null :
                "PhysicalLoadDocument::render(): outputSequence is null.";
        }


        QName name = nameTable.get(Physical.NAMESPACE_URI,
                                   LoadDocument.LOAD_DOCUMENT);
        QName source = nameTable.get(null, LoadDocument.SOURCE);
        XSInt temp = new XSInt();
        temp.attachInteger(m_source);

        // The element is written as empty when there is no subsumed reference; otherwise the
        // reference is rendered as its child one level deeper.
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, name, depth,
                                    null, m_reference == null);
        outputSequence.storeAttribute(null, source, temp, depth + 1, null,
                                      null, true);

        if (m_reference != null)
            m_reference.render(nameTable, outputSequence, depth + 1);
    }

    public final int getType()
    {
        return 1;
    }

    /**
     * The cast assumes the outer sequence's origin is a LoadDocument; this step is appended to
     * that origin's dependent chain.
     */
    public void doJoin(Refinable outerSequence)
    {
        if (outerSequence != null)
            {
                m_joinWith = outerSequence;
                ((LoadDocument) m_joinWith.getOrigin()).addDependent(this);
            }
        else
            m_join = true;
    }

    /**
     * Walks the chain to its end and appends there; a step already in the chain stops the walk
     * when it reaches itself, so no step is added twice. For example, with origin O, joining A
     * then B gives O -> A -> B.
     */
    private void addDependent(LoadDocument dependent)
    {
        if (dependent != this)
            if (m_dependent != null)
                m_dependent.addDependent(dependent);
            else
                m_dependent = dependent;
    }

    /**
     * Emits the same input start sequence as render(), then recurses so every step in the
     * dependent chain is started in chain order.
     */
    private void start(CompilerCache cache, ByteCodeOutputStream code)
    {
        CodeGenerator.aLoad(code, getSequenceIndex(cache));

        if (isNodeIterationRequired())
            useIterable(cache, code);

        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.
                                                  INPUT_START,
                                                  cache));

        if (m_dependent != null)
            m_dependent.start(cache, code);
    }

    /**
     * A single document yields a single binding unless its reference yields
     * more.
     */
    public boolean isSingleBinding()
    {
        return !m_isCollection &&
            (m_reference == null || m_reference.isSingleBinding());
    }

    /**
     * Uses the state local allocated here in both this method and preamble(), so render() must run
     * before preamble() is emitted; addInitializer registers this step for that.
     */
    public ByteCodeOutputStream render(CompilerCache cache,
                                       ByteCodeOutputStream code)
    {
        fatal:
        {
            assert cache != null : "LoadDocument::render(): compilerCache is " +
                "null.";

            assert code != null : "LoadDocument::render(): " +
                "byteCodeOutputStream is null.";
        }

        m_stateIndex = cache.useFreeLocalIndex();

        cache.addInitializer(this);

        // skip starting the input once it has been started (ifne).
        CodeGenerator.iLoad(code, m_stateIndex);
        // ifne skips to the mark patched by land() below once the state flag is non-zero, so the
        // input is started only on the first entry.
        code.write(-102);

        int mark = code.leap();

        // local holding the input sequence
        short inputIndex = getSequenceIndex(cache);

        // Joined steps emit no start of their own, because the origin step's start() already
        // starts them; they still set their own state flag.
        if (m_joinWith == null)
            {
                CodeGenerator.aLoad(code, inputIndex);

                if (isNodeIterationRequired())
                    useIterable(cache, code);

                code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.
                                                          INPUT_START,
                                                          cache));

                if (m_dependent != null)
                    m_dependent.start(cache, code);
            }

        // mark the input as started (iconst_1)
        code.write(4);
        CodeGenerator.iStore(code, m_stateIndex);

        // Fills in the branch target of the ifne with the current position, just before the entry
        // point.
        code.land(mark);

        // fetch the next value (dup)
        setEntryPoint(code, cache);
        // Each re-entry at the entry point loads the input sequence, duplicates it and calls
        // INPUT_NEXT on it, leaving two values, which matches the net stack usage of 2.
        CodeGenerator.aLoad(code, inputIndex);
        code.write(89);

        code.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.
                                                  INPUT_NEXT, cache));

        debug:
        {
            if (Debug.DEBUG)
                {
                    Debug.render(cache, code, code.size(),
                                 Debug.REPORT_INT);
                }
        }

        return code;
    }

    public short getStackUsage()
    {
        return 4;
    }

    public short getStackNetUsage()
    {
        return 2;
    }

    /**
     * A typed load and a join cannot be combined, as the assertion states; in a join the join
     * method replaces the load method picked first.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache,
                                         ByteCodeOutputStream code)
    {
        ConstantPool pool = cache.getConstantPool();
        boolean isTyped = m_contentType != null;

        short queriable = pool.addClass(Queriable.CLASS);
        short compatible = -1;
        
        short contentTypeQueriable = pool.addClass(ContentTypeQueriable.CLASS);

        short method;
        
        if (isTyped)
        {
            method = pool.addInterfaceMethodRef(contentTypeQueriable, m_isCollection ? ContentTypeQueriable.LOAD_COLLECTION : ContentTypeQueriable.LOAD_DOCUMENT);
        }
        else
        {
            method = pool.addInterfaceMethodRef(queriable,
                                                m_isCollection ? Queriable.
                                                LOAD_COLLECTION :
                                                Queriable.LOAD_DOCUMENT);
        }
        
        if (m_joinWith != null || m_join)
            {
                fatal:
                {
                    assert !isTyped : "LoadDocument::preamble(): contentType on a pushdown join is not supported.";
                }
                
                // The join method name and signature differ for documents and collections.
                compatible = pool.addClass(JoinCompatible.CP_NAME);

                // method and signature to call is based on whether the name
                // refers to a document or a collection.
                method =
                    pool.addInterfaceMethodRef(compatible,
                                               (m_isCollection ?
                                                JoinCompatible.JOIN_COLL_METHOD
                                                :
                                                JoinCompatible.JOIN_DOC_METHOD
                                                ),
                                               (m_isCollection ?
                                                JoinCompatible.JOIN_COLL_SIG
                                                :
                                                JoinCompatible.JOIN_DOC_SIG));
            }

        // reset the started state flag (iconst_0)
        code.write(3);
        // Clearing the flag here makes the next render() entry start the input again.
        CodeGenerator.iStore(code, m_stateIndex);

        // Local slot 1 is passed to DC_GET_QUERIABLE together with the source index to obtain the
        // queriable, and is loaded again later as the load method's argument.
        CodeGenerator.aLoad(code, (short) 1);
        
        CodeGenerator.pushInteger(m_source, code, pool);
        code.write(AbstractPhysicalStep.
                   useMethod(AbstractPhysicalStep.DC_GET_QUERIABLE, cache));

        // Exactly one branch applies: a typed load casts to ContentTypeQueriable; otherwise a join
        // narrows the queriable through discover() with JOIN_RESTRICTION and casts it to
        // JoinCompatible.
        if (isTyped ) code.checkCast(contentTypeQueriable);
        else 
        
        if (m_joinWith != null || m_join)
            {
                short xqueryFeatures = pool.addClass(XQueryFeatures.CP_NAME);
                
                code.getStatic(pool.addFieldRef(xqueryFeatures, LoadDocument.JOIN_RESTRICTION));
                
                short discover = pool.addInterfaceMethodRef(queriable, Queriable.DISCOVER);
                code.invokeInterface(discover, 1);
                
                code.checkCast(compatible);

                // The join argument is the outer sequence's reference, or null when doJoin() was
                // called with null.
                if (m_joinWith != null)
                    m_joinWith.reference(code, cache);
                else  // load a null as the join Queriable (aconst_null)
                    code.write(1);
            }
        
        CodeGenerator.aLoad(code, (short) 1);
        
        // For a typed load, a new instance of CLASS_NAMES[48] is built from the content type
        // string constant through its String constructor and becomes the second argument.
        if (isTyped  )
        {
            short type = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[48]);
            
            short init = pool.addMethodRef(type, ByteCode.INIT, LoadDocument.XS_STRING_CONSTRUCTOR);
            
            // new, dup
            code.write(-69);
            code.appendShort(type);
            code.write(89);
            
            CodeGenerator.pushConstant(pool.addString(m_contentType), code);
            
            code.invokeSpecial(init);
        }
        
        // The count is 1 for a plain load, which takes only local 1, and 2 when a join argument or
        // a content type value is also pushed.
        code.invokeInterface(method, !isTyped && !m_join && m_joinWith == null ? 1 : 2);

        // The created sequence is stored in the sequence local that render() and cleanUp() later
        // load.
        generateCreate(code, pool, cache);

        // store the sequence reference
        CodeGenerator.aStore(code, getSequenceIndex(cache));

        return super.preamble(cache, code);
    }

    /**
     * Ends the sequence held in the sequence local through the static SAFE_END helper.
     */
    public void cleanUp(CompilerCache cache,
                        ByteCodeOutputStream code)
    {
        ConstantPool pool = cache.getConstantPool();
        
        short dynamicUtility = pool.addClass(DynamicUtility.CLASS);

        short method = pool.addMethodRef(dynamicUtility,
                                         DynamicUtility.SAFE_END);
        
        CodeGenerator.aLoad(code, getSequenceIndex(cache));
        
        code.invokeStatic(method);
    }

    public final ChildReference newReference(CharArrayReference lexical,
                                             int axis,
                                             MetaReferenceSet
                                             included, int type,
                                             int inputMode,
                                             boolean isIndirect,
                                             boolean isExactlyOne)
    {
        return new Reference(lexical, axis, included, this,
                             type, inputMode, isIndirect, isExactlyOne);
    }

    public void setActual(Refinable refinable)
    {
        m_actual = refinable;
    }

    private static final FieldInfo JOIN_RESTRICTION = new FieldInfo(XQueryFeatures.class, "JOIN_RESTRICTION", true);

    private static final CharArrayReference LOAD_DOCUMENT =
        new CharString("load-document");

    private static final String SOURCE = "source";

    /**
     * Descriptor of a constructor that takes one String and returns void, used when a typed load
     * builds its content type argument.
     */
    private static final CharArrayReference XS_STRING_CONSTRUCTOR;

    static
    {
        MethodDescriptor descriptor = new MethodDescriptor();
        
        descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
        
        XS_STRING_CONSTRUCTOR = descriptor.returns('V');
    }
}
