package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * The <code>Trace</code> class is used to store the value of the evaluation
 * of the wrapped provider in the trace output and to return that value as the
 * result. The label is discarded.
 */

public class Trace extends AbstractProvider {

    /**************************************************************************
     * Protected fields
     **************************************************************************/

    /**
     * The provider specifying the value of the expression wrapped.
     */

    protected Provider m_provider;

    /**
     * The label preceding the value of the expression wrapped.
     */

    protected Provider m_label;

    /**************************************************************************
     * Private static final fields.
     **************************************************************************/

    /**
     * The local name of the element type being output by this trace expression.
     */

    private static final CharArrayReference LOCAL_NAME = new CharString("trace");

    /**************************************************************************
     * Static class fields.
     **************************************************************************/

    /**
     * A reference to the <code>Trace</code> class.
     */

    static Class traceClass;

    /**************************************************************************
     * Constructors
     **************************************************************************/

    /**
     * The constructor used when the trace is encountered in the query.
     * 
     * @param lexical
     *            the subquery string corresponding to this trace provider.
     * @param provider
     *            the provider of the traced value.
     * @param label
     *            the label acting as a string prefix of the trace statement.
     */

    public Trace(CharArrayReference lexical, Provider provider, Provider label) {

        // Construct the parent of this term.

        super(lexical);

        // Ensure that the inputs are valid.

        assert provider != null : "Trace(): provider is null.";
        // Both are needed because the stack accounting below depends on whether each one is a
        // singleton.
        assert label != null : "Trace(): label is null.";

        // Cache the provider and the label.

        m_provider = provider;
        m_label = label;
    }

    /**************************************************************************
     * Serialization methods.
     **************************************************************************/

    /**
     * This method is used to render the output stream corresponding to this
     * step.
     * 
     * @param nameTable
     *            the name table storing the prefixes and their URIs.
     * @param outputSequence
     *            the sequence being built while serializing.
     * @param depth
     *            the depth of the element being stored.
     */

    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {

        // Ensure that all the parameters are valid.

        assert nameTable != null : "Not::render(): nameTable is null.";
        // The element is stored with no annotation and marked incomplete (the null and false
        // arguments).
        assert outputSequence != null : "Not::render(): outputSequence is null.";

        // Store the trace element.

        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

    /**************************************************************************
     * Specific implemented parent
     **************************************************************************/

    /**
     * This method is used to signal that this provider provider uses its own
     * stack and the stack of the provider to which it is piped to.
     * 
     * @return the stack usage.
     */

    public final short getStackUsage() {
        // A singleton occupies one stack entry and an aggregate two, so the usage is the value's
        // entries doubled by the duplicate made in render() plus the label's entries: 2 to 4 for
        // the value, 1 to 2 for the label.
        return ((short) ((m_provider.isSingleton() ? 2 : 4) + (m_label.isSingleton() ? 1 : 2)));
    }

    /**
     * This method is used to signal that this provider affetcs the stack only
     * by removing the label.
     * 
     * @return the stack effect.
     */

    public final short getStackNetUsage() {
        // The net effect is removing only the label: one slot for a singleton label, two for an
        // aggregate.
        return ((short) (m_label.isSingleton() ? -1 : -2));
    }

    /**************************************************************************
     * Specific method to implement.
     **************************************************************************/

    /**
     * This method is used to render the output stream corresponding to this
     * plan's execution.
     * 
     * @param compilerCache
     *            the compiler cache corresponding to the output stream.
     * @param byteCodeOutputStream
     *            the output corresponding to the code written out.
     * 
     * @return the output stream where this step stored the code necessary to
     *         implement the step.
     */

    protected ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Ensure that the compiler cache and bytecode output stream are valid.

        assert compilerCache != null : "Trace::render(): compilerCache is null.";
        assert byteCodeOutputStream != null : "Trace::render(): byteCodeOutputStream is null.";

        // Pop the label depending on whether it is a singleton or not.

        byteCodeOutputStream.write(m_label.isSingleton() ? 87 : 88); // pop : pop2

        // If the argument is a singleton then there is no need to have looping
        // over the input.

        if (m_provider.isSingleton()) {
            // The value is duplicated so that a copy stays on the stack as this provider's result
            // after the trace store uses the other.
            byteCodeOutputStream.write(89); // dup
            // Register 3 holds the trace output sequence; the swap puts it under the value copy to
            // match the store call's arguments.
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 3);
            byteCodeOutputStream.write(95); // swap
            byteCodeOutputStream.write(useMethod(OUT_STORE_SIMPLE, compilerCache));
        } // end if

