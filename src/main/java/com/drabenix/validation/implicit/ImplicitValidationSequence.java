package com.drabenix.validation.implicit;

import com.drabenix.parser.ParserContext;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 *      The validator of implicit validation, as element constructors apply
 *      it: it validates against the in-scope schemas of the query runtime.
 */
public class ImplicitValidationSequence extends ValidatingOutputSequence
{
    /**
     *      Constructs an implicit validator.
     *
     *      @param context the parser context; a query runtime supplies the
     *             in-scope schemas
     *      @param outputSequence where the annotated events go
     *      @param processingModel 0 strict, 1 skip, 2 lax
     */
    public ImplicitValidationSequence(ParserContext context, OutputSequence outputSequence,
        int processingModel)
    {
        // The schema document has to be chosen before the super call, which is why the lookup is a
        // static helper.
        super(context, inScopeSchemas(context), outputSequence, processingModel);
    }

    private static ValidationDocument inScopeSchemas(ParserContext context)
    {
        ValidationDocument document = null;
        if (context instanceof QueryRuntime)
        {
            document = ((QueryRuntime) context).getInScopeSchemas();
        }
        // This falls back to the built-in types when the context is not a query runtime or has no
        // in-scope schemas, so the validator always gets a document.
        return document != null ? document : BasicTypes.getInstance();
    }
}
