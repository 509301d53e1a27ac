package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;

/**
 *      Lets an application attach its own data to schema components as they
 *      are compiled, from the attributes of foreign namespaces on their
 *      definitions and from their xs:appinfo.
 */
public interface ComponentAnnotator
{
    /**
     *      Called for each component of the registered class.
     *
     *      @param nameTable the name table of the attribute names
     *      @param context the parser context of the compilation
     *      @param component the component
     *      @param attributes the attributes of foreign namespaces on its
     *             definition
     *      @throws TLException if an error is not accepted
     */
    public void onDefinition(QNameTable nameTable, ParserContext context,
        SchemaComponent component, Attributes attributes) throws TLException;

    /**
     *      Called for each xs:appinfo of a component of the registered class.
     *
     *      @param context the parser context of the compilation
     *      @param component the component
     *      @return the sequence that receives the appinfo content, null to
     *              ignore it
     *      @throws TLException if an error is not accepted
     */
    public OutputSequence onAppInfo(ParserContext context, SchemaComponent component)
        throws TLException;
}