        // If the argument is an aggregate then the input needs to be
        // consummed.

        else {

            // Test for the number of tokens, if not zero send the output.

            byteCodeOutputStream.write(92); // dup2
            // dup2 keeps the aggregate's two entries as the result; the ifeq tests the top entry,
            // and a zero there skips the store.
            byteCodeOutputStream.write(-103); // ifeq

            // Leap over the store if there is nothing to output.

            int empty = byteCodeOutputStream.leap();

            // Store the nested XML markup.

            CodeGenerator.aLoad(byteCodeOutputStream, (short) 3);
            // The zero argument is passed as the depth at which the nested items are stored.
            byteCodeOutputStream.write(3); // iconst_0
            byteCodeOutputStream.write(useMethod(INPUT_STORE_ALL, compilerCache));
            byteCodeOutputStream.write(-89); // goto
            int done = byteCodeOutputStream.leap();

            // With nothing to output, the copy of the sequence that the store would have taken is
            // dropped, so both paths leave the same stack.

            byteCodeOutputStream.land(empty);
            byteCodeOutputStream.write(87); // pop
            byteCodeOutputStream.land(done);
        } // end else

        // Return the current output stream with code created to generate the
        // trace step.

        return (byteCodeOutputStream);
    }

    /**************************************************************************
     * Parent methods overridden by this provider.
     **************************************************************************/

    /**
     * This method is used to state whether the input provider is a singleton or
     * not.
     * 
     * @return <code>true</code> if the input provider is a singleton,
     *         <code>false</code> otherwise.
     */

    public final boolean isSingleton() {
        // The trace passes its wrapped value through unchanged, so singleton status and type
        // follow the wrapped provider.
        return (m_provider.isSingleton());
    }

    /**
     * This method is used to push the context over to the wrapped provider.
     * 
     * @param compilerCache
     *            the caching object used during compilation.
     * @param byteCodeOutputStream
     *            the output stream storing the code that is generated.
     */

    public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Push the context over to the wrapped provider.

        m_provider.push(compilerCache, byteCodeOutputStream);
    }

    /**
     * This method is used to reset the local execution state of the wrapped
     * provider.
     * 
     * @param compilerCache
     *            the caching object used during compilation.
     * @param byteCodeOutputStream
     *            the output stream storing the code that is generated.
     */

    public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Produce the code resetting the input provider.

        m_provider.reset(compilerCache, byteCodeOutputStream);
    }

    /**
     * This method is used to reinitialize the memory management to a state
     * previous to the execution of the iterator.
     * 
     * @param compilerCache
     *            the caching object used during compilation.
     * @param byteCodeOutputStream
     *            the output stream storing the code that is generated.
     */

    public void restart(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {

        // Reset the memory management for the input provider.

        m_provider.restart(compilerCache, byteCodeOutputStream);
    }

    /**************************************************************************
     * Context manipulating methods.
     **************************************************************************/

    /**
     * This method is used to return the type corresponding to the value being
     * output by this provider.
     * 
     * @return the type of the wrapped provider.
     */

    public final int getType() {
        return (m_provider.getType());
    }

    /**************************************************************************
     * Static helper methods.
     **************************************************************************/

    /**
     * This method is used to return the class associated with the given name.
     * If not found, this method throws a <code>NoClassDefFoundError</code>.
     * 
     * @param className
     *            the name of the class being requested.
     * 
     * @return the class' descriptor associated with the requested class name.
     */

    static Class classForName(String className) {

        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
