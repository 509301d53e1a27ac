package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.AbstractOutputSequence;

/**
 * An OutputSequence that atomizes the content in a sequence into a
 * single string result.
 * <p>
 * If the sequence is empty, the result is empty. Text and typed values
 * are concatenated, with typed values separated from preceding items by
 * a space. Document, element, attribute, comment, processing-instruction
 * and binary items are reported as invalid update content (only the first
 * one is reported).
 */
public class UpdateAtomizeSequence extends AbstractOutputSequence {

    /**
     * Constructs an UpdateAtomizeSequence.
     * @param queryRuntime The QueryRuntime to which errors are reported.
     */
    public UpdateAtomizeSequence(QueryRuntime queryRuntime) {
        // The runtime is kept only to report invalid content; the buffer and result are reused for
        // the life of this sequence.
        m_queryRuntime = queryRuntime;
        m_buffer = new UnsyncStringBuffer();
        m_result = new XSString();
    }


    /**
     * Appends the character data to the atomized result.
     * @param data The reference to the char data.
     * @param depth The current depth.
     * @param isComplete Whether the data is complete.
     * @throws TLException on failure
     */
    public final void storeText(
        CharArrayReference data,
        int depth,
        boolean isComplete)
        throws TLException {
        m_buffer.append(data);
        ++m_count;
    }

    /**
     * Canonicalizes the typed value and appends it to the atomized result,
     * preceded by a space if anything has already been stored.
     * @param typedValue the value to append.
     * @throws TLException on failure
     */
    public final void storeTypedValue(TypedValue typedValue)
        throws TLException {
        // m_count counts every stored item, text included, so a typed value after text or another
        // value gets a space before it, but text is never separated. Example: text "a", then value
        // 1, then text "b" gives "a 1b".
        if (m_count > 0)
            m_buffer.append(' ');
        // Canonicalizing first means the appended characters are the canonical lexical form and
        // not whatever form the value held before.
        typedValue.canonicalize();
        m_buffer.append(typedValue);
        ++m_count;
    }

    /**
     * Signals the end of the current sequence. The collected content
     * becomes the result, or the result is made empty if nothing was
     * stored. The next sequence may report invalid content again.
     * @throws TLException on failure
     */
    public final void setComplete() throws TLException {
        // Move the collected content into the result, or leave it empty.
        if (m_count > 0) {
          // The result is attached to the buffer before the buffer is cleared; attach is called
          // with the buffer itself, not with a copy made here.
          m_result.attach(m_buffer);
          m_buffer.clear();
          // Resetting the count stops a later typed value from being given a leading space as
          // though earlier items were still present.
          m_count = 0;
        }
        else
          m_result.makeEmpty();

        // Clearing the error flag here means the first document, element or other node delivered
        // in the next sequence is reported.
        m_isInError = false;
    }
    
    
    public void storeDocument(CharArrayReference documentURI)
        throws TLException {
        // Each kind of node below passes a short label to onInvalidContent; only the first call
        // raises an error.
        onInvalidContent("document-node(" + documentURI + ")");      
    }

    public void storeNamespace(
        CharArrayReference prefix,
        CharArrayReference namespaceURI,
        int depth,
        AttributeMarkup attributeMarkup,
        boolean isComplete)
        throws TLException {
        // namespace nodes are ignorable here.
    }

    public void storeAttribute(
        CharArrayReference prefix,
        QName name,
        CharArrayReference value,
        int depth,
        TypeAnnotation annotation,
        AttributeMarkup markup,
        boolean isComplete)
        throws TLException {
        onInvalidContent("attribute(" + name.getClarkForm() + ")");
    }

    public void storeBinary(
        CharArrayReference contentType,
        byte[] data,
        int offset,
        int length,
        int depth,
        boolean isComplete)
        throws TLException {
        onInvalidContent("binary()");
    }

    public void storeCData(
        CharArrayReference data,
        int depth,
        boolean isComplete)
        throws TLException {
        // CDATA is handled the same as ordinary text, so it is appended with no separator and
        // counts toward m_count.
        storeText(data, depth, isComplete);
    }

    

