package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.IdentityConstraint;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *      Validates a stream of output events against a validation document and
 *      passes it on with type annotations. An element is held back until its
 *      attributes are known, so that xsi:type and xsi:nil can take effect;
 *      then it is matched against its parent's content model (or, at the
 *      top, against the global declarations), its attributes are validated
 *      and annotated, and the events are passed on. The content of an
 *      element is checked as it arrives and completed when the element
 *      closes. Processing models: 0 strict, 1 skip, 2 lax.
 */
public class ValidatingOutputSequence implements OutputSequence
{
    /**
     *      Constructs a validating sequence.
     *
     *      @param context the parser context, which receives the errors
     *      @param document the validation document
     *      @param outputSequence where the annotated events go
     *      @param processingModel 0 strict, 1 skip, 2 lax
     */
    public ValidatingOutputSequence(ParserContext context, ValidationDocument document,
        OutputSequence outputSequence, int processingModel)
    {
        assert context != null : "ValidatingOutputSequence::ValidatingOutputSequence(): context is null.";
        m_context = context;
        // Without a validation document, only the built-in types are known.
        m_document = document != null ? document : BasicTypes.getInstance();
        m_outputSequence = outputSequence;
        m_processingModel = processingModel;
        m_validationContext = new ValidationContext(context, outputSequence, m_document);
        m_xsiNames = new BitVector();
        // Names marked here are left out of attribute validation in flush. Subclasses may add
        // more.
        registerXSIAttributes(m_xsiNames, context.getNameTable());
        QNameTable names = context.getNameTable();
        m_xsiType = null;
        m_xsiTypeName = names.get(XSI_URI, new CharString("type"));
        m_xsiNilName = names.get(XSI_URI, new CharString("nil"));
    }

    /**
     *      Returns the validation context.
     *
     *      @return the context
     */
    public ValidationContext getValidationContext()
    {
        return m_validationContext;
    }

    /**
     *      Sets whether names are passed on as names of the parser context's
     *      name table.
     *
     *      @param remapNames whether to remap names
     */
    public void remapNames(boolean remapNames)
    {
        m_remapNames = remapNames;
    }

    /**
     *      Redirects the output and starts a new validation.
     *
     *      @param outputSequence the new output
     */
    public void setOutputSequence(OutputSequence outputSequence)
    {
        m_outputSequence = outputSequence;
        reset();
    }

    /**
     *      Restricts the validation of the top element to a declaration or a
     *      type, as a validate expression with a context path does.
     *
     *      @param nameId the unique id of the component's name
     *      @param isType whether the component is a type
     *      @return whether the component exists
     */
    public boolean refine(int nameId, boolean isType)
    {
        QName name = m_context.getNameTable().get(nameId);
        // A failed lookup clears the previous refinement. A refinement only applies to a top-level
        // element.
        m_refinement = null;
        if (name != null)
        {
            m_refinement = isType ? m_document.getType(name) : m_document.getElement(name, null);
        }
        return m_refinement != null;
    }

    /**
     *      Discards the state of the validation in progress.
     */
    public void reset()
    {
        m_frames.clear();
        m_pendingName = null;
        m_pendingEvents.clear();
        m_attributeValue.clear();
        m_ids.clear();
        m_idrefs.clear();
        releaseXSI();
        m_validationContext.scopeNamespaces(0);
    }

    /**
     *      Returns the depth of the element being processed.
     *
     *      @return its depth, -1 if none
     */
    public int getDepth()
    {
        if (m_pendingName != null)
        {
            return m_pendingDepth;
        }
        return m_frames.isEmpty() ? -1 : (top()).m_depth;
    }

    /**
     *      Returns the annotation of the element being processed.
     *
     *      @return the annotation
     */
    public ElementAnnotation getElementAnnotation()
    {
        return m_elementAnnotation;
    }

    /**
     *      Marks the names of the xsi attributes handled by the validator
     *      itself rather than by the attribute models.
     *
     *      @param taken receives the unique ids of the names
     *      @param qnameTable the name table
     */
    protected void registerXSIAttributes(BitVector taken, QNameTable qnameTable)
    {
        taken.set(qnameTable.get(XSI_URI, new CharString("nil")).getUniqueId());
        taken.set(qnameTable.get(XSI_URI, new CharString("type")).getUniqueId());
        taken.set(qnameTable.get(XSI_URI, new CharString("schemaLocation")).getUniqueId());
        taken.set(qnameTable.get(XSI_URI,
            new CharString("noNamespaceSchemaLocation")).getUniqueId());
    }

