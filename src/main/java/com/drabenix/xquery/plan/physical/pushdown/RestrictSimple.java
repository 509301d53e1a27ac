package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Bind;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Removes rows which do not pass an evaluation.
 *
 * <p>A conditional compares a value against a constant or a bind variable
 * with a given operator and data type, and the restriction is pushed down
 * to a Restrictable.
 **/
public class RestrictSimple extends AbstractPushable
{
    protected final Refinable m_refinable;
    protected final int m_conditionSet;
    protected final int m_axis;
    protected final BitVector m_included;
    private final boolean m_isGeneral;
    private final int m_dataType;
    private final int m_operator;

    private final TypedValue m_typedValue;
    private final Bind m_bind;
    /**
     * Set by render before preambleImpl runs. preambleImpl asserts it is positive, so render must
     * come first.
     */
    private short m_constantIndex;

    protected static final CharArrayReference LOCAL_NAME = new CharString("restrict-simple");
	static Class restrictSimpleClass;

    /**
     * Creates a conditional against a constant.
     *
     * @param lexicalForm  the printable lexical form of this unit.
     * @param conditionSet  the number of the condition set.
     * @param refinable  an instance which returns the MetaSection coming
     *                         out of our input.
     * @param axis  the axis enumeration to get around this.
     * @param included  the items that are included in our include set.
     * @param isGeneral  Whether the conditional is general.
     * @param dataType  The type that the conditional applies to.
     * @param operator  The operator of the conditional.
     * @param typedValue  the constant value of the conditional.
     */
    public RestrictSimple(CharArrayReference lexicalForm, int conditionSet, Refinable refinable, int axis,
                          BitVector included, boolean isGeneral, int dataType, int operator,
                          TypedValue typedValue)
    {
        super(lexicalForm);

        assert lexicalForm != null : "RestrictSimple(): lexical is null.";
        assert refinable != null : "RestrictSimple(): refinable is null.";
        assert included != null : "RestrictSimple(): included is null.";
        assert typedValue != null : "RestrictSimple(): typedValue is null.";

        m_conditionSet = conditionSet;
        m_refinable = refinable;
        m_axis = axis;
        m_included = included;
        m_isGeneral = isGeneral;
        m_dataType = dataType;
        m_operator = operator;

        m_typedValue = typedValue;
        m_bind = null;
    }

    /**
     * Creates a conditional against a bind variable.
     *
     * @param lexicalForm  the printable lexical form of this unit.
     * @param conditionSet  the number of the condition set.
     * @param refinable  an instance which returns the MetaSection coming
     *                         out of our input.
     * @param axis  the axis enumeration to get around this.
     * @param included  the items that are included in our include set.
     * @param isGeneral  Whether the conditional is general.
     * @param dataType  The type that the conditional applies to.
     * @param operator  The operator of the conditional.
     * @param bind  the bind variable that this applies to.
     */
    public RestrictSimple(CharArrayReference lexicalForm, int conditionSet, Refinable refinable, int axis,
                          BitVector included, boolean isGeneral, int dataType, int operator,
                          Bind bind)
    {
        super(lexicalForm);

        assert lexicalForm != null : "RestrictSimple(): lexical is null.";
        assert refinable != null : "RestrictSimple(): refinable is null.";
        assert included != null : "RestrictSimple(): included is null.";
        assert bind != null : "RestrictSimple(): bind is null.";

        m_conditionSet = conditionSet;
        m_isGeneral = isGeneral;
        m_refinable = refinable;
        m_axis = axis;
        m_included = included;
        m_dataType = dataType;
        m_operator = operator;

        m_typedValue = null;
        m_bind = bind;
    }

    /**
     * Returns the disposition for this Provider.
     *
     * @return the disposition of this Provider.
     */
    public final char getDisposition()
    { return Disposition.PUSHDOWN; }

    //
    // Printing stuff.
    //

