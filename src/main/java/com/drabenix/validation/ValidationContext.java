package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.util.Locale;

/**
 *      The context of one validation: where errors go, the name table, the
 *      validation document and the namespaces in scope of the content being
 *      validated.
 */
public class ValidationContext
{
    /**
     *      A datatype context that resolves no prefixes.
     */
    static final org.apache.xerces.impl.dv.ValidationContext NO_NAMESPACES =
        new DatatypeContext(null);

    /**
     *      Constructs a validation context.
     *
     *      @param context the parser context or static context that receives
     *             the messages and resolves prefixes bound outside the content
     *      @param outputSequence the output of the validation
     *      @param document the validation document
     */
    public ValidationContext(ParserContext context, OutputSequence outputSequence,
        ValidationDocument document)
    {
        // The context must be non-null: error, warning, getNameTable and resolve use it without
        // checks.
        assert context != null : "ValidationContext::ValidationContext(): context is null.";
        m_context = context;
        m_outputSequence = outputSequence;
        // Without a document, the built-in types of BasicTypes are used.
        m_document = document != null ? document : BasicTypes.getInstance();
        m_prefixes = new PrefixMapping();
        // The datatype context refers back to this context, so datatypes see the prefixes bound in
        // the content.
        m_datatypeContext = new DatatypeContext(this);
        // Called last, once every field is set, since the document receives this context.
        m_document.initContext(this);
    }

    /**
     *      Reports a validity error. It is thrown unless the parser context
     *      accepts it.
     *
     *      @param exception the error
     *      @throws TLException the error, if not accepted
     */
    public void error(TLException exception) throws TLException
    {
        // The error is counted before it is reported, so a thrown error is counted too. Warnings
        // are never counted.
        ++m_errorCount;
        // A false return means the parser context declines the message, and it is thrown instead.
        if (!m_context.addMessage(2, exception))
        {
            throw exception;
        }
    }

    /**
     *      Reports a warning. It is thrown unless the parser context accepts
     *      it.
     *
     *      @param exception the warning
     *      @throws TLException the warning, if not accepted
     */
    public void warning(TLException exception) throws TLException
    {
        if (!m_context.addMessage(4, exception))
        {
            throw exception;
        }
    }

    /**
     *      Returns the number of errors reported.
     *
     *      @return the error count
     */
    public int getErrorCount()
    {
        return m_errorCount;
    }

    /**
     *      Returns the name table.
     *
     *      @return the name table of the parser context
     */
    public QNameTable getNameTable()
    {
        return m_context.getNameTable();
    }

    /**
     *      Returns the parser context.
     *
     *      @return the parser context
     */
    public ParserContext getParserContext()
    {
        return m_context;
    }

    /**
     *      Returns the validation document.
     *
     *      @return the document
     */
    public ValidationDocument getValidationDocument()
    {
        return m_document;
    }

    /**
     *      Returns the output of the validation.
     *
     *      @return the output sequence
     */
    public OutputSequence getOutputSequence()
    {
        return m_outputSequence;
    }

    /**
     *      Binds a prefix in the content being validated.
     *
     *      @param prefix the prefix, null for the default namespace
     *      @param uri the namespace URI
     *      @param depth the depth of the element that declares it
     */
    public void mapNamespace(CharArrayReference prefix, CharArrayReference uri, int depth)
    {
        // Bindings are stored with this context as owner, and lookups must pass the same owner.
        m_prefixes.put(this, prefix, uri, depth);
    }

    /**
     *      Drops the bindings made at the given depth and deeper.
     *
     *      @param depth the depth
     */
    public void scopeNamespaces(int depth)
    {
        // Call this when leaving an element, with its depth, so its bindings go out of scope.
        m_prefixes.unwind(this, depth);
    }

    /**
     *      Returns the bindings made in the content being validated; they
     *      are looked up with this context as owner.
     *
     *      @return the prefix mapping
     */
    public PrefixMapping getInScopePrefixes()
    {
        return m_prefixes;
    }

    /**
     *      Resolves a prefix: first against the bindings in the content, then
     *      against those of the parser context.
     *
     *      @param prefix the prefix, null for the default namespace
     *      @return the namespace URI, null if unbound
     */
    public CharArrayReference resolve(CharArrayReference prefix)
    {
        // The xml prefix always resolves to the XML namespace and is never looked up in the
        // bindings.
        if (prefix != null && prefix.equals("xml"))
        {
            return PrefixMapping.XML_URI;
        }
        // The maximum depth makes bindings at every depth visible. Bindings in the content shadow
        // those of the parser context.
        CharArrayReference uri = m_prefixes.get(this, prefix, Integer.MAX_VALUE);
        if (uri == null && m_context.getPrefixMapping() != null)
        {
            // This fallback applies only when the content has no binding.
            uri = m_context.getPrefixMapping().get(prefix, Integer.MAX_VALUE);
        }
        return uri;
    }

    /**
     *      Returns the context the datatypes use to resolve prefixes.
     *
     *      @return the datatype context
     */
    org.apache.xerces.impl.dv.ValidationContext getDatatypeContext()
    {
        return m_datatypeContext;
    }

    /**
     *      Lets the datatypes resolve prefixes through a validation context.
     */
    private static final class DatatypeContext
        implements org.apache.xerces.impl.dv.ValidationContext
    {
        DatatypeContext(ValidationContext context)
        {
            m_owner = context;
        }

        /**
         * Facets are checked and values normalized. With extra checking off, no ID or entity
         * bookkeeping takes place; the entity and ID callbacks below answer with fixed values.
         */
        public boolean needFacetChecking()
        {
            return true;
        }

        public boolean needExtraChecking()
        {
            return false;
        }

        public boolean needToNormalize()
        {
            return true;
        }

        public boolean useNamespaces()
        {
            return true;
        }

        public boolean isEntityDeclared(String name)
        {
            return true;
        }

        public boolean isEntityUnparsed(String name)
        {
            return true;
        }

        public boolean isIdDeclared(String name)
        {
            return false;
        }

        public void addId(String name)
        {
        }

        public void addIdRef(String name)
        {
        }

        public String getSymbol(String symbol)
        {
            // Returns the interned form of the symbol.
            return symbol.intern();
        }

        public String getURI(String prefix)
        {
            // NO_NAMESPACES has no owner, so every prefix, including the default, is unbound.
            if (m_owner == null)
            {
                return null;
            }
            CharArrayReference uri = m_owner.resolve(
                (prefix == null || prefix.length() == 0) ? null : new CharString(prefix));
            // An empty URI counts as unbound, so a default namespace undeclared with xmlns=""
            // yields null.
            return (uri == null || uri.length() == 0) ? null : uri.toString().intern();
        }

        public Locale getLocale()
        {
            // Datatype messages use the JVM's default locale.
            return Locale.getDefault();
        }

        private final ValidationContext m_owner;
    }

    private final ParserContext m_context;
    private final OutputSequence m_outputSequence;
    private final ValidationDocument m_document;
    private final PrefixMapping m_prefixes;
    private final DatatypeContext m_datatypeContext;
    private int m_errorCount;
}
