package com.drabenix.xquery.plan.physical.pushdown;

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
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.Iterator;

/**
 * <code>RestrictExists</code> pushes an exists or empty restriction on a set
 * of fields down to a Restrictable.
 *
 * <p>The code is generated as an initializer registered with the compiler cache.</p>
 *
 **/

public class RestrictExists extends AbstractPushable
{
    private final Refinable m_refinable;
    private final int m_orGroup;
    private final MetaReferenceSet m_included;
    private final boolean m_isExistence;

    protected static final CharArrayReference LOCAL_NAME = new CharString("restrict-exists");

	static Class restrictExistsClass;
	static Class restrictableClass;
	static Class fieldSetClass;

    // the reference classes
    protected static final CharArrayReference RESTRICTABLE =
        CodeGenerator.internalizeClassName(restrictableClass == null ? (restrictableClass = classForName("com.drabenix.xquery.io.pushdown.Restrictable")) : restrictableClass);
    protected static final CharArrayReference FIELD_SET =
        CodeGenerator.internalizeClassName(fieldSetClass == null ? (fieldSetClass = classForName("com.drabenix.xquery.io.pushdown.FieldSet")) : fieldSetClass);

    // the include method of FieldSet.
    protected static final String INCLUDE_NAME = "include";
    protected static final CharArrayReference INCLUDE_DESCRIPTOR;

    // the exists methods.
    protected static final String EXISTS_NAME = "exists", EMPTY_NAME = "empty";
    protected static final CharArrayReference EXISTS_DESCRIPTOR;

    // constructors.
    protected static final CharArrayReference FIELD_SET_CONSTRUCTOR;

    static
    {
        // The descriptors are built by adding to one MethodDescriptor in turn, so each later
        // constant is taken after further parameters have been added; moving these steps changes
        // the signatures that are produced.
        MethodDescriptor descriptor = new MethodDescriptor();
        descriptor.add('I');
        descriptor.add(FIELD_SET);
        // The exists and empty interface calls share this descriptor: an int (the or-group) and a
        // FieldSet, returning void, which is the order preambleImpl pushes its arguments in.
        EXISTS_DESCRIPTOR = descriptor.returns('V');

        descriptor.add('I');
        INCLUDE_DESCRIPTOR = descriptor.returns('V');

        FIELD_SET_CONSTRUCTOR = descriptor.returns('V');
    }

    /**
     * The or-group must be non-negative and both the refinable and the included set must be
     * non-null; only the asserts check this.
     */
    public RestrictExists(CharArrayReference lexicalForm, Refinable refinable,
                          int orGroup, MetaReferenceSet included, boolean isExistence)
    {
        super(lexicalForm);

        assert refinable != null : "RestrictExists(): refinable is null.";
        assert orGroup >= 0 : "RestrictExists(): or-group is negative.";
        assert included != null : "RestrictExists(): included is null.";

        m_refinable = refinable;
        m_orGroup = orGroup;
        m_included = included;
        m_isExistence = isExistence;
    }

    /** Returns the disposition of this Provider. */
    public final char getDisposition()
    { return Disposition.PUSHDOWN; }

    //
    // Printing stuff.
    //
    public final void render(QNameTable nameTable, OutputSequence output, int level) throws TLException
    {
        assert nameTable != null : "RestrictExists::render(): nameTable is null.";
        assert output != null : "RestrictExists::render(): outputSequence is null.";

        output.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME),
                            level, null, true);
    }

    /** A Physical Pushdown Provider uses no stack. */
    public final short getStackUsage()
    { return 0; }

    /** A Physical Pushdown Provider uses no stack. */
    public final short getStackNetUsage()
    { return 0; }

    /** This builds the pushable object. */
    protected void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        ConstantPool constantPool = compilerCache.getConstantPool();

        short fieldSet = constantPool.addClass(FIELD_SET);
        short include = constantPool.addMethodRef(fieldSet, INCLUDE_NAME, INCLUDE_DESCRIPTOR);
        short makeFieldSet = constantPool.addMethodRef(fieldSet, ByteCode.INIT, FIELD_SET_CONSTRUCTOR);

        // create the object (new).
        output.write(-69);
        output.appendShort(fieldSet);
        // dup.
        output.write(89);
        output.invokeSpecial(makeFieldSet);

        Iterator iterator = m_included.orderedIterator();

            // Each pass adds nothing to the stack: dup pushes the reference, pushInteger pushes
            // the handle, and invokevirtual (0xB6) pops both.
            while (iterator.hasNext())
            {
                // Handles are taken in the set's ordered order, so the generated code is the same
                // for the same set.
                int included = ((MetaReference)iterator.next()).getMetaNode().getHandle();

                // dup, then invokevirtual include.
                output.write(89);
                CodeGenerator.pushInteger(included, output, constantPool);
                output.write(-74);
                output.appendShort(include);
            }
    }

    /** This switches on the type of pushable. */
    protected short getCastShort(ConstantPool constantPool)
    { return constantPool.addClass(RESTRICTABLE); }

    /** This changes on the type of pushable. */
    public void reference(ByteCodeOutputStream output, CompilerCache compilerCache, short casted)
    {
        // The refinable's reference is checked-cast to the Restrictable class from getCastShort,
        // so a subclass that overrides one of these two methods should override both.
        m_refinable.reference(output, compilerCache);
        output.checkCast(casted);
    }
    /**
     * Generate anything needed to set up state in the MethodUnit and for later
     * invocations. The state of the MethodUnit after execution of the code
     * produced by this call should not depend on the state before the call.
     *
     */
    public final ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        assert compilerCache != null : "RestrictExists::preamble(): compilerCache is null.";
        assert output != null : "RestrictExists::preamble(): byteCodeOutputStream is null.";

        ConstantPool constantPool = compilerCache.getConstantPool();

        assert constantPool != null : "RestrictExists::preamble(): constantPool is null.";

        short casted = getCastShort(constantPool);

        // We'll need one refinable, the or-group number, and the field set.
        reference(output, compilerCache, casted);
        CodeGenerator.pushInteger(m_orGroup, output, constantPool);
        buildPushObject(compilerCache, output);

        doPush(constantPool, casted, output);
        return output;
    }

    /** This just ensures we can override it. It generates the call. */
    protected void doPush(ConstantPool constantPool, short casted, ByteCodeOutputStream output)
    {
        // m_isExistence picks the exists method, otherwise the empty method. Both are resolved
        // with the same descriptor.
        short exists = constantPool.addInterfaceMethodRef(casted, m_isExistence ? EXISTS_NAME : EMPTY_NAME, EXISTS_DESCRIPTOR);

        // invokeinterface with an argument count of 3 and a trailing zero byte.
        output.write(-71);
        output.appendShort(exists);
        output.appendShort((short)(3 << 8));
    }

    /**
     * Generate the code necessary for executing the OpUnit.
     *
     */
    public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output)
    {
        // Produces no inline code. The restriction is emitted later through preambleImpl, when the
        // cache runs its registered initializers.
        compilerCache.addInitializer(this);
        return output;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the static descriptors fail at class
     * initialisation instead of holding null.
     */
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

}
