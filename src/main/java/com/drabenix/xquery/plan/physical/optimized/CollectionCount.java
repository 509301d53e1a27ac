package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;

/**
 *
 * The CollectionCount is a physical operator that returns the number of documents as reported by
 * the getDocumentCount() method of the CollectionStatistics feature of a queriable.
 */
public class CollectionCount extends AbstractProvider {

    private final int m_queriableIndex;
    private short m_resultIndex;

    private static final CharArrayReference LOCAL_NAME;

    private static final CharArrayReference COLLECTION_STATISTICS;
    private static final String DOCUMENT_COUNT_NAME;
    private static final String DOCUMENT_COUNT_DESCRIPTOR;
    private static final String ATTACH_INTEGER_NAME;
    private static final String ATTACH_INTEGER_DESCRIPTOR;
    private static final String DISCOVER_NAME;
    private static final String DISCOVER_DESCRIPTOR;
    private static final CharArrayReference XQUERY_FEATURES;
    private static final String FEATURE_NAME;
    private static final String FEATURE_DESCRIPTOR;

    /**
     * Creates a CollectionCount instance.
     * @param lexical the lexical form handed to the base class
     * @param queriableIndex the index of the queriable
     */
    public CollectionCount(final CharArrayReference lexical, final int queriableIndex) {
        super(lexical);
        m_queriableIndex = queriableIndex;
        m_setsEntryPoint = true;
    }

    /**
     * Renders the self-describing element for this class.
     *
     * @param names the internalizer of qualified names
     * @exception TLException if there's an error while rendering the self-describing element to the output sequence
     */
    public final void render(final QNameTable names, final OutputSequence out,
						      final int depth) throws TLException {
        out.storeElement(Physical.NAMESPACE_PREFIX, names.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
    }

    public final short getStackUsage() {
        // Peak depth: the long count takes two slots plus the integer instance, and the dup_x2
        // shuffle adds one more copy of the instance.
        return 4;
    }

    public final short getStackNetUsage() {
        // Only the single XSInteger reference is left on the stack.
        return 1;
    }

    /**
     * Emits code that discovers the CollectionStatistics feature of the queriable,
     * asks it for the document count and attaches the count to a local XSInteger
     * instance, which is left on the stack.
     *
     * @param compilerCache the extensible runtime environment
     * @param byteCode the output port for rendering byte codes
     * @return the rendered stream for chaining calls
     */
    protected final ByteCodeOutputStream
    render(final CompilerCache compilerCache, final ByteCodeOutputStream byteCode) {

        assert compilerCache != null : "CollectionCount::render(): compilerCache is null.";
        assert byteCode != null : "CollectionCount::render(): byteCodeOutputStream is null.";

        ConstantPool pool = compilerCache.getConstantPool();

        assert pool != null : "CollectionCount::render(): constantPool is null.";

        //
        // Grab all the methods and classes we need.
        //

        short statisticsClass = pool.addClass(COLLECTION_STATISTICS);
        short documentCount = pool.addInterfaceMethodRef(statisticsClass, DOCUMENT_COUNT_NAME, DOCUMENT_COUNT_DESCRIPTOR);

        short queriableClass = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.QUERIABLE]);
        short discover = pool.addInterfaceMethodRef(queriableClass, DISCOVER_NAME, DISCOVER_DESCRIPTOR);

        short integerClass = pool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_INTEGER]);
        short attachMethod = pool.addMethodRef(integerClass, ATTACH_INTEGER_NAME, ATTACH_INTEGER_DESCRIPTOR);

        short featureClass = pool.addClass(XQUERY_FEATURES);
        short feature = pool.addFieldRef(featureClass, FEATURE_NAME, FEATURE_DESCRIPTOR);

        //
        // Get the document count from the CollectionStatistics feature.
        //

        CodeGenerator.aLoad(byteCode, (short) 1);
        // Pushes the queriable index so the runtime lookup can find which queriable to query; the
        // value is fixed when the plan is built.
        CodeGenerator.pushInteger(m_queriableIndex, byteCode, pool);
        byteCode.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.DC_GET_QUERIABLE, compilerCache));
        byteCode.getStatic(feature);
        byteCode.invokeInterface(discover, 1);
        byteCode.checkCast(statisticsClass);
        byteCode.write(4);  // iconst_1: passes true to getDocumentCount
        // getDocumentCount has descriptor (Z)J, so one boolean goes in and a long comes back,
        // taking two stack slots.
        byteCode.invokeInterface(documentCount, 1);

        //
        // Now create an instance of XSInteger, stash it in a local, and attach the count.
        //

        m_resultIndex = compilerCache.getLocalInstance(TypedValue.XS_INTEGER, true);
        CodeGenerator.aLoad(byteCode, m_resultIndex);
        // With the instance on top and the long count below it, dup_x2 copies the instance under
        // the long, and the pop then drops the top copy, leaving instance, count for
        // invokevirtual.
        byteCode.write(91); // dup_x2: moves the instance below the long count
        byteCode.write(87); // pop
        // attachInteger is (J)V, so this consumes the instance and the long and leaves the stack
        // as it was before the count was pushed.
        byteCode.invokeVirtual(attachMethod);
        // The entry point is set after the attach, so re-entering only reloads the local instead
        // of querying the count again.
        setEntryPoint(byteCode, compilerCache);
        CodeGenerator.aLoad(byteCode, m_resultIndex);
        return byteCode;
    }

    /**
     * @return always true
     */
    public final boolean isSingleton() {
        return true;
    }

    public final void push(final CompilerCache compilerCache, final ByteCodeOutputStream byteCode) {
        CodeGenerator.aLoad(byteCode, m_resultIndex);
    }

    public final int getType() {
        // Must agree with the local type requested from getLocalInstance and with the class used
        // for attachInteger.
        return TypedValue.XS_INTEGER;
    }

    static Class collectionCountClass;
    static Class collectionStatisticsClass;
    static Class xQueryFeaturesClass;

    static {
        LOCAL_NAME = new CharString("collection-count");

        COLLECTION_STATISTICS = CodeGenerator.internalizeClassName(collectionStatisticsClass == null ?
                                   collectionStatisticsClass = loadClass("com.drabenix.xquery.framework.CollectionStatistics") : collectionStatisticsClass);
        DOCUMENT_COUNT_NAME = "getDocumentCount";
        DOCUMENT_COUNT_DESCRIPTOR = "(Z)J";

        ATTACH_INTEGER_NAME = "attachInteger";
        ATTACH_INTEGER_DESCRIPTOR = "(J)V";

        DISCOVER_NAME = "discover";
        DISCOVER_DESCRIPTOR = "(Lcom/drabenix/util/xml/QName;)Ljava/lang/Object;";

        XQUERY_FEATURES = CodeGenerator.internalizeClassName(xQueryFeaturesClass == null ?
                                            xQueryFeaturesClass = loadClass("com.drabenix.xquery.XQueryFeatures") : xQueryFeaturesClass);
        FEATURE_NAME = "COLLECTION_STATISTICS";
        FEATURE_DESCRIPTOR = "Lcom/drabenix/util/xml/QName;";
    }

    /**
     * Turns a missing class into a linkage error, so the static initializer fails when the named
     * class is absent.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