    /**
     *      Applies the xsi attributes of the element being processed. Called
     *      once its declaration is known.
     *
     *      @throws TLException if an error is not accepted
     */
    protected void resolveAnnotationAttributes() throws TLException
    {
        if (m_xsiType != null)
        {
            QName typeName = resolveXSIType(m_xsiType, getDepth());
            if (typeName == null)
            {
                // An xsi:type that cannot be resolved is reported, and the element keeps the type
                // it already had.
                m_validationContext.error(ValidationConstraint.unknownType(
                    String.valueOf(m_pendingName), m_xsiType.toString()));
            }
            else
            {
                setXSIType(typeName);
                applyXSIType(m_resolvedXSIType);
            }
            m_xsiType.release();
            m_xsiType = null;
        }
        if (m_xsiNil != null)
        {
            Frame frame = m_current;
            Boolean isNil = XSDBoolean.parse(m_xsiNil, false);
            if (isNil == null)
            {
                m_validationContext.error(ValidationConstraint.simpleTypeValidation(
                    String.valueOf(m_pendingName), m_xsiNil.toString(),
                    BasicTypes.XS_BOOLEAN.toString()));
            }
            else if (frame.m_processingModel != 1 && frame.m_element != null)
            {
                // Without a declaration (lax validation) xsi:nil has no effect.
                if (!frame.m_element.isNillable())
                {
                    m_validationContext.error(ValidationConstraint.notNillable(
                        m_xsiNil.toString(), String.valueOf(m_pendingName)));
                }
                else
                {
                    // On a nillable element, xsi:nil="false" explicitly leaves the element not
                    // nil.
                    frame.m_isNil = isNil.booleanValue();
                }
            }
            m_xsiNil.release();
            m_xsiNil = null;
        }
    }

    /**
     *      Creates the annotation of an element.
     *
     *      @return a new annotation
     */
    protected ElementAnnotation createElementAnnotation()
    {
        return new ElementAnnotation();
    }

    /**
     *      Sets the type name of the element being processed, from its
     *      xsi:type; the type is applied once the attributes are resolved.
     *
     *      @param typeName the type name
     */
    protected void setXSIType(QName typeName)
    {
        m_resolvedXSIType = typeName;
    }

    /**
     *      Applies the type named by an xsi:type to the element being
     *      processed.
     *
     *      @param typeName the type name
     *      @throws TLException if an error is not accepted
     */
    private void applyXSIType(QName typeName) throws TLException
    {
        Frame frame = m_current;
        // m_current is set only while flush handles an element, so outside it there is nothing to
        // apply.
        if (frame == null || frame.m_processingModel == 1)
        {
            return;
        }
        SchemaComponent type = m_document.getType(typeName);
        if (type == null)
        {
            m_validationContext.error(ValidationConstraint.unknownType(
                String.valueOf(m_pendingName), typeName.toString()));
            return;
        }
        // The type named by xsi:type must derive from the type in effect. If it does not, the
        // error is reported, but the type is still applied.
        if (frame.m_type != null && !type.isDerivedFrom(frame.m_type))
        {
            m_validationContext.error(ValidationConstraint.illegalDerivation(
                String.valueOf(m_pendingName), type.toString()));
        }
        // Blocked derivations are checked only when xsi:type names a type other than the declared
        // one.
        if (frame.m_element != null && frame.m_type != null && type != frame.m_type &&
            ((frame.m_element.isExtensionBlocked() && derivesBy(type, frame.m_type, SchemaComponent.EXTENSION)) ||
             (frame.m_element.isRestrictionBlocked() && derivesBy(type, frame.m_type, SchemaComponent.RESTRICTION))))
        {
            m_validationContext.error(ValidationConstraint.extensionBlocked(
                frame.m_type.toString(), type.toString()));
        }
        frame.setType(type);
    }

    /**
     * Walks the base chain from type up to base and reports whether any step derives by method.
     * For example, C extends B, which restricts A, gives true for A with either method. If base is
     * not in the chain, the walk continues to the root.
     */
    private static boolean derivesBy(SchemaComponent type, SchemaComponent base, int method)
    {
        for (SchemaComponent current = type; current != null && current != base;
            current = current.getBase())
        {
            if (current.getDerivation() == method)
            {
                return true;
            }
        }
        return false;
    }

    /**
     *      Resolves the lexical QName of an xsi:type against the namespaces
     *      in scope at a depth.
     *
     *      @param lexical the lexical QName
     *      @param depth the depth of the element
     *      @return the name, null if it is malformed or its prefix unbound
     *      @throws TLException if an error is not accepted
     */
    protected QName resolveXSIType(CharArrayReference lexical, int depth) throws TLException
    {
        String text = lexical.toString().trim();
        int colon = text.indexOf(':');
        // Only a colon after the first character marks a prefix. "p:t" gives prefix "p", ":t" and
        // "t" give no prefix and local name "t", and "p:" gives an empty local name and null.
        CharArrayReference prefix = colon > 0 ? new CharString(text.substring(0, colon)) : null;
        String localName = text.substring(colon + 1);
        if (localName.length() == 0)
        {
            return null;
        }
        // The bindings in scope at the element's depth come first, and the context's own
        // resolution is the fallback. An unprefixed name with no binding gets a null namespace
        // rather than an error.
        CharArrayReference uri = m_validationContext.getInScopePrefixes().get(
            m_validationContext, prefix, depth);
        if (uri == null)
        {
            uri = m_validationContext.resolve(prefix);
        }
        if (uri == null && prefix != null)
        {
            m_validationContext.error(ValidationConstraint.invalidQnamePrefix(prefix.toString(), text));
            return null;
        }
        return m_context.getNameTable().get(uri, new CharString(localName));
    }

