/*
 * Checks whether an input document is valid against an XML Schema or a DTD and returns the answer
 * as an XSBoolean rather than raising validation errors. Each schema entry point first obtains a
 * ValidationDocument and maps the optional strictness flag to a mode. It then delegates to the
 * overload taking a ValidationDocument and an int mode. That overload streams the document through
 * a ValidatingOutputSequence whose output goes to a null sink, so only its checks matter. DTD
 * checks compile the DTD read through the dynamic context and reuse the same path in strict mode.
 */
package com.drabenix.xquery.dynamic.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;

/**
 * An implementation of the validation functions. 
 */

public final class Validation
{
    
    /**
     * Uses the in-scope schemas of the current dynamic context and always validates strictly, mode
     * 0.
     */
    public static final XSBoolean isValid(InputSequence document) throws TLException
    {
        return isValid (document, DynamicContext.getInstance().getInScopeSchemas(), 0);
    } //end isValid(document)

    public static final XSBoolean isValid(InputSequence document, XSString schema) throws TLException
    {
        // With no strictness argument, validation defaults to strict because TRUE maps to mode 0.
        return isValid(document, schema, XSBoolean.TRUE);
    } //end isValid(document, schema)

    public static final XSBoolean isValid(InputSequence document, XSString schema, XSBoolean isStrict) throws TLException
    {
        assert schema != null : "Validation::isValid(): schema is null.";
        assert !schema.isEmpty() : "Validation::isValid(): schema is empty.";
        // An empty isStrict is accepted and acts like TRUE, because only a non-empty false value
        // selects lax mode 2: FALSE gives 2, while TRUE or empty give 0.
        assert isStrict != null : "Validation::isValid(): isStrict is null.";

        //Mode 2 is lax validation, 0 is strict
        int validationMode = (!isStrict.isEmpty () && !isStrict.getBooleanValue ())
                             ? 2 : 0;

        // The compiler is initialized with the system context before the schema location is
        // included, and setComplete closes its input before compileAll builds the
        // ValidationDocument.
        final SchemaCompiler compiler = new SchemaCompiler();
        final ParserContext context = DefaultSystemContext.getInstance();
        // The schema string is turned into a URI through the current dynamic context before its
        // location is passed to the compiler.
        final URI schemaURI = new URI(DynamicContext.getInstance(), schema);
        compiler.initialize(context);
        compiler.include(context, schemaURI.getURI());
        compiler.setComplete();
        return isValid(document, compiler.compileAll(), validationMode);
    } //end isValid()

    public static final XSBoolean isValid(InputSequence document, InputSequence schema) throws TLException
    {
        return isValid(document, schema, XSBoolean.TRUE);
    } //end isValid(document, schema)

    public static final XSBoolean isValid(InputSequence document, InputSequence schema, XSBoolean isStrict) throws TLException
    {
        assert schema != null : "Validation::isValid(): schema is null.";
        assert isStrict != null : "Validation::isValid(): isStrict is null.";

        //Mode 2 is lax validation, 0 is strict
        int validationMode = (!isStrict.isEmpty () && !isStrict.getBooleanValue ())
                             ? 2 : 0;

        //Compile the schema
        final SchemaCompiler compiler = new SchemaCompiler();
        final ParserContext context = DefaultSystemContext.getInstance();
        compiler.initialize(context);
        // Here the schema arrives as an input sequence and is streamed straight into the compiler,
        // so no include step is needed.
        schema.storeAll(compiler, 0);
        return isValid(document, compiler.compileAll(), validationMode);
    } //end isValid()

    /**
     * Returns TRUE unless a ValidationException is raised while streaming the document or while
     * completing the validator; any other TLException propagates to the caller.
     */
    public static XSBoolean isValid(InputSequence document, ValidationDocument schema, int validationMode) throws TLException
    {
        XSBoolean valid = XSBoolean.TRUE;
        ValidatingOutputSequence validatingOutput = null;

        try
        {
            //Validate the document

            validatingOutput = new ValidatingOutputSequence(DefaultSystemContext.getInstance(),
                                                            schema, NullOutputSequence.getInstance(), validationMode);
            validatingOutput.remapNames(true);
            document.storeAll(validatingOutput, 0);
        } catch (ValidationException e)
        {
            valid = XSBoolean.FALSE;
        } finally
        {
            // setComplete runs in the finally block so end-of-document checks happen after a
            // normal pass, and a failure there also yields FALSE.
            if (validatingOutput != null)
            {
                try
                {
                    validatingOutput.setComplete();
                } catch (ValidationException e)
                {
                    valid = XSBoolean.FALSE;
                }
            }
        }

        return valid;
    } //isValid(document, schema, validationMode)

    public static final XSBoolean isDTDValid(InputSequence document, XSString dtdURI) throws TLException
    {
        assert document != null : "Validation::isDTDValid(): document is null.";
        assert dtdURI != null : "Validation::isDTDValid(): dtdURI is null.";

        XSBoolean valid = XSBoolean.TRUE;
        // An empty dtdURI reads nothing and reports the document as valid.
        if (!dtdURI.isEmpty())
        {
            final DynamicContext context = DynamicContext.getInstance();
            //Compile the DTD.
            ValidationDocument dtd = BasicTypes.getInstance();
            // If reading or compiling the DTD fails, the error is passed to context.error; if that
            // call returns, the document is validated against the BasicTypes document instead.
            try
            {
                final DTDCompiler dtdCompiler = new DTDCompiler(context.read(dtdURI), context);
                dtd = dtdCompiler.compile();
            }
            catch (Exception e)
            {
                context.error(QueryIOException.streamError(e));
            }
            //Validate the document
            valid = isValid(document, dtd, 0);
        }
        return valid;
    } //end isDTDValid();

    //Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            // Turning the checked exception into an Error lets callers load classes without
            // declaring ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    } //end classForName

} //end class Validation
