package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.util.LSInputListImpl;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 *      Compiles XML Schema 1.0 documents into a validation document. The
 *      documents are read through the parser context, either included by
 *      namespace and location or pushed into the compiler as events, and
 *      loaded together with the Xerces schema loader; the resulting schema
 *      model is then turned into schema components.
 */
public class SchemaCompiler implements OutputSequence
{
    /**
     *      Constructs a compiler; {@link #initialize(ParserContext)} must be
     *      called before use.
     */
    public SchemaCompiler()
    {
    }

    /**
     *      Constructs a compiler.
     *
     *      @param context the parser context that reads the documents
     */
    public SchemaCompiler(ParserContext context)
    {
        initialize(context);
    }

    /**
     *      Prepares the compiler for a new set of documents.
     *
     *      @param context the parser context that reads the documents
     */
    public void initialize(ParserContext context)
    {
        assert context != null : "SchemaCompiler::initialize(): context is null.";
        m_context = context;
        // Registered annotators are kept across initializations.
        m_documents.clear();
        m_systemIds.clear();
        // The pushed writer gets the context's prefix bindings, so a schema pushed out of an
        // enclosing document can use the prefixes declared there. Anything pushed before this call
        // is discarded.
        m_pushed = new SchemaWriter(bindings(context));
    }

    /**
     *      Registers an annotator for the components of a class.
     *
     *      @param classId the class id
     *      @param annotator the annotator
     */
    public void annotate(int classId, ComponentAnnotator annotator)
    {
        // There is one annotator per class id; registering again replaces the earlier one.
        m_annotators.put(new Integer(classId), annotator);
    }

    /**
     *      Includes the schema of a namespace, read from its namespace URI.
     *
     *      @param context the parser context that reads the document
     *      @param namespace the target namespace
     *      @return the target namespace
     *      @throws TLException if the document cannot be read
     */
    public CharArrayReference include(ParserContext context, CharArrayReference namespace)
        throws TLException
    {
        return include(context, namespace, null);
    }

    /**
     *      Includes the schema of a namespace.
     *
     *      @param context the parser context that reads the document
     *      @param namespace the target namespace
     *      @param location the location of the document, null to read it from
     *             the namespace URI
     *      @return the target namespace
     *      @throws TLException if the document cannot be read
     */
    public CharArrayReference include(ParserContext context, CharArrayReference namespace,
        CharArrayReference location) throws TLException
    {
        // An empty location counts as absent, and the namespace URI is then read as the location.
        CharArrayReference uri = (location != null && location.length() > 0) ? location : namespace;
        assert uri != null : "SchemaCompiler::include(): no location.";
        // A system id already included is skipped, so each document is loaded once. Ids are
        // compared as strings, so the same URI written two different ways is read twice.
        if (m_systemIds.contains(uri.toString()))
        {
            return namespace;
        }
        String text = read(context, uri.toString());
        // A source that produced no element adds nothing and is not recorded, so including it
        // again reads it again.
        if (text != null)
        {
            // m_documents and m_systemIds stay parallel: entry i of one is the system id of entry
            // i of the other, and compileAll pairs them by index. Add to both or to neither.
            m_documents.add(text);
            m_systemIds.add(uri.toString());
        }
        return namespace;
    }

    /**
     *      Returns the prefixes bound in a parser context, for documents
     *      pushed as events out of an enclosing document.
     */
    private static Map bindings(ParserContext context)
    {
        Map bindings = new HashMap();
        if (context.getPrefixMapping() != null)
        {
            Iterator i = context.getPrefixMapping().iterator();
            while (i.hasNext())
            {
                MappedNamespace mapping = (MappedNamespace) i.next();
                CharArrayReference prefix = mapping.getPrefix();
                // A null prefix counts as the default namespace and is skipped.
                String key = prefix == null ? "" : prefix.toString();
                // The default namespace is left to the document itself.
                if (key.length() > 0 && mapping.getNamespaceURI() != null &&
                    !key.equals("xml") && !bindings.containsKey(key))
                {
                    bindings.put(key, mapping.getNamespaceURI().toString());
                }
            }
        }
        return bindings;
    }

    /**
     *      Reads a document through a parser context as text.
     */
    private static String read(ParserContext context, String uri) throws TLException
    {
        // No outer bindings are passed, so a document read from a location must declare its own
        // prefixes.
        SchemaWriter writer = new SchemaWriter(null);
        try
        {
            context.read(new CharString(uri), writer);
        }
        catch (IOException e)
        {
            throw new TLException(e);
        }
        // The result is null if the document produced no element.
        return writer.takeDocument();
    }

