package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;

/**
 * Closes a redirected output and restores the original output sequence.
 */
public abstract class EndRedirect extends AbstractProvider {

    /**
     * linked Redirect operation
     */
    protected Redirect m_redirect;

    /**
     * @param position location of this step
     * @param redirect the redirect being closed
     */
    protected EndRedirect(CharArrayReference position,
                          Redirect redirect) {
        super(position);
        assert redirect != null : "EndRedirect(): redirect is null.";
        m_redirect = redirect;
    }

    /**
     * Unsupported.
     *
     * @throws UnsupportedOperationException always
     */
    public boolean isSingleton() {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported. All real work done in <code>render()</code>.
     *
     * @param cache  compilation organizer
     * @param output bytecode stream
     */
    public void push(CompilerCache cache, ByteCodeOutputStream output) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.
     *
     * @throws UnsupportedOperationException always
     */
    public int getType() {
        throw new UnsupportedOperationException();
    }

    /**
     * Defers the post-element methods to sub-classes.
     *
     * @param cache  compilation organizer
     * @param output bytecode stream
     * @return <code>output</code> for statement chaining.
     */
    public ByteCodeOutputStream render(CompilerCache cache,
                                       ByteCodeOutputStream output) {
        assert cache != null : "Exists::render(): compilerCache is null.";
        assert output != null : "Exists::render(): byteCodeOutputStream is null.";

        // Order matters: pending text is flushed to the redirected output before end() and before
        // local 2 is restored.
        closeText(cache, output);
        end(cache, output);
        endRedirect(cache, output);

        return output;
    }

    protected void closeText(CompilerCache cache, ByteCodeOutputStream output) {
        // Slot 0 of the instance data holds the depth local and slot 1 the text flag local;
        // EndTextNode relies on the same layout.
        short depthIndex = (short) cache.m_classInstanceData[0];
        short textIndex = (short) cache.m_classInstanceData[1];
        // local index #2 is reserved for the output stream

        // dynamic/PreNode(local2, text, depth)
        CodeGenerator.aLoad(output, (short) 2);
        CodeGenerator.iLoad(output, textIndex);
        CodeGenerator.iLoad(output, depthIndex);
        output.write(useMethod(DYNAMIC_PRENODE, cache));

        // Clearing the text flag keeps later steps from flushing the same text again.
        output.write(3); // iconst_0
        CodeGenerator.iStore(output, textIndex);

    }

    /**
     * Defers to <code>{@link #getRedirectStackUsage}</code> and add 1, but no less than the 3
     * words that closeText pushes.
     *
     * @return the larger of 3 and <code>1 + getRedirectStackUsage()</code>
     */
    public short getStackUsage() {
        // The extra 1 covers the output reference loaded in endRedirect; closeText needs
        // room for the three arguments it pushes.
        return (short) Math.max(3, 1 + getRedirectStackUsage());
    }

    /**
     * No net change of the stack.
     *
     * @return <code>0</code>
     */
    public short getStackNetUsage() {
        return 0;
    }

    /**
     * Feeds the bytecodes to send the resulting fragment upstream.
     *
     * @param cache  compilation organizer
     * @param output bytecode target
     */
    protected abstract void end(CompilerCache cache, ByteCodeOutputStream output);

    /**
     * Get the additional stack depth beyond that used by the redirect.
     *
     * @return ideally, <code>0</code>
     */
    protected abstract short getRedirectStackUsage();

    /**
     * Closes out the redirect by restoring the original output sequence,
     * saved by the linked redirect, into local #2.
     *
     * @param cache  compilation organizer
     * @param output bytecode target
     */
    protected final void endRedirect(CompilerCache cache,
                                     ByteCodeOutputStream output) {
        // push the original out back
        CodeGenerator.aLoad(output, m_redirect.m_outputIndex);
        // Local 2 holds the current output stream; writing the saved one back undoes the linked
        // Redirect.
        short sourceIndex = 2;
        CodeGenerator.aStore(output, sourceIndex);
        // The text flag and depth saved by the linked Redirect come back with its output.
        if (m_redirect.m_textIndex > 0) {
            CodeGenerator.iLoad(output, m_redirect.m_textIndex);
            CodeGenerator.iStore(output, (short) cache.m_classInstanceData[1]);
            CodeGenerator.iLoad(output, m_redirect.m_depthIndex);
            CodeGenerator.iStore(output, (short) cache.m_classInstanceData[0]);
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