    public void storeComment(
        CharArrayReference data,
        int depth,
        boolean isComplete)
        throws TLException {
        onInvalidContent("comment()");
    }

    public void storeElement(
        CharArrayReference prefix,
        QName name,
        int depth,
        ElementAnnotation annotation,
        boolean isNil)
        throws TLException {
        onInvalidContent("element(" + name.getClarkForm() + ")");
    }

    public void storePI(
        CharArrayReference target,
        CharArrayReference data,
        int depth,
        CharArrayReference whiteSpace,
        boolean isComplete)
        throws TLException {
        onInvalidContent("processing-instruction(" + target+ ")");
    }

    public void storeWhiteSpace(
        CharArrayReference data,
        int depth,
        boolean isComplete)
        throws TLException {
        // whitespace is ignorable when atomizing.
    }

    public void storeXMLDeclaration(
        CharArrayReference version,
        CharArrayReference encoding,
        CharArrayReference standalone,
        CharArrayReference original)
        throws TLException {
        // Parse satellites are ignored.
    }

    public void storeDocTypeDeclaration(
        CharArrayReference name,
        CharArrayReference externalId,
        CharArrayReference declarations,
        DocTypeMarkup markup,
        boolean isComplete)
        throws TLException {
        // Parse satellites are ignored.
    }
    

    /**
     * Returns the result of the atomization.
     * @return The TypedValue that contains the atomized content.
     */
    public final TypedValue getTypedValue() { return m_result; }

    /**
     * At most one error is raised per sequence. Once the flag is set by an earlier invalid node,
     * further calls do nothing until setComplete clears it.
     */
    private final void onInvalidContent(String node) throws TLException {
      if (!m_isInError) {
          m_queryRuntime.error(
            XQueryUpdateException.updateContentInvalid(node));
          m_isInError = true;
      }
    }

    private final QueryRuntime m_queryRuntime;
    private final UnsyncStringBuffer m_buffer;
    private final XSString m_result;
    
    private int m_count;
    private boolean m_isInError;

    /**
     * The class literal is resolved by name and cached in a static field; CONSTRUCTOR and
     * GET_TYPED_VALUE reuse the cached value when it is already set.
     */
    public static final ClassInfo CLASS = 
      new ClassInfo(UpdateAtomizeSequence.updateAtomizeSequenceClass == null ?
        (updateAtomizeSequenceClass = classForName("com.drabenix.xquery.update.UpdateAtomizeSequence")) :
            UpdateAtomizeSequence.updateAtomizeSequenceClass);

    /**
     * A missing class is rethrown as an Error, so a failed lookup during static initialization
     * stops the class from loading.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * This describes the one-argument constructor taking a QueryRuntime, so its parameter list
     * must stay in step with the actual constructor.
     */
    public static final ConstructorInfo CONSTRUCTOR =
      new ConstructorInfo(
        UpdateAtomizeSequence.updateAtomizeSequenceClass == null ?
          (updateAtomizeSequenceClass = classForName("com.drabenix.xquery.update.UpdateAtomizeSequence")) :
          UpdateAtomizeSequence.updateAtomizeSequenceClass,
        UpdateAtomizeSequence.queryRuntimeClass == null ?
          (queryRuntimeClass = classForName("com.drabenix.xquery.QueryRuntime")) :
          UpdateAtomizeSequence.queryRuntimeClass);
          
    /**
     * This describes getTypedValue with its TypedValue return type; renaming or retyping that
     * method means updating this descriptor.
     */
    public static final MethodInfo GET_TYPED_VALUE = 
      new MethodInfo(UpdateAtomizeSequence.updateAtomizeSequenceClass == null ?
        (updateAtomizeSequenceClass = classForName("com.drabenix.xquery.update.UpdateAtomizeSequence")) :
            UpdateAtomizeSequence.updateAtomizeSequenceClass,
          "getTypedValue", 
          UpdateAtomizeSequence.typedValueClass == null?
            (typedValueClass = classForName("com.drabenix.xml.types.TypedValue")) :
            UpdateAtomizeSequence.typedValueClass);
  
    static Class updateAtomizeSequenceClass;
    static Class queryRuntimeClass;
    static Class typedValueClass;

}