    /** This is called to render this. */
    public final void render(QNameTable nameTable, OutputSequence output, int level) throws TLException
    {
        assert nameTable != null : "RestrictSimple::render(): nameTable is null.";
        assert output != null : "RestrictSimple::render(): outputSequence is null.";

        output.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), level, null, true);

        output.storeAttribute(null, nameTable.get(null, "is-general"),
                              m_isGeneral ? XSBoolean.TRUE : XSBoolean.FALSE, level + 1, null, null, true);
        output.storeAttribute(null, nameTable.get(null, "data-type"), DataTypes.NAMES[m_dataType], level + 1, null, null, true);
        output.storeAttribute(null, nameTable.get(null, "operator"), Operators.NAMES[m_operator], level + 1, null, null, true);
        output.storeAttribute(null, nameTable.get(null, "constant"),
                              m_typedValue != null ? (CharArrayReference)m_typedValue : m_bind.getName().getClarkForm(), level + 1, null, null, true);
    }

    /** A Physical Pushdown Provider uses no stack. */
    public final short getStackUsage()
    { return 0; }

    /** A Physical Pushdown Provider uses no stack. */
    public final short getStackNetUsage()
    { return 0; }

    /**
     * @param compilerCache  a compiler cache describing the various facts of the
     *                       compilations (constants, locals, generated items, etc.).
     * @param output  the output stream for the code.
     */
    protected void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        ConstantPool constantPool = compilerCache.getConstantPool();

        assert constantPool != null : "RestrictSimple::buildPushObject(): constantPool is null.";

        // A bind variable already holds its value in its own local. Only a constant has to be
        // attached to the reserved local at this point.
        if (m_typedValue == null)
        {
            assert m_bind != null : "RestrictSimple::buildPushObject(): no constant and no bind variable!";

            m_constantIndex = m_bind.getValueIndex();
        }
        else
        {
            // Attach the constant's value to its local instance.
            if (!m_typedValue.isEmpty())
            {
                short pushableConstant = constantPool.addString(m_typedValue);

                CodeGenerator.aLoad(output, m_constantIndex);
                CodeGenerator.pushConstant(pushableConstant, output);
                output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_ATTACH, compilerCache));

                // QNames also carry their namespace.
                if (m_typedValue.getTypeId() == 46)
                {
                    CharArrayReference namespace = ((XSQName)m_typedValue).getNamespaceURI();

                    if (namespace != null)
                    {
                        CodeGenerator.aLoad(output, m_constantIndex);
                        CodeGenerator.pushConstant(constantPool.addString(namespace), output);
                        output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.XSQN_SET_NAMESPACE, compilerCache));
                    }
                }
            }
        }

        // So that we can drop this into the interface call.
        short simpleRestriction = constantPool.addClass(SimpleRestriction.CLASS);
        short makeSimpleRestriction = constantPool.addMethodRef(simpleRestriction, SimpleRestriction.CONSTRUCTOR);
        short includeMetaNode = constantPool.addMethodRef(simpleRestriction, SimpleRestriction.INCLUDE_META_NODE);

        // create the object (new).
        output.write(-69);
        output.appendShort(simpleRestriction);
        // dup.
        output.write(89);
        // Constructor arguments: local 1 and the lexical form.
        CodeGenerator.aLoad(output, (short)1);
        CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), output);
        // isGeneral as iconst_1 / iconst_0.
        output.write(m_isGeneral ? 4 : 3);

        // the constant value as variable or range constant.
        CodeGenerator.aLoad(output, m_constantIndex);

        // A bind variable's value is converted or checked to the expected type.
        if (m_typedValue == null)
            typeCheck(compilerCache, output, m_bind);

        CodeGenerator.pushInteger(m_dataType, output, constantPool);
        CodeGenerator.pushInteger(m_operator, output, constantPool);
        CodeGenerator.pushInteger(m_axis, output, constantPool);
        output.invokeSpecial(makeSimpleRestriction);

        // scanner.next() returns a negative number when no bits remain, so an empty BitVector adds
        // no include calls.
        BitVector.Iterator scanner = m_included.iterator();

        for (int i = scanner.next(); i >= 0; i = scanner.next())
        {
            // dup.
            output.write(89);
            CodeGenerator.pushInteger(i, output, constantPool);
            output.invokeVirtual(includeMetaNode);
        }
    }

    /** This lets us just overide part of the method. */
    protected short getCastShort(ConstantPool constantPool)
    { return constantPool.addClass(Restrictable.CLASS); }

    /** This lets us just overide part of the method. */
    public void reference(ByteCodeOutputStream output, CompilerCache compilerCache, short casted)
    {
        m_refinable.reference(output, compilerCache);
        output.checkCast(casted);
    }

    /**
     * Generate anything needed to set up state in the MethodUnit and for later
     * invocations. The state of the MethodUnit after execution of the code
     * produced by this call should not depend on the state before the call.
     */
    public final ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        assert compilerCache != null : "RestrictSimple::preamble(): compilerCache is null.";
        assert output != null : "RestrictSimple::preamble(): byteCodeOutputStream is null.";

        ConstantPool constantPool = compilerCache.getConstantPool();

        // A value of 0 here means render has not run yet to reserve or borrow the local.
        assert m_constantIndex > 0 : "RestrictSimple::preamble(): m_constantIndex not initialized.";

        short casted = getCastShort(constantPool);

        // We'll need one refinable, the condition set number, and the restriction object.
        reference(output, compilerCache, casted);
        CodeGenerator.pushInteger(m_conditionSet, output, constantPool);
        buildPushObject(compilerCache, output);

        doPush(constantPool, casted, output);
        return output;
    }

    /** This just ensures that we can override the the next part of the method as well. */
    protected void doPush(ConstantPool constantPool, short casted, ByteCodeOutputStream output)
    {
        // The interface call.
        short restrict = constantPool.addInterfaceMethodRef(casted, Restrictable.RESTRICT_SIMPLE);

        // The count of 2 is the number of arguments beyond the receiver, as this invokeInterface
        // helper takes it.
        output.invokeInterface(restrict, 2);
    }

    /**
     * Generate the code necessary for executing the OpUnit.
     *
     */
    public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        compilerCache.addInitializer(this);

        // Reserve the local holding the constant, or use the bind variable's.
        if (m_typedValue != null)
            m_constantIndex = compilerCache.getLocalInstance(m_typedValue.getTypeId(), true);
        else
            m_constantIndex = m_bind.getValueIndex();

        return output;
    }

	static Class classForName(String name)
	{
	  try
	  {
		return Class.forName(name);
	  }
	  catch (ClassNotFoundException e)
	  {
		throw new NoClassDefFoundError(e.getMessage());
	  }
	}

    /**
     * Converts or checks the value on the stack to the restriction's data type.
     */
    public void typeCheck(CompilerCache compilerCache, ByteCodeOutputStream output, Provider provider)
    {
        int providerType = provider.getType();

        // Untyped to untyped needs no conversion.
        if (m_dataType == 48 && AnalysisTools.isUntyped(providerType))
            return;

        if (!AnalysisTools.subClassOf(providerType, m_dataType))
        {
            // Worked stack: [value] becomes [value, caster] after the load, then [caster, value,
            // caster] after dup_x1 (90), then [caster, caster, value] after swap (95). The
            // cast-from call then takes the caster and value and leaves the converted value on the
            // caster below.
            CodeGenerator.aLoad(output, compilerCache.getLocalInstance(m_dataType, false));
            // dup_x1, then swap.
            output.write(90);
            output.write(95);

            output.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
        }
        // If the provider's type is already a subtype, a checkcast suffices.
        else if (!AnalysisTools.isUntyped(m_dataType))
            output.checkCast(AbstractPhysicalStep.useClass(compilerCache, m_dataType));
    }
}
