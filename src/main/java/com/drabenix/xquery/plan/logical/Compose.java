package com.drabenix.xquery.plan.logical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

/**
 * Logical compose step.
 */
public class Compose extends AbstractLogicalStep
{
    /** Local name of this step's XML representation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("compose");
        
    /**
     * Returns the step type of a compose.
     * @return the step type of a compose.
     */
    public final int getStepType()
    {
        // Compose defines no getOrigin(), so it keeps the inherited behaviour.
        return Logical.COMPOSE;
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
            "Compose::render(): nameTable is null.";
        assert(outputStream != null):
            "Compose::render(): outputSequence is null.";
        outputStream.storeElement(
            Logical.NAMESPACE_PREFIX,
            nameTable.get(Logical.NAMESPACE_URI, LOCAL_NAME),
            level,
            null,
            false);
    }
	
	static Class composeClassRef;

	static Class loadClass(String className) 
	{
		try {
		return  Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