    /**
     *      @see OutputSequence#getNameTable()
     */
    public QNameTable getNameTable()
    {
        return m_outputSequence != null ? m_outputSequence.getNameTable() : m_context.getNameTable();
    }

    /**
     *      @see OutputSequence#storeDocument(CharArrayReference)
     */
    public void storeDocument(CharArrayReference documentURI) throws TLException
    {
        flush();
        // Closes every open element before the document event.
        close(-1);
        m_outputSequence.storeDocument(documentURI);
    }

    /**
     *      @see OutputSequence#storeElement(CharArrayReference, QName, int, ElementAnnotation, boolean)
     */
    public void storeElement(CharArrayReference prefix, QName name, int depth,
        ElementAnnotation annotation, boolean isNil) throws TLException
    {
        flush();
        // Closes the previous sibling and its descendants before the new element starts.
        close(depth);
        m_validationContext.scopeNamespaces(depth);
        // The element waits for its attributes, so what a parser may reuse
        // is copied.
        m_pendingPrefix = copy(prefix);
        // While m_pendingName is set, namespace and attribute events at depth + 1 belong to this
        // element.
        m_pendingName = name;
        m_pendingDepth = depth;
        m_pendingIsNil = isNil;
    }

    /**
     *      @see OutputSequence#storeNamespace(CharArrayReference, CharArrayReference, int, AttributeMarkup, boolean)
     */
    public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth,
        AttributeMarkup markup, boolean isComplete) throws TLException
    {
        if (m_pendingName != null && depth == m_pendingDepth + 1)
        {
            if (isComplete)
            {
                // Only a complete binding is mapped, at the element's depth, so that xsi:type can
                // be resolved against it.
                m_validationContext.mapNamespace(prefix, uri, m_pendingDepth);
            }
            // Namespace event layout: null, prefix, uri, markup, isComplete. A null first slot is
            // how flush tells it from an attribute.
            m_pendingEvents.add(new Object[] { null, copy(prefix), copy(uri), copy(markup),
                isComplete ? Boolean.TRUE : Boolean.FALSE });
        }
        else
        {
            flush();
            m_outputSequence.storeNamespace(prefix, uri, depth, markup, isComplete);
        }
    }

    /**
     *      @see OutputSequence#storeAttribute(CharArrayReference, QName, CharArrayReference, int, TypeAnnotation, AttributeMarkup, boolean)
     */
    public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value,
        int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete)
        throws TLException
    {
        // Events that do not belong to the element held back first release it, then pass on
        // unchanged.
        if (m_pendingName == null || depth != m_pendingDepth + 1)
        {
            flush();
            m_outputSequence.storeAttribute(prefix, name, value, depth, annotation, markup,
                isComplete);
            return;
        }
        // Attribute values may arrive in pieces and are joined until isComplete.
        m_attributeValue.append(value);
        if (!isComplete)
        {
            return;
        }
        // Copied because the buffer is cleared and reused for the next attribute.
        CharArrayReference fullValue = new CharString(m_attributeValue.toString());
        m_attributeValue.clear();
        // The name is looked up in the parser context's table, so it can be compared by identity
        // with m_xsiTypeName and m_xsiNilName and tested against m_xsiNames.
        QName lookupName = m_context.getNameTable().get(name.getNamespaceURI(), name.getLocalName());
        // The xsi names registered by subclasses (older xsi namespaces) act
        // like the current ones.
        boolean isXSI = m_xsiNames.test(lookupName.getUniqueId());
        if (lookupName == m_xsiTypeName || (isXSI && lookupName.getLocalName().equals("type")))
        {
            releaseXSIType();
            m_xsiType = fullValue.copy(true);
        }
        else if (lookupName == m_xsiNilName || (isXSI && lookupName.getLocalName().equals("nil")))
        {
            if (m_xsiNil != null)
            {
                m_xsiNil.release();
            }
            m_xsiNil = fullValue.copy(true);
        }
        // Attribute event layout: the name as received, prefix, full value, markup, and the name
        // from the parser context's table.
        m_pendingEvents.add(new Object[] { name, copy(prefix), fullValue, copy(markup),
            lookupName });
    }

    /**
     *      @see OutputSequence#storeText(CharArrayReference, int, boolean)
     */
    public void storeText(CharArrayReference text, int depth, boolean isComplete)
        throws TLException
    {
        // content flushes the element held back first, so its start precedes the text downstream.
        content(text, depth, false);
        m_outputSequence.storeText(text, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeCData(CharArrayReference, int, boolean)
     */
    public void storeCData(CharArrayReference data, int depth, boolean isComplete)
        throws TLException
    {
        content(data, depth, false);
        m_outputSequence.storeCData(data, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeWhiteSpace(CharArrayReference, int, boolean)
     */
    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete)
        throws TLException
    {
        content(whiteSpace, depth, true);
        m_outputSequence.storeWhiteSpace(whiteSpace, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeComment(CharArrayReference, int, boolean)
     */
    public void storeComment(CharArrayReference comment, int depth, boolean isComplete)
        throws TLException
    {
        // A comment closes deeper elements first, so their content is completed before it.
        flush();
        close(depth);
        m_outputSequence.storeComment(comment, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storePI(CharArrayReference, CharArrayReference, int, CharArrayReference, boolean)
     */
    public void storePI(CharArrayReference target, CharArrayReference data, int depth,
        CharArrayReference markup, boolean isComplete) throws TLException
    {
        flush();
        close(depth);
        m_outputSequence.storePI(target, data, depth, markup, isComplete);
    }

    /**
     *      @see OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
     */
    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length,
        int depth, boolean isComplete) throws TLException
    {
        flush();
        close(depth);
        m_outputSequence.storeBinary(contentType, data, offset, length, depth, isComplete);
    }

    /**
     *      @see OutputSequence#storeXMLDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, CharArrayReference)
     */
    public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
        CharArrayReference standalone, CharArrayReference literalMarkup) throws TLException
    {
        flush();
        m_outputSequence.storeXMLDeclaration(version, encoding, standalone, literalMarkup);
    }

    /**
     *      @see OutputSequence#storeDocTypeDeclaration(CharArrayReference, CharArrayReference, CharArrayReference, DocTypeMarkup, boolean)
     */
    public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId,
        CharArrayReference internalSubset, DocTypeMarkup markup, boolean isComplete)
        throws TLException
    {
        flush();
        m_outputSequence.storeDocTypeDeclaration(name, externalId, internalSubset, markup,
            isComplete);
    }

    /**
     *      @see OutputSequence#storeTypedValue(TypedValue)
     */
    public void storeTypedValue(TypedValue value) throws TLException
    {
        flush();
        // A typed value ends all open elements, which are then completed.
        close(-1);
        m_outputSequence.storeTypedValue(value);
    }

    /**
     *      Completes the validation of all open elements and completes the
     *      output.
     *
     *      @see OutputSequence#setComplete()
     */
    public void setComplete() throws TLException
    {
        try
        {
            flush();
            close(-1);
            // References are checked only here, so an IDREF may come before the ID it names.
            for (int i = 0; i < m_idrefs.size(); i++)
            {
                if (!m_ids.containsKey(m_idrefs.get(i)))
                {
                    m_validationContext.error(ValidationConstraint.keyrefNotFound(
                        BasicTypes.XS_IDREF.toString(), (String) m_idrefs.get(i)));
                }
            }
        }
        finally
        {
            // The state is cleared even when an error is thrown, so the next validation starts
            // empty.
            releaseXSI();
            m_pendingName = null;
            m_pendingEvents.clear();
            m_frames.clear();
            m_ids.clear();
            m_idrefs.clear();
        }
        // Reached only when validation has not thrown.
        m_outputSequence.setComplete();
    }

    /**
     *      @see OutputSequence#notify(Priority, TLException)
     */
    public void notify(Priority priority, TLException e) throws TLException
    {
        m_outputSequence.notify(priority, e);
    }

    //
    //  Validation.
    //

    /**
     *      Handles character content at a depth.
     */
    private void content(CharArrayReference text, int depth, boolean isWhiteSpace)
        throws TLException
    {
        flush();
        close(depth);
        if (m_frames.isEmpty())
        {
            return;
        }
        Frame frame = top();
        // Only text that is a direct child of the top element is checked. Text under skipped or
        // untyped elements is passed on without checks.
        if (frame.m_depth != depth - 1 || frame.m_processingModel == 1 || frame.m_type == null)
        {
            return;
        }
        // Whitespace events always count as blank. Other text is blank only if it holds nothing
        // but space, tab, CR and LF.
        boolean isBlank = isWhiteSpace || isBlank(text);
        if (frame.m_isNil)
        {
            if (!isBlank)
            {
                m_validationContext.error(ValidationConstraint.nonEmptyNilledElement(
                    String.valueOf(frame.m_name)));
            }
        }
        else if (frame.m_type.getSimpleContentType() != null)
        {
            // Simple content keeps all its text, whitespace included, until the element closes.
            frame.m_text.append(text);
        }
        else if (!isBlank && !frame.m_type.testOption(SchemaComponent.TEXT_ALLOWED))
        {
            m_validationContext.error(ValidationConstraint.textNotValid(
                String.valueOf(frame.m_name), text.toString()));
        }
    }

    private static boolean isBlank(CharSequence text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
            {
                return false;
            }
        }
        return true;
    }

    /**
     *      Validates and passes on the element held back, with its namespaces
     *      and attributes.
     */
    private void flush() throws TLException
    {
        if (m_pendingName == null)
        {
            return;
        }
        QName name = m_pendingName;
        QName lookupName = m_context.getNameTable().get(name.getNamespaceURI(), name.getLocalName());
        Frame parent = m_frames.isEmpty() ? null : top();
        // Only an open element exactly one level up is the parent. Otherwise, the element is
        // matched as a top-level element.
        if (parent != null && parent.m_depth != m_pendingDepth - 1)
        {
            parent = null;
        }
        Frame frame = new Frame(lookupName, m_pendingDepth);
        m_current = frame;
        m_elementAnnotation = createElementAnnotation();

        //
        //  Find the declaration: from the parent's content model, or among
        //  the global declarations.
        //
        int processingModel = m_processingModel;
        Element element = null;
        SchemaComponent type = null;
        if (parent != null)
        {
            // A child of a skipped element is skipped as well; otherwise it starts out lax and
            // takes the processing model from the parent's content model only when that model is
            // consulted below.
            processingModel = parent.m_processingModel == 1 ? 1 : 2;
            if (parent.m_processingModel != 1 && parent.m_type != null && !parent.m_isNil)
            {
                ContentModel model = parent.m_type.getContentModel();
                if (model == null || parent.m_state == null)
                {
                    m_validationContext.error(ValidationConstraint.unexpectedElement(
                        lookupName.toString(), String.valueOf(parent.m_name)));
                }
                else
                {
                    model.accept(m_validationContext, parent.owner(), parent.m_state, lookupName);
                    processingModel = parent.m_state.getProcessingModel();
                    SchemaComponent scope = parent.m_state.getCurrentScope();
                    if (scope instanceof Element)
                    {
                        element = (Element) scope;
                    }
                }
            }
            else if (parent.m_isNil)
            {
                m_validationContext.error(ValidationConstraint.nonEmptyNilledElement(
                    String.valueOf(parent.m_name)));
            }
        }
        else if (m_refinement != null)
        {
            if (m_refinement instanceof Element)
            {
                element = (Element) m_refinement;
            }
            else
            {
                type = m_refinement;
            }
        }
        // Global declarations are the fallback for top-level elements and for elements not found
        // by the content model. Only strict processing reports a missing declaration.
        if (element == null && type == null && processingModel != 1)
        {
            element = m_document.getElement(lookupName, null);
            if (element == null && processingModel == 0)
            {
                m_validationContext.error(ValidationConstraint.unknownElement(lookupName.toString()));
            }
        }
        if (element != null)
        {
            // A declaration without a type gives the element xs:anyType.
            type = element.getBase() != null ? element.getBase() : BasicTypes.XS_ANY_TYPE;
            if (element.testOption(SchemaComponent.ABSTRACT))
            {
                m_validationContext.error(ValidationConstraint.abstractElement(lookupName.toString()));
            }
            // Once a declaration is found, the element is validated strictly, whatever processing
            // model led to it.
            processingModel = 0;
        }
        frame.m_element = element;
        frame.m_processingModel = processingModel;
        if (type != null)
        {
            frame.setType(type);
        }
        else if (processingModel != 1)
        {
            // An undeclared element validated laxly is taken as xs:anyType.
            frame.setType(BasicTypes.XS_ANY_TYPE);
        }

        //
        //  xsi:type and xsi:nil, then the annotated events.
        //
        resolveAnnotationAttributes();
        // Clears any xsi value that is left, so that nothing carries over to the next element.
        releaseXSI();
        m_elementAnnotation.setSchemaType(frame.m_type != null ? frame.m_type : BasicTypes.XS_ANY_TYPE);
        // With remapping, the parser context's names go out; otherwise, the names as received.
        QName outputName = m_remapNames ? lookupName : name;
        m_outputSequence.storeElement(m_pendingPrefix, outputName, m_pendingDepth,
            m_elementAnnotation, m_pendingIsNil);
        int depth = m_pendingDepth + 1;
        BitVector existence = new BitVector();
        AttributeModel attributeModel = frame.m_type != null ? frame.m_type.getAttributeModel() : null;
        List attributes = new ArrayList();
        // The pending state is cleared before the events go out, so the held element is passed on
        // at most once.
        List events = new ArrayList(m_pendingEvents);
        m_pendingEvents.clear();
        m_pendingName = null;
        for (int i = 0; i < events.size(); i++)
        {
            Object[] event = (Object[]) events.get(i);
            if (event[0] == null)
            {
                m_outputSequence.storeNamespace((CharArrayReference) event[1],
                    (CharArrayReference) event[2], depth, (AttributeMarkup) event[3],
                    ((Boolean) event[4]).booleanValue());
                continue;
            }
            QName attributeName = (QName) event[4];
            CharArrayReference value = (CharArrayReference) event[2];
            attributes.add(new Object[] { attributeName, value });
            TypeAnnotation annotation = null;
            // The xsi attributes are never validated against the attribute model. In skip mode, or
            // without a type, attributes pass on with a null annotation.
            if (!m_xsiNames.test(attributeName.getUniqueId()) && processingModel != 1 &&
                frame.m_type != null)
            {
                annotation = new TypeAnnotation();
                if (attributeModel != null)
                {
                    attributeModel.validate(m_validationContext, m_document, attributeName, value,
                        existence, annotation);
                    // Runs after validate, because it reads the schema type that validate put into
                    // the annotation.
                    keepId(annotation.getSchemaType(), value);
                }
                else
                {
                    m_validationContext.error(ValidationConstraint.unknownAttribute(
                        attributeName.toString(), lookupName.toString()));
                    annotation.setSchemaType(BasicTypes.XDT_UNTYPED_ATOMIC);
                }
            }
            m_outputSequence.storeAttribute((CharArrayReference) event[1],
                m_remapNames ? attributeName : (QName) event[0], value, depth, annotation,
                (AttributeMarkup) event[3], true);
        }
        // Completeness and defaults depend on existence, so they are handled only after every
        // attribute event has gone out.
        if (attributeModel != null && processingModel != 1)
        {
            attributeModel.checkIsComplete(m_validationContext, existence);
            addDefaultAttributes(attributeModel, existence, depth);
        }
        if (processingModel != 1)
        {
            selectKeys(frame, attributes);
        }
        // The frame is pushed only after selectKeys, so m_frames there holds only the ancestors of
        // the new element.
        m_frames.add(frame);
        m_current = null;
    }

    /**
     *      Adds the attributes that are absent but have a default or fixed
     *      value, as the validated element carries them.
     */
    private void addDefaultAttributes(AttributeModel attributeModel, BitVector existence,
        int depth) throws TLException
    {
        for (int i = 0; i < attributeModel.getUseCount(); i++)
        {
            Attribute use = attributeModel.getUse(i);
            // Bit i of existence stands for use i. It is set by validate for each attribute that
            // is present, so only the absent uses with a value constraint are added.
            if (existence.test(i) || use.getValueConstraint() == null)
            {
                continue;
            }
            QName name = use.getName();
            CharArrayReference prefix = null;
            CharArrayReference uri = name.getNamespaceURI();
            if (uri != null && uri.length() > 0)
            {
                // A qualified attribute needs a prefix bound to its namespace.
                prefix = m_validationContext.getInScopePrefixes().resolveReverse(uri, true);
                // A default attribute in a namespace with no prefix bound to it is not added.
                if (prefix == null)
                {
                    continue;
                }
            }
            TypeAnnotation annotation = new TypeAnnotation();
            annotation.setSchemaType(use.getBase() != null ? use.getBase() :
                BasicTypes.XS_ANY_SIMPLE_TYPE);
            m_outputSequence.storeAttribute(prefix, name, use.getValueConstraint(), depth,
                annotation, null, true);
        }
    }

    /**
     *      Completes the elements at the given depth and deeper.
     */
    private void close(int depth) throws TLException
    {
        while (!m_frames.isEmpty() && (top()).m_depth >= depth)
        {
            Frame frame = (Frame) m_frames.remove(m_frames.size() - 1);
            completeKeys(frame);
            // Keys are completed even for skipped, untyped or nil elements, but their content is
            // not checked.
            if (frame.m_processingModel == 1 || frame.m_type == null || frame.m_isNil)
            {
                continue;
            }
            if (frame.m_type.getSimpleContentType() != null)
            {
                // Simple content is validated once, with all its text, when the element closes. An
                // element with no text is validated with an empty value.
                frame.owner().validateSemantics(m_validationContext, frame.m_text, null);
            }
            else if (frame.m_state != null)
            {
                frame.m_type.getContentModel().complete(m_validationContext, frame.owner(),
                    frame.m_state);
            }
        }
    }

    private static CharArrayReference copy(CharArrayReference text)
    {
        return text != null ? text.copy(true) : null;
    }

    private static AttributeMarkup copy(AttributeMarkup markup)
    {
        return markup != null ? new AttributeMarkup(markup.getQuoteType(),
            copy(markup.getWhiteSpaceBeforeName()), copy(markup.getWhiteSpaceBeforeEquals()),
            copy(markup.getWhiteSpaceAfterEquals())) : null;
    }

    private Frame top()
    {
        return (Frame) m_frames.get(m_frames.size() - 1);
    }

    //
    //  Identity constraints.
    //

    /**
     *      Starts the key of each identity constraint whose selector picks
     *      the new element, and records the fields the element supplies.
     */
    private void selectKeys(Frame frame, List attributes) throws TLException
    {
        int size = m_frames.size();
        for (int i = 0; i < size; i++)
        {
            Frame scope = (Frame) m_frames.get(i);
            Iterator constraints = scope.m_element != null ? scope.m_element.getConstraints() : null;
            while (constraints != null && constraints.hasNext())
            {
                IdentityConstraint constraint = (IdentityConstraint) constraints.next();
                // The selector of a constraint declared on the open element at i is tested against
                // the path from that element's child down to the new element.
                if (constraint.selects(names(i + 1, frame)))
                {
                    frame.m_targets.add(new Target(constraint, scope));
                }
            }
        }
        // Index size stands for the new element itself. Its own targets were added in the loop
        // above, and its field paths are empty because the fields are relative to the selected
        // element.
        for (int i = 0; i <= size; i++)
        {
            Frame owner = i < size ? (Frame) m_frames.get(i) : frame;
            if (owner.m_targets.isEmpty())
            {
                continue;
            }
            // Fields are matched by the path from the owner's child down to the new element.
            // Element fields are recorded and filled from the text when the element closes;
            // attribute fields are set now.
            List path = i < size ? names(i + 1, frame) : new ArrayList();
            for (int j = 0; j < owner.m_targets.size(); j++)
            {
                Target target = (Target) owner.m_targets.get(j);
                for (int k = 0; k < target.m_values.length; k++)
                {
                    if (target.m_constraint.matchesField(k, path, null))
                    {
                        frame.m_fields.add(new Object[] { target, new Integer(k) });
                    }
                    for (int a = 0; a < attributes.size(); a++)
                    {
                        Object[] attribute = (Object[]) attributes.get(a);
                        if (target.m_constraint.matchesField(k, path, (QName) attribute[0]))
                        {
                            setField(target, k, (CharArrayReference) attribute[1]);
                        }
                    }
                }
            }
        }
    }

    /**
     *      Keeps the value of an ID attribute, which must be unique, or the
     *      values of an IDREF or IDREFS attribute, which must name IDs by the
     *      end of the validation.
     */
    private void keepId(SchemaComponent type, CharArrayReference value) throws TLException
    {
        String text = value.toString().trim();
        // A value typed as an ID is never also counted as a reference. A duplicate is reported,
        // and the value stays recorded.
        if (type != null && type.isDerivedFrom(BasicTypes.XS_ID) && m_ids.put(text, text) != null)
        {
            m_validationContext.error(ValidationConstraint.duplicateKey(
                BasicTypes.XS_ID.toString(), text));
        }
        else if (type != null && (type.isDerivedFrom(BasicTypes.XS_IDREF) ||
            type.isDerivedFrom(BasicTypes.XS_IDREFS)))
        {
            // IDREFS are split on whitespace: "a  b" gives "a" and "b".
            m_idrefs.addAll(Arrays.asList(text.split("\\s+")));
        }
    }

    /**
     *      Returns the names of the open elements from an index down, and of
     *      a new element.
     */
    private List names(int from, Frame frame)
    {
        List names = new ArrayList();
        for (int i = from; i < m_frames.size(); i++)
        {
            names.add(((Frame) m_frames.get(i)).m_name);
        }
        names.add(frame.m_name);
        return names;
    }

    private void setField(Target target, int field, CharSequence value) throws TLException
    {
        // A field that gets a second value is an error, and the first value is kept.
        if (target.m_values[field] != null)
        {
            m_validationContext.error(ValidationConstraint.keyFieldInvalid(
                target.m_constraint.toString()));
            return;
        }
        // Whitespace is collapsed: "  a\n b " becomes "a b", so keys compare regardless of layout.
        target.m_values[field] = value.toString().trim().replaceAll("\\s+", " ");
    }

    /**
     *      Completes the fields and keys of a closing element and, for the
     *      element that declares constraints, checks its key references.
     */
    private void completeKeys(Frame frame) throws TLException
    {
        for (int i = 0; i < frame.m_fields.size(); i++)
        {
            Object[] field = (Object[]) frame.m_fields.get(i);
            setField((Target) field[0], ((Integer) field[1]).intValue(), frame.m_text);
        }
        for (int i = 0; i < frame.m_targets.size(); i++)
        {
            Target target = (Target) frame.m_targets.get(i);
            IdentityConstraint constraint = target.m_constraint;
            StringBuffer key = new StringBuffer();
            boolean isComplete = true;
            for (int k = 0; k < target.m_values.length; k++)
            {
                isComplete = isComplete && target.m_values[k] != null;
                // Fields are joined with ", ": the values "1" and "x" give the key "1, x". An
                // incomplete key appends "null", but it is never used.
                key.append(k > 0 ? ", " : "").append(target.m_values[k]);
            }
            if (!isComplete)
            {
                // A missing field is an error only for a key. A unique or keyref constraint whose
                // fields are incomplete is not checked further.
                if (constraint.getCategory() == IdentityConstraint.KEY)
                {
                    m_validationContext.error(ValidationConstraint.keyFieldInvalid(
                        constraint.toString()));
                }
                continue;
            }
            if (constraint.getCategory() == IdentityConstraint.KEYREF)
            {
                // Key references are kept on the declaring element's frame and checked when it
                // closes. By then, the keys of closed descendants have been merged into its
                // tables.
                target.m_scope.m_keyrefs.add(new Object[] { constraint, key.toString() });
            }
            else if (target.m_scope.table(constraint.getName()).put(key.toString(), key) != null)
            {
                m_validationContext.error(ValidationConstraint.duplicateKey(
                    constraint.toString(), key.toString()));
            }
        }
        for (int i = 0; i < frame.m_keyrefs.size(); i++)
        {
            Object[] keyref = (Object[]) frame.m_keyrefs.get(i);
            IdentityConstraint constraint = (IdentityConstraint) keyref[0];
            // The referred table lives on the frame that declares the reference, including keys
            // merged from its closed descendants. No table means no key was found.
            Map table = frame.m_tables != null ?
                (Map) frame.m_tables.get(constraint.getRefer()) : null;
            if (table == null || !table.containsKey(keyref[1]))
            {
                m_validationContext.error(ValidationConstraint.keyrefNotFound(
                    constraint.toString(), (String) keyref[1]));
            }
        }
        // The keys of an element stay visible to the references of its
        // ancestors.
        if (frame.m_tables != null && !m_frames.isEmpty())
        {
            Iterator i = frame.m_tables.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                top().table((QName) entry.getKey()).putAll((Map) entry.getValue());
            }
        }
    }

    /**
     *      The key of one element picked by an identity constraint.
     */
    private static final class Target
    {
        Target(IdentityConstraint constraint, Frame scope)
        {
            m_constraint = constraint;
            m_scope = scope;
            // One slot per field, null until the field gets a value.
            m_values = new String[constraint.getFieldCount()];
        }

        final IdentityConstraint m_constraint;
        final Frame m_scope;
        final String[] m_values;
    }

    private void releaseXSIType()
    {
        if (m_xsiType != null)
        {
            m_xsiType.release();
            m_xsiType = null;
        }
    }

    private void releaseXSI()
    {
        releaseXSIType();
        if (m_xsiNil != null)
        {
            m_xsiNil.release();
            m_xsiNil = null;
        }
    }

    /**
     *      The validation state of one open element.
     */
    private static final class Frame
    {
        Frame(QName name, int depth)
        {
            m_name = name;
            m_depth = depth;
        }

        void setType(SchemaComponent type)
        {
            m_type = type;
            ContentModel model = type.getContentModel();
            m_state = model != null ? model.newContext() : null;
        }

        final QName m_name;
        final int m_depth;
        Element m_element;
        SchemaComponent m_type;
        ContentModelState m_state;
        int m_processingModel;
        boolean m_isNil;
        /**
         *      Returns the component the content is validated against: the
         *      declaration, unless xsi:type replaced its type.
         */
        SchemaComponent owner()
        {
            // When xsi:type replaced the declared type, or the declaration has no type and the
            // frame holds xs:anyType, m_type differs from the declaration's base, and the content
            // is validated against the type alone.
            return m_element != null && m_element.getBase() == m_type ?
                (SchemaComponent) m_element : m_type;
        }

        /**
         *      Returns the key table of a constraint declared here.
         */
        Map table(QName constraint)
        {
            if (m_tables == null)
            {
                m_tables = new HashMap();
            }
            Map table = (Map) m_tables.get(constraint);
            if (table == null)
            {
                table = new HashMap();
                m_tables.put(constraint, table);
            }
            return table;
        }

        /**
         * Receives simple content, which also serves as the value of element fields.
         */
        final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
        final List m_targets = new ArrayList();
        final List m_fields = new ArrayList();
        final List m_keyrefs = new ArrayList();
        Map m_tables;
    }

    private static final CharArrayReference XSI_URI =
        new CharString("http://www.w3.org/2001/XMLSchema-instance");

    /**
     *      The xsi:type value of the element being processed, until it is
     *      resolved.
     */
    protected CharArrayReference m_xsiType;
    private QName m_resolvedXSIType;
    private CharArrayReference m_xsiNil;
    private final ParserContext m_context;
    private final ValidationDocument m_document;
    private OutputSequence m_outputSequence;
    private final int m_processingModel;
    private final ValidationContext m_validationContext;
    private final BitVector m_xsiNames;
    private final QName m_xsiTypeName;
    private final QName m_xsiNilName;
    private final List m_frames = new ArrayList();
    private final List m_pendingEvents = new ArrayList();
    private final Map m_ids = new HashMap();
    private final List m_idrefs = new ArrayList();
    private final UnsyncStringBuffer m_attributeValue = new UnsyncStringBuffer();
    private boolean m_remapNames;
    private SchemaComponent m_refinement;
    private Frame m_current;
    private ElementAnnotation m_elementAnnotation;
    private CharArrayReference m_pendingPrefix;
    private QName m_pendingName;
    private int m_pendingDepth;
    private boolean m_pendingIsNil;
}
