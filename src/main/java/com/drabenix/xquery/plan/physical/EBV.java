package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.io.InputSequence;

/**
 * Determines the effective boolean value of its input.
 */
public class EBV extends AbstractProvider {

    /**
     * Input item.
     */
    protected Provider m_provider;

    /**
     * The variable that holds the resulting boolean. Used for both singletons
     * and non.
     */
    protected short m_localIndex;
    /**
     * Whether the result is the effective boolean value itself
     * (<code>true</code>) or its negation (<code>false</code>).
     */
    protected boolean m_isAffirmative;

    /**
     * Name of the EBV step.
     */
    private static final CharArrayReference LOCAL_NAME = new CharString("ebv");
    /**
     * Both constants resolve the EBV class through the same lazily filled field, so the class is
     * loaded once.
     */
    private static final ClassInfo CLASS = new ClassInfo(EBV.ebvClass == null ? EBV.ebvClass = loadClass("com.drabenix.xquery.plan.physical.EBV") : EBV.ebvClass);

    /**
     * Describes the static localEBV(TypedValue, XSInteger, int) returning boolean, called from
     * generated code for possible position tests.
     */
    private static final MethodInfo LOCAL_EBV = new MethodInfo(EBV.ebvClass == null ? EBV.ebvClass = loadClass("com.drabenix.xquery.plan.physical.EBV") : EBV.ebvClass, "localEBV", new Class[]{EBV.typedValueClass == null ? EBV.typedValueClass = loadClass("com.drabenix.xml.types.TypedValue") : EBV.typedValueClass, EBV.xsIntegerClass == null ? EBV.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger") : EBV.xsIntegerClass, Integer.TYPE}, Boolean.TYPE);
    /**
     * Tracks the invocation state for non-singleton values.
     */
    private short m_statusIndex;
    /**
     * Set only by checkForPositionTests; when true, convertTV compares numeric values to the
     * context position instead of taking their plain EBV.
     */
    private boolean m_isPossiblePositionTest;
    private Provider m_context;
    static Class ebvClass;
    static Class typedValueClass;
    static Class xsIntegerClass;

    /**
     * Create a new <code>EBV</code> step.
     *
     * @param position      location of this step
     * @param provider      input for the effective boolean value
     * @param isAffirmative <code>false</code> to negate the result
     */
    public EBV(CharArrayReference position, Provider provider, boolean isAffirmative) {
        super(position);
        assert provider != null : "Not(): provider is null.";
        m_provider = provider;
        m_isAffirmative = isAffirmative;
        m_setsEntryPoint = true;
    }

    /**
     * Creates a <code>physical:ebv</code> XML representation of itself.
     *
     * @param qnames symbol table
     * @param output sink for data
     * @param depth  nesting depth of this step
     * @throws TLException if the output cannot be stored
     */
    public void render(QNameTable qnames, OutputSequence output, int depth) throws TLException {
        assert qnames != null : "Not::render(): nameTable is null.";
        assert output != null : "Not::render(): outputSequence is null.";

        output.storeElement(Physical.NAMESPACE_PREFIX, qnames.get(Physical.NAMESPACE_URI, LOCAL_NAME),
            depth, null, false);
    }

    /**
     * One stack slot for the resulting boolean.
     *
     * @return <code>1</code>
     */
    public final short getStackUsage() {
        return 1;
    }

    /**
     * Net stack change of the <code>{@link #render}</code> method.
     *
     * @return <code>0</code> for a singleton provider, <code>-1</code> otherwise
     */
    public final short getStackNetUsage() {
        // A non-singleton provider leaves its item on the stack, which this step consumes, giving
        // -1.
        return (short) (m_provider.isSingleton() ? 0 : -1);
    }

    /**
     * Initializes the status variable (for non-singleton providers) and clears
     * the local value.
     *
     * @param cache  compiler type resolution
     * @param output bytecode stream
     * @return <code>output</code> for statement chaining.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream output) {
        assert cache != null : "Not::preamble(): compilerCache is null.";
        assert output != null : "Not::preamble(): byteCodeOutputStream is null.";
        // The local index is assigned in render(), so render must have run before this preamble is
        // emitted.
        assert m_localIndex > 0 : "Not::preamble(): local index not initialized.";

        if (!m_provider.isSingleton()) {
            // Clears the invocation flag so the first pass through render's code is treated as the
            // first item.
            output.write(3); // iconst_0
            CodeGenerator.iStore(output, m_statusIndex);
        }

        // Clearing the result local gives the verifier a definite value on every path.
        output.write(1); // aconst_null
        CodeGenerator.aStore(output, m_localIndex);
        return output;
    }

    /**
     * Renders the entry point into the provider chain. Generates the code
     * necessary to maintain the local value when <code>n</code> invocations are
     * necessary.
     *
     * @param cache  compiler type resolution
     * @param output bytecode stream
     * @return <code>output</code> for statement chaining.
     */
    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output) {
        assert cache != null : "Not::render(): compilerCache is null.";
        assert output != null : "Not::render(): byteCodeOutputStream is null.";

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "Not::render(): constantPool is null.";

        short xsBoolIndex = pool.addClass(CLASS_NAMES[12]);
        short trueIndex = pool.addFieldRef(xsBoolIndex, XMLTypes.TRUE);
        short falseIndex = pool.addFieldRef(xsBoolIndex, XMLTypes.FALSE);
        short typedValueIndex = pool.addClass(CLASS_NAMES[TYPED_VALUE]);
        short ebvIndex = pool.addInterfaceMethodRef(typedValueIndex, XMLTypes.EFFECTIVE_BOOLEAN_VALUE);

        boolean isSingleton = m_provider.isSingleton();
        int type = m_provider.getType();

        // allocate variables used for local storage and (possible) initialization
        m_localIndex = cache.useFreeLocalIndex();
        // Registering as initializer makes preamble() run, zeroing the locals allocated here.
        cache.addInitializer(this);

        if (isSingleton) {
            // get the item
            // local = item.effectiveBooleanValue() ? TRUE : FALSE
            convertTV(output, cache, ebvIndex, falseIndex, trueIndex);
            CodeGenerator.aStore(output, m_localIndex);
            setEntryPoint(output, cache);

            CodeGenerator.aLoad(output, m_localIndex);

        } else {
            // need to keep track of invocation, get that index
            m_statusIndex = cache.useFreeLocalIndex();
            // Status 0 means the first item of the sequence is being handled; 1 means a later item
            // arrived.
            CodeGenerator.iLoad(output, m_statusIndex);

            // a set status means a later pass
            output.write(-102); // ifne
            int getNext = output.leap();

            // Marks the status before testing the provider's flag left on the stack, so any
            // re-entry goes to the later-pass branch.
            output.write(4); // iconst_1
            CodeGenerator.iStore(output, m_statusIndex);

            // the first pass found no item
            output.write(-103); // ifeq
            int isEmpty = output.leap();

            // Type 1 inputs may hold nodes, which are always true and must not be asked for a
            // typed value.
            if (type != 1) {
                output.write(useMethod(INPUT_GET_VALUE, cache));
                output.invokeInterface(ebvIndex, 0);

                output.write(-103); // ifeq
                int isNonBoolean = output.leap();
                {
                    output.getStatic(m_isAffirmative ? trueIndex : falseIndex);
                    output.write(-89); // goto
                    int end = output.leap();

                    output.land(isNonBoolean);
                    output.getStatic(m_isAffirmative ? falseIndex : trueIndex);

                    output.land(end);
                }
            } else {
                short sequenceClass = useClass(cache, INPUT_SEQUENCE);
                short getItemType = pool.addInterfaceMethodRef(sequenceClass, InputSequence.GET_ITEM_TYPE);

                short typeClass = pool.addClass(ItemType.CLASS);
                short typeIsNode = pool.addMethodRef(typeClass, ItemType.IS_NODE);

                // The sequence is kept by dup so it can be popped on the node path or read for its
                // value otherwise.
                output.write(89); // dup
                output.invokeInterface(getItemType, 0);
                output.invokeVirtual(typeIsNode);

                // a node is always true
                output.write(-102); // ifne
                int isNode = output.leap();

                output.write(useMethod(INPUT_GET_VALUE, cache));
                {
                    convertTV(output, cache, ebvIndex, falseIndex, trueIndex);
                    output.write(-89); // goto
                    int end = output.leap();
                    output.land(isNode);

                    output.write(87); // pop
                    output.getStatic(m_isAffirmative ? trueIndex : falseIndex);
                    output.land(end);
                }
            }

            // store the value of the first item
            CodeGenerator.aStore(output, m_localIndex);
            output.write(-89); // goto
            // Gives control back to the provider, which re-enters at the entry point for the next
            // item.
            m_provider.takeControl(output);

            // A second item with a non-zero flag makes the sequence true; the provider is reset so
            // it stops feeding items.
            output.land(getNext);
            output.write(-103); // ifeq
            int end = output.leap();

            output.getStatic(m_isAffirmative ? trueIndex : falseIndex);
            CodeGenerator.aStore(output, m_localIndex);

            m_provider.reset(cache, output);

            output.land(end);
            output.write(87); // pop
            output.write(-89); // goto
            int saveInit = output.leap();

            // The empty case drops the sequence and yields false, or true when negated.
            output.land(isEmpty);
            output.write(87); // pop
            output.getStatic(m_isAffirmative ? falseIndex : trueIndex);
            CodeGenerator.aStore(output, m_localIndex);

            output.land(saveInit);

            // Resets status so a later evaluation of this step starts again as a first pass.
            output.write(3); // iconst_0
            CodeGenerator.iStore(output, m_statusIndex);

            setEntryPoint(output, cache);
            CodeGenerator.aLoad(output, m_localIndex);
        }

        return output;
    }

    /**
     * Always returns true.
     *
     * @return <code>true</code>
     */
    public final boolean isSingleton() {
        // Always a singleton: whatever the provider yields, one boolean ends up in the local.
        return true;
    }

    /**
     * Injects the local value into the stream. Generally only called if
     * <code>isSingleton()</code> returns true.
     *
     * @param cache  compilation organizer
     * @param output bytecode stream
     */
    public final void push(CompilerCache cache, ByteCodeOutputStream output) {
        assert output != null : "Not::push(): byteCodeOutputStream is null.";
        assert m_localIndex > 0 : "Not::push(): local value not initialized.";
        CodeGenerator.aLoad(output, m_localIndex);
    }

    /**
     * Reseting is just passed through to the provider.
     *
     * @param cache  compilation organizer
     * @param output bytecode stream
     */
    public final void resetProvider(CompilerCache cache, ByteCodeOutputStream output) {
        m_provider.reset(cache, output);
    }

    /**
     * Returns the boolean type, the resulting type of the expression.
     *
     * @return the boolean type
     */
    public final int getType() {
        return 12;
    }

    public Source getOrigin() {
        return m_provider;
    }

    public final void checkForPositionTests(Provider context) {
        m_isPossiblePositionTest = true;
        m_context = context;
    }

    /**
     * A numeric value is true only when it equals the position; 3 at position 3 gives true, at
     * position 2 false. temp is reused to avoid allocating a number per call.
     */
    public static final boolean localEBV(TypedValue value, XSInteger temp, int position) throws TLException {

        int type = value.getTypeId();
        if (AnalysisTools.isNumeric(type)) {
            temp.attachInteger(position);
            return Numerics.compare(temp, (XSNumeric) value) == 0;
        }
        return value.effectiveBooleanValue();
    }

    private void convertTV(ByteCodeOutputStream output, CompilerCache cache, short ebvIndex, short falseIndex, short trueIndex) {
        // effective boolean value or calculate as position value
        if (m_isPossiblePositionTest) {
            ConstantPool pool = cache.getConstantPool();
            short ebvClass = pool.addClass(CLASS);
            short ebvIndex1 = pool.addMethodRef(ebvClass, LOCAL_EBV);
            // Local instance 33 supplies the XSInteger scratch value passed as temp.
            CodeGenerator.aLoad(output, cache.getLocalInstance(TypedValue.XS_INTEGER, false));
            m_context.pushPosition(output);
            output.invokeStatic(ebvIndex1);
        } else {
            output.invokeInterface(ebvIndex, 0);
        }
        // A non-zero result jumps to TRUE, or to FALSE when negated; m_isAffirmative picks which
        // constant each branch pushes.
        output.write(-102); // ifne
        int isNonBoolean = output.leap();

        output.getStatic(m_isAffirmative ? falseIndex : trueIndex);
        output.write(-89); // goto
        int end = output.leap();

        output.land(isNonBoolean);
        output.getStatic(m_isAffirmative ? trueIndex : falseIndex);

        output.land(end);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
