package com.drabenix.xquery;

/**
 * This interface is used to access information about an XQuery.
 *
 */
public
interface XQueryMetaData
{
    /**
     * Get all of the external variables associated with the statement.
     *
     * @return Array of references to external variables.
     */
    public ExternalVariable[] getExternalVariables();
}