    /**
     *      Compiles the documents on top of the built-in types.
     *
     *      @return the validation document
     *      @throws TLException if the schemas are not valid
     */
    public ValidationDocument compileAll() throws TLException
    {
        return compileAll(null);
    }

    /**
     *      Compiles the documents on top of another validation document,
     *      whose components they may use.
     *
     *      @param base the document to build on, null for the built-in types
     *      @return the validation document
     *      @throws TLException if the schemas are not valid
     */
    public ValidationDocument compileAll(ValidationDocument base) throws TLException
    {
        assert m_context != null : "SchemaCompiler::compileAll(): not initialized.";
        // Commits a document still being pushed, so that it counts in the empty check and is
        // loaded with the rest.
        setComplete();
        if (base == null)
        {
            base = BasicTypes.getInstance();
        }
        // With nothing to compile, the base itself is returned.
        if (m_documents.isEmpty())
        {
            return base;
        }
        XMLSchemaLoader loader = new XMLSchemaLoader();
        final List errors = new ArrayList();
        // Warnings are dropped and every other error is collected. handleError returns true so
        // that loading goes on and all messages are gathered, but only the first is reported.
        loader.setParameter("error-handler", new DOMErrorHandler()
        {
            public boolean handleError(DOMError error)
            {
                if (error.getSeverity() != DOMError.SEVERITY_WARNING)
                {
                    errors.add(error.getMessage());
                }
                return true;
            }
        });
        final ParserContext context = m_context;
        final List resolveErrors = new ArrayList();
        loader.setParameter("resource-resolver", new LSResourceResolver()
        {
            public LSInput resolveResource(String type, String namespace, String publicId,
                String systemId, String baseURI)
            {
                // A null system id falls back to the namespace URI. A relative one is resolved
                // against the base URI, so "types.xsd" from "dir/main.xsd" becomes
                // "dir/types.xsd".
                String uri = systemId;
                try
                {
                    if (uri == null)
                    {
                        uri = namespace;
                    }
                    else if (baseURI != null)
                    {
                        uri = new URI(baseURI).resolve(systemId).toString();
                    }
                    if (uri == null)
                    {
                        // Returning null leaves the resource to the loader's own resolution.
                        return null;
                    }
                    String text = read(context, uri);
                    if (text == null)
                    {
                        return null;
                    }
                    return new DOMInputImpl(publicId, uri, baseURI, text, null);
                }
                catch (Exception e)
                {
                    resolveErrors.add(e);
                    return null;
                }
            }
        });
        // Makes the loader create annotations for schema components that carry non-schema
        // attributes but no annotation of their own.
        loader.setParameter("http://apache.org/xml/features/generate-synthetic-annotations",
            Boolean.TRUE);
        LSInput[] inputs = new LSInput[m_documents.size()];
        for (int i = 0; i < inputs.length; i++)
        {
            // A pushed document may have a null system id.
            inputs[i] = new DOMInputImpl(null, (String) m_systemIds.get(i), null,
                (String) m_documents.get(i), null);
        }
        // All documents are loaded in one call and come back as a single model.
        XSModel model = loader.loadInputList(new LSInputListImpl(inputs, inputs.length));
        if (model == null || !errors.isEmpty())
        {
            // A schema that could not be read is the likely cause, so it is reported first.
            errors.addAll(0, resolveErrors);
            // A fixed message is used when the model is null but no error was reported.
            TLException error = ValidationConstraint.schemaError(errors.isEmpty() ?
                "no schema could be loaded." : errors.get(0).toString());
            // If the context does not take the message, the error is thrown. Otherwise a null
            // model yields the base unchanged, and a model with errors is still converted.
            if (!m_context.addMessage(2, error))
            {
                throw error;
            }
            if (model == null)
            {
                return base;
            }
        }
        QNameTable names = m_context.getNameTable();
        // The last argument is true only when the loader reported errors that the context took.
        CompiledSchema schema = new CompiledSchema(base, names, errors.size() > 0);
        new ModelConverter(schema, model, names, m_context, m_annotators).convert();
        return schema;
    }

    //
    //  Events pushed into the compiler form one schema document.
    //

