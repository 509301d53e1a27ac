/*
 * Plan step for a literal typed value. render takes a local slot for an instance of the value's
 * type, loads it and records the slot in m_valueIndex. preamble then fills that instance from a
 * constant-pool string, and push reloads the same slot, so both depend on render having run first.
 * When the plan is rendered, the type name and, unless the value is empty, the value itself are
 * written as attributes.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.Disposition;

public class Constant extends AbstractProvider {

    protected TypedValue m_value;
    /**
     * Local variable slot of the value instance; only render sets it.
     */
    protected short m_valueIndex;
    private static final CharArrayReference LOCAL_NAME = new CharString("constant");
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    public Constant(TypedValue value) {
        super(value);
        m_value = value;
    }

    public String toString() {
        // Handles a null value, so a constant without one still prints.
        return super.toString() + "("
                + ((m_value != null) ? m_value.toString() : "null") + ")";
    }

    public final char getDisposition() {
        return Disposition.CONSTANT;
    }

    public void render(QNameTable qnt, OutputSequence out, int depth) throws TLException {
        assert qnt != null : "Constant::render(): nameTable is null.";
        assert out != null : "Constant::render(): outputSequence is null.";

        QName qname = qnt.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        QName type = qnt.get(null, TYPE);
        QName value = qnt.get(null, VALUE);

        out.storeElement(Physical.NAMESPACE_PREFIX, qname, depth, null, true);
        // The type attribute is looked up by the value's type id in the table of type names.
        out.storeAttribute(null, type, DataTypes.NAMES[m_value.getTypeId()], depth + 1, null, null, true);

        if (!m_value.isEmpty()) {
            out.storeAttribute(null, value, m_value, depth + 1, null, null, true);
        }
    }

    public final boolean isNonEmpty() {
        return !m_value.isEmpty();
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream bcout) {
        CodeGenerator.aLoad(bcout, m_valueIndex);
    }

    public final boolean isSingleton() {
        return true;
    }

    public int getType() {
        // A missing value reports INTEGER.
        return (m_value == null) ? AbstractPhysicalStep.INTEGER : m_value.getTypeId();
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bcout) {
        assert cache != null : "Constant::render(): compilerCache is null.";
        assert bcout != null : "Constant::render(): byteCodeOutputStream is null.";

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "Constant::render(): constantPool is null.";

        // Adds this step to the cache's initializers before taking a slot for an instance of the
        // value's type.
        cache.addInitializer(this);
        int type = m_value.getTypeId();
        m_valueIndex = cache.getLocalInstance(type, true);
        CodeGenerator.aLoad(bcout, m_valueIndex);
        return bcout;
    }

    public short getStackUsage() {
        return 1;
    }

    public short getStackNetUsage() {
        return 1;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bcout) {
        assert cache != null : "PhysicalConstant::preamble(): compilerCache is null.";
        assert bcout != null : "PhysicalConstant::preamble(): byteCodeOutputStream is null.";

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "PhysicalConstant::preamble(): constantPool is null.";

        // An empty value gets no attach call.
        if (!m_value.isEmpty()) {
            // The value's text goes into the constant pool and is passed, together with the loaded
            // instance, to the TV_ATTACH method.
            short index = pool.addString(m_value);
            CodeGenerator.aLoad(bcout, m_valueIndex);
            CodeGenerator.pushConstant(index, bcout);
            bcout.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_ATTACH, cache));

            // xs:QName values also need their namespace URI attached
            if (m_value.getTypeId() == 46) {
                CharArrayReference namespace = ((XSQName) m_value).getNamespaceURI();
                // Only a non-null namespace URI is added to the pool and set on the instance.
                if (namespace != null) {
                    CodeGenerator.aLoad(bcout, m_valueIndex);
                    index = pool.addString(namespace);
                    CodeGenerator.pushConstant(index, bcout);
                    bcout.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.XSQN_SET_NAMESPACE, cache));
                }
            }
        }
        return bcout;
    }


    public final TypedValue getValue() {
        return m_value;
    }

    public final boolean isDependent() {
        // Reports false for every constant.
        return false;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
