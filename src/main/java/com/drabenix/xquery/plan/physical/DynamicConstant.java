package com.drabenix.xquery.plan.physical;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;

/**
 * An XQuery constant expression; a literal value whose timezone is inferred
 * when the query runs.
 */
public class DynamicConstant extends Constant {
    /**
     * Lazily filled class handles shared by every instance; loadClass fills them on first use.
     */
    static Class dynamicConstantClass;
    static Class timeZonedClass;

    /**
     * Creates a new <code>Constant</code> expression.
     *
     * @param value routine to provide the typed value to output
     */
    public DynamicConstant(TypedValue value) {
        super(value);
    }

    /**
     * Injects the code of the base constant and, for a non-empty value, a
     * call to <code>inferTimezone()</code> on the stored value.
     *
     * @param cache compiler type resolver
     * @param out   bytecode stream to feed
     * @return <code>out</code> for chaining
     */
    public ByteCodeOutputStream preamble(
            CompilerCache cache, ByteCodeOutputStream out) {
        assert cache != null : "PhysicalConstant::preamble(): compilerCache is null.";
        assert out != null : "PhysicalConstant::preamble(): byteCodeOutputStream is null.";
        super.preamble(cache, out);

        ConstantPool pool = cache.getConstantPool();
        assert pool != null : "PhysicalConstant::preamble(): constantPool is null.";

        if (!m_value.isEmpty()) {
            // Only a non-empty value gets the timezone call; an empty constant keeps the base
            // preamble unchanged.
            short timeZonedIndex = pool.addClass(new ClassInfo(timeZonedClass == null ? timeZonedClass = loadClass("com.drabenix.xml.types.TimeZoned") : timeZonedClass));
            String inferName = "inferTimezone";
            CharSequence inferDesc = MethodDescriptor.getSignature(timeZonedClass == null ? timeZonedClass = loadClass("com.drabenix.xml.types.TimeZoned") : timeZonedClass, inferName, new Class[0]);
            short inferIndex = pool.addInterfaceMethodRef(timeZonedIndex, inferName, inferDesc);
            // Loads the stored constant and casts it to TimeZoned so the interface call verifies;
            // the value must implement TimeZoned at run time or the cast fails.
            CodeGenerator.aLoad(out, m_valueIndex);
            out.checkCast(timeZonedIndex);
            // inferTimezone takes no arguments, so the interface call carries a count of 0.
            out.invokeInterface(inferIndex, 0);
        }
        return out;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError so static initializers and codegen need no
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