    /**
     *      @see OutputSequence#getNameTable()
     */
    public QNameTable getNameTable()
    {
        // Returns null until initialize has been called.
        return m_context != null ? m_context.getNameTable() : null;
    }

    /**
     *      @see OutputSequence#storeDocument(CharArrayReference)
     */
    public void storeDocument(CharArrayReference documentURI) throws TLException
    {
        m_pushed.storeDocument(documentURI);
        m_pushedURI = documentURI != null ? documentURI.toString() : null;
    }

    /**
     *      @see OutputSequence#storeElement(CharArrayReference, QName, int, ElementAnnotation, boolean)
     */
    public void storeElement(CharArrayReference prefix, QName name, int depth,
        ElementAnnotation annotation, boolean isNil) throws TLException
    {
        // A new root element after the previous root has ended commits the previous document
        // first, so one event stream can carry several schema documents. Only the first of them
        // gets the URI from storeDocument; later ones get a null system id unless storeDocument is
        // called again.
        if (m_pushed.startsNewDocument(depth))
        {
            setComplete();
        }
        m_pushed.storeElement(prefix, name, depth, annotation, isNil);
    }

    /**
     *      @see OutputSequence#storeNamespace(CharArrayReference, CharArrayReference, int, AttributeMarkup, boolean)
     */
    public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth,
        AttributeMarkup markup, boolean isComplete) throws TLException
    {
        m_pushed.storeNamespace(prefix, uri, depth, markup, isComplete);
    }

    /**
     *      @see OutputSequence#storeAttribute(CharArrayReference, QName, CharArrayReference, int, TypeAnnotation, AttributeMarkup, boolean)
     */
    public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value,
        int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete)
        throws TLException
    {
        m_pushed.storeAttribute(prefix, name, value, depth, annotation, markup, isComplete);
    }

    /**
     *      @see OutputSequence#storeText(CharArrayReference, int, boolean)
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        m_pushed.storeText(text, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeCData(CharArrayReference, int, boolean)
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        m_pushed.storeCData(data, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeComment(CharArrayReference, int, boolean)
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        m_pushed.storeComment(comment, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storePI(CharArrayReference, CharArrayReference, int, CharArrayReference, boolean)
     */
    public void storePI(CharArrayReference target, CharArrayReference data, int depth,
        CharArrayReference markup, boolean isComplete) throws TLException
    {
        m_pushed.storePI(target, data, depth, markup, isComplete);
    }

    /**
     *      @see OutputSequence#storeWhiteSpace(CharArrayReference, int, boolean)
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException
    {
        m_pushed.storeWhiteSpace(whiteSpace, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */
    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length,
        int depth, boolean isComplete) throws TLException
    {
        m_pushed.storeBinary(contentType, data, offset, length, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeXMLDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, CharArrayReference)
     */
    public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
        CharArrayReference standalone, CharArrayReference literalMarkup) throws TLException
    {
    }

    /**
     *      @see OutputSequence#storeDocTypeDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, DocTypeMarkup, boolean)
     */
    public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId,
        CharArrayReference internalSubset, DocTypeMarkup markup, boolean isComplete)
        throws TLException
    {
    }

    /**
     *      @see OutputSequence#storeTypedValue(TypedValue)
     */
    public void storeTypedValue(TypedValue value) throws TLException
    {
        m_pushed.storeTypedValue(value);
    }

    /**
     *      Ends the document pushed as events, if any.
     *
     *      @see OutputSequence#setComplete()
     */
    public void setComplete() throws TLException
    {
        // m_pushed is null only when the no-argument constructor was used and initialize was never
        // called.
        if (m_pushed == null)
        {
            return;
        }
        String text = m_pushed.takeDocument();
        if (text != null)
        {
            m_documents.add(text);
            m_systemIds.add(m_pushedURI);
        }
        // The URI applies to one document only.
        m_pushedURI = null;
    }

    /**
     *      @see OutputSequence#notify(Priority, TLException)
     */
    public void notify(Priority priority, TLException e) throws TLException
    {
        // The priority is not used. As with schema errors, the exception is thrown if the context
        // does not take it. Requires initialize.
        if (!m_context.addMessage(2, e))
        {
            throw e;
        }
    }

    private ParserContext m_context;
    private SchemaWriter m_pushed;
    private String m_pushedURI;
    private final List m_documents = new ArrayList();
    private final List m_systemIds = new ArrayList();
    private final Map m_annotators = new HashMap();
}
