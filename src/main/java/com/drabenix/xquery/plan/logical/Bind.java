package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SourceIterator;

/**
 * Logical bind step.
 */
public class Bind extends AbstractLogicalStep
{    
    /** Local name of this logical step's XML representation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("bind");
        
    /**
     * Returns the step type of a bind.
     * @return the step type of a bind.
     */
    public final int getStepType()
    {
        // The bind element is rendered empty, with no attributes.
        return Logical.BIND;
    }

    /**
     * Does nothing.
     */
    public final void getOrigin(SourceIterator sourceIterator)
    {
    }

    /**
     * Writes the XQuery plan for this step into the provided OutputSequence.
     * @param nameTable contains QNames used during rendering.
     * @param outputStream receives the XML representation of this plan.
     * @param level indentation level.
     * @throws TLException if an exception occurs during the rendering process.
     */
    public void render(
        final QNameTable nameTable,
        final OutputSequence outputStream,
        final int level)
            throws TLException
    {
        // Both arguments are required; they are checked only when assertions are enabled.
        assert(nameTable != null):
            "Bind::render(): nameTable is null.";
        assert(outputStream != null):
            "Bind::render(): outputSequence is null.";

        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
    }
	
	static Class bindClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
