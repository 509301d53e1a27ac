package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.TraceOutputSequence;

/**
 * Compiled query that writes its results and trace output into the sequences it is given.
 */
public interface QueryProgram
{
    /**
     * Bit flags for execution options. Each one takes its own bit, so they can be combined with |
     * (for example, XML_SPACE_STRIP | GENERATE_IDS gives 0x06).
     */
    public static final int XML_SPACE_PRESERVE    = 0x01;
    public static final int XML_SPACE_STRIP       = 0x02;
    public static final int GENERATE_IDS          = 0x04;
    public static final int SHALLOW_RESULT        = 0x08;


    /**
     *  Execute a query program.
     *
     * @param  dynamicContext       The dynamic context that provides access to
     *                              all dynamic information that is required
     *                              by the query.
     * @param  outputSequence       The output sequence to receive the results
     *                              of the query program execution.
     * @param  traceOutputSequence  The output sequence to receive trace output.
     */
    public void execute
    ( DynamicContext dynamicContext
    , OutputSequence outputSequence
    , TraceOutputSequence traceOutputSequence
    )
    throws TLException;

} // end interface QueryProgram
