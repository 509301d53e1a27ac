package com.drabenix.xquery.webservices;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.ProxySequence;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.language.SequenceTypeParser;
import com.drabenix.xquery.webservices.types.ServiceValidationSequence;

/**
 * A proxy sequence that routes the result parts of a web service message to
 * either a validating or a plain output sequence, adjusting depths as needed,
 * and delegates all input calls to a proxied sequence.
 */
public class ResultSequence implements ProxySequence
{
  //================================================================================
  // Member Variables
  //================================================================================
  private final QueryRuntime m_queryRuntime;
  private final ProxiedIOSequence m_proxiedIOSequence;

  /**
   * Filled by define in declaration order; only the first m_count entries are valid.
   */
  private Result[] m_results;
  private int m_count;

  private final OutputSequenceDecorator m_decorator;
  private ValidatingOutputSequence m_validatingOutputSequence;
  private OutputSequence m_outputSequence;

  /**
   * -1 means no part is selected; target advances from here and wraps around once.
   */
  private int m_index;

  private final ElementAnnotation m_elementAnnotation;

  private Result m_currentResult;
  /**
   * Added to every incoming depth before forwarding; 1 pushes content one level below a flattened
   * wrapper.
   */
  private int   m_depthDelta;
  private boolean m_isWrapperElement;

  //================================================================================
  // Template Information
  //================================================================================
  /* Template information */
  static Class class$com$rdta$xquery$webservices$ResultSequence;
  static Class class$java$lang$String;
  /**
   * Reflection handles the generated code uses to call define and resetState; the constructor
   * signatures must stay in step with these methods.
   */
  public static final ClassInfo CLASS = new ClassInfo((class$com$rdta$xquery$webservices$ResultSequence == null ? (class$com$rdta$xquery$webservices$ResultSequence = class$("com.drabenix.xquery.webservices.ResultSequence")) : class$com$rdta$xquery$webservices$ResultSequence));
  public static final MethodInfo DEFINE = new MethodInfo((class$com$rdta$xquery$webservices$ResultSequence == null ? (class$com$rdta$xquery$webservices$ResultSequence = class$("com.drabenix.xquery.webservices.ResultSequence")) : class$com$rdta$xquery$webservices$ResultSequence), "define", new Class[] { Integer.TYPE, (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String), Boolean.TYPE }, Void.TYPE);
  public static final MethodInfo RESET_STATE = new MethodInfo((class$com$rdta$xquery$webservices$ResultSequence == null ? (class$com$rdta$xquery$webservices$ResultSequence = class$("com.drabenix.xquery.webservices.ResultSequence")) : class$com$rdta$xquery$webservices$ResultSequence), "resetState", Void.TYPE);

  //================================================================================
  // Constructor
  //================================================================================
  public ResultSequence(QueryRuntime queryRuntime, GenericSchemaDefinition genericSchemaDefinition, int size)
  {
    assert size >= 0 : "ResultSequence(): size is negative.";
    assert queryRuntime != null : "ResultSequence(): queryRuntime is null.";
    assert genericSchemaDefinition != null : "ResultSequence(): genericSchemaDefinition is null.";

    // Save reference
    m_queryRuntime = queryRuntime;

    // Instantiate working set
    m_proxiedIOSequence = new ProxiedIOSequence(queryRuntime, genericSchemaDefinition);
    // Non-validated parts write straight to this decorator, and the validating sequence also wraps
    // it, so both paths end in the same proxied sequence.
    m_decorator = new OutputSequenceDecorator(m_proxiedIOSequence, 0);

    m_results = new Result[size]; // space for all of the message parts
    m_index = -1;

    // One annotation shall suffice
    m_elementAnnotation = new ElementAnnotation();
  }

  //================================================================================
  // Methods
  //================================================================================
  public final QNameTable getNameTable()
  {
    return m_queryRuntime.getNameTable();
  }

  public final void storeDocument(CharArrayReference documentURI) throws TLException
  {
    // Document nodes are stored only before any part has been targeted; after that the call is
    // ignored.
    if (m_outputSequence == null)
      m_proxiedIOSequence.storeDocument(documentURI);
  }

  public final void storeNamespace(final CharArrayReference prefix, final CharArrayReference namespaceURI, final int depth, final AttributeMarkup markup, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeNamespace(): m_outputSequence is null.";

    // Register namespaces of a validated wrapper element with the validation context
    if (m_isWrapperElement)
      m_validatingOutputSequence.getValidationContext().mapNamespace(prefix, namespaceURI, depth - 1);

    // Adjust depth.
    m_outputSequence.storeNamespace(prefix, namespaceURI, depth + m_depthDelta, markup, isLast);
  }

  public final void storeAttribute(final CharArrayReference prefix, final QName name, final CharArrayReference value, final int depth, final TypeAnnotation type, final AttributeMarkup markup, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeAttribute(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeAttribute(prefix, name, value, depth + m_depthDelta, type, markup, isLast);
  }

  public final void storeBinary(final CharArrayReference contentType, final byte[] data, final int start, final int len, final int depth, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeBinary(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeBinary(contentType, data, start, len, depth + m_depthDelta, isLast);
  }

  public final void storeCData(final CharArrayReference data, final int depth, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeCData(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeCData(data, depth + m_depthDelta, isLast);
  }

  public final void storeComment(final CharArrayReference data, final int depth, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeComment(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeComment(data, depth + m_depthDelta, isLast);
  }

  public final void storeElement(final CharArrayReference prefix, final QName name, final int depth, final ElementAnnotation type, final boolean isNil) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeElement(): m_outputSequence is null.";

    // No longer at the wrapper element
    m_isWrapperElement = false;

    // Discard
    if (m_currentResult != null)
      m_currentResult = null;

    // Adjust depth.
    m_outputSequence.storeElement(prefix, name, depth + m_depthDelta, type, isNil);
  }

  public final void storePI(final CharArrayReference target, final CharArrayReference content, final int depth, final CharArrayReference whiteSpace, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storePI(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storePI(target, content, depth + m_depthDelta, whiteSpace, isLast);
  }

  public final void storeText(final CharArrayReference text, final int depth, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeText(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeText(text, depth + m_depthDelta, isLast);
  }

  public final void storeWhiteSpace(final CharArrayReference data, final int depth, final boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeDocument(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeWhiteSpace(data, depth + m_depthDelta, isLast);
  }

  public final void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeXMLDeclaration(): m_outputSequence is null.";
    m_outputSequence.storeXMLDeclaration(version, encoding, standalone, original);
  }

  public final void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId, CharArrayReference internalSubset, DocTypeMarkup markup, boolean isLast) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeDocTypeDeclaration(): m_outputSequence is null.";
    m_outputSequence.storeDocTypeDeclaration(name, externalId, internalSubset, markup, isLast);
  }

  public final void storeTypedValue(final TypedValue value) throws TLException
  {
    assert m_outputSequence != null: "ResultSequence::storeDocument(): m_outputSequence is null.";

    // Adjust depth.
    m_outputSequence.storeText(value, 1 + m_depthDelta, true);
  }

  public final void setComplete() throws TLException
  {
    if (m_outputSequence != null)
      m_outputSequence.setComplete();
  }

  public final void notify(final Priority importance, final TLException exception) throws TLException {
  }

  public final boolean isEmpty()
  {
    return m_proxiedIOSequence.isEmpty();
  }

  //--------------------------------------------------------------------------------
  // Iterator-based methods
  //--------------------------------------------------------------------------------
  public final void getProperty(final TypedValue result, final QName name)
  {
    m_proxiedIOSequence.getProperty(result, name);
  }

  public final void getDocumentURI(final XSString value) throws TLException
  {
    m_proxiedIOSequence.getDocumentURI(value);
  }

  public final void getNodeKind(final XSString value) throws TLException
  {
    m_proxiedIOSequence.getNodeKind(value);
  }

  public final void getNodeName(final XSQName name) throws TLException
  {
    m_proxiedIOSequence.getNodeName(name);
  }

  public final ItemType getItemType() throws TLException
  {
    return m_proxiedIOSequence.getItemType();
  }

  public final void create(final int axis, final int inputMode, final boolean isResetRequired) throws TLException
  {
    m_proxiedIOSequence.create(axis, inputMode, isResetRequired);
  }

  public final void includeMetaNode(final int parent, final int index) throws TLException
  {
    m_proxiedIOSequence.includeMetaNode(parent, index);
  }

  public final InputSequence load(final int axis, final int inputMode, final boolean isResetRequired) throws TLException
  {
    return m_proxiedIOSequence.load(axis, inputMode, isResetRequired);
  }

  public final void start() throws TLException
  {
    m_proxiedIOSequence.start();
  }

  public final boolean hasNext() throws TLException
  {
    return m_proxiedIOSequence.hasNext();
  }

  public final boolean next() throws TLException
  {
    return m_proxiedIOSequence.next();
  }

  public final void storeAll(OutputSequence outputSequence, final int depth) throws TLException
  {
    m_proxiedIOSequence.storeAll(outputSequence, depth);
  }

  public final void storeAsBinary(final RawOutputSequence rawOutputSequence) throws TLException
  {
    m_proxiedIOSequence.storeAsBinary(rawOutputSequence);
  }

  public final void end() throws TLException
  {
    m_proxiedIOSequence.end();
  }

  public final void reset()
  {
    m_proxiedIOSequence.reset();
  }

  public final TypedValue getTypedValue() throws TLException
  {
    return m_proxiedIOSequence.getTypedValue();
  }

  public final UniqueId getUniqueId() throws TLException
  {
    return m_proxiedIOSequence.getUniqueId();
  }

  public final int getPosition()
  {
    return m_proxiedIOSequence.getPosition();
  }

  //--------------------------------------------------------------------------------
  // Set-up methods
  //--------------------------------------------------------------------------------

  /**
   * Reset composition.
   */
  public final void resetState()
  {
    // resetState rewinds only the selection, and the validating sequence if there is one; defined
    // parts are kept for reuse.
    m_index = -1;

    /* Reset the validating sequence, if any. */
    if (m_validatingOutputSequence != null)
      m_validatingOutputSequence.reset();
  }

  /**
   * Prepare for selected message part.
   * @param name is the selected name.
   * @throws TLException in the event of a fatal issue detected.
   */
  public final void target(final QName name) throws TLException
  {
    target(name, true);
  }

  /**
   * Prepare for selected message part.
   * @param name is the selected name.
   * @param createWrapper is <code>true</code> to store a wrapper element for the part.
   * @throws TLException in the event of a fatal issue detected.
   */
  public final void target(final QName name, final boolean createWrapper) throws TLException
  {
    target(name, createWrapper, false);
  }

  /**
   * Prepare for selected message part.
   * @param name is the selected name.
   * @param createWrapper is <code>true</code> to store a wrapper element for the part.
   * @param isFlattened is <code>true</code> to store the following content one
   * level below the wrapper element.
   * @throws TLException in the event of a fatal issue detected.
   */
  public final void target(final QName name, final boolean createWrapper, final boolean isFlattened) throws TLException
  {
    assert name != null: "ResultSequence::target(): name is null.";
    // Asserts that the search can step at least once before it runs.
    assert m_index + 1 >= 0 && m_index + 1 < m_count : "ResultSequence::target(): m_index out of range.";

    // Discard
    m_currentResult = null;

     // Advance to the target index
   for (; m_index + 1 < m_count && m_results[++m_index].m_name != name; );
   // If the forward scan finds nothing, the search starts again from the first part. m_index
   // stops at m_count - 1, so a name that no part has still selects the last part.
   if (m_results[m_index].m_name != name)
   {
      m_index = -1;
     for (; m_index + 1 < m_count && m_results[++m_index].m_name != name; );
    }

    /* If the part was found. */
    if (m_index < m_count)
    {
      final Result result = m_results[m_index];
      if (result.m_isValidated)
      {
        // Schema-based because a validation context is available.
        m_outputSequence = m_validatingOutputSequence;
        // For parts whose item type is a type (m_isType), the current result is kept for the
        // typed-value path; it is cleared again by the next storeElement.
        if (result.m_isType)
        {
          // The ResultSequence is ready to store.
          m_currentResult = result;
          m_depthDelta = 0;
        }
        else
          m_depthDelta = 0;

        // Validated parts are annotated as xs:anyType.
        m_elementAnnotation.setSchemaType(BasicTypes.XS_ANY_TYPE);
      }
      else
      {
        // No schema-based because no validation context is available.
        m_outputSequence = m_decorator;
        m_depthDelta = 0;

        assert result.m_type != null: "ResultSequence::target(): result.m_type is null.";
        m_elementAnnotation.setSchemaType(result.m_type);
      }

      // Store the wrapper element.
      if (createWrapper)
      {
        // The wrapper is stored at depth 0 using the part's own QName without a prefix.
        m_outputSequence.storeElement(null, name, 0, m_elementAnnotation, false);

        // Depth delta shifts the following content one level below the wrapper.
        if (isFlattened)
          m_depthDelta = 1;
      }
      else m_decorator.setDepthDelta(0);

      // Namespaces declared on a validated wrapper are mapped in the validation context.
      m_isWrapperElement = createWrapper && result.m_isValidated;
    }
    else assert false : "ResultSequence::target(): unknown message part.";
  }

  /**
   * Set-up for a single fault or message parameter/part.
   * @param index is the index in the name table for the part.
   * @param type is the literal representation of its sequence type.
   * @param isValidated is <code>true</code> for schema-based serialization.
   */
  public final void define(final int index, final String type, final boolean isValidated) throws TLException
  {
    // A ResultSequence sized for n parts accepts exactly n define calls; a further call would
    // overflow m_results.
    assert m_count < m_results.length: "ResultSequence::define(): excessive results.";

    // Append result parameters
    m_results[m_count] = new Result(m_queryRuntime.getNameTable().get(index), SequenceTypeParser.parse(m_queryRuntime, type), isValidated);

    /* How many parts have been identified at this point. */
    m_count++;

    /* Create the validating sequence for the first validated part */
    if(m_validatingOutputSequence == null && isValidated)
      m_validatingOutputSequence = new ServiceValidationSequence(m_queryRuntime, m_decorator, 2);
  }

  //--------------------------------------------------------------------------------
  // Schema-based methods
  //--------------------------------------------------------------------------------
  /**
   * Build a typed value from a literal representation.
   * @param messageType is the xsi type of the value.
   * @param lexical is the lexical representation of the value.
   */
  public final void storeTypedValue(final QName messageType, final CharArrayReference lexical) throws TLException
  {
    assert messageType != null: "ResultSequence::storeTypedValue(): xsiType is null.";
    assert lexical != null: "ResultSequence::storeTypedValue(): lexical is null.";

    // Resolve the type
    final SchemaComponent type = m_queryRuntime.getInScopeSchemas().getType(messageType);
    // The value is built and annotated here, then stored to the output.
    final TypedValue value;

    // Validate the lexical form
    if (type == null)
    {
      // An unknown type is reported through the runtime, and an untyped atomic stands in for the
      // value.
      m_queryRuntime.error(TypeException.unknownType(messageType.toString()));
      value = new XSUntypedAtomic();
    }
    else
    {
      value = TypedValueFactory.typedValueFor(type.getBasicType(), lexical);
      value.annotate(type);
    }

    storeTypedValue(value);
  }

  /**
   * Convenience method for class and method loading.
   */
  static Class class$(String pStr)
  {
    try
    {
      return Class.forName(pStr);
    }
    catch (ClassNotFoundException cnf)
    {
      // ClassNotFoundException is rethrown as an Error so that it can escape the static field
      // initializers.
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }

  /**
   * Describes a single result message part.
   */
  private final class Result
  {
    //----------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------
    private final QName m_name;
    private final boolean m_isValidated;
    private final SchemaComponent m_type;
    private final boolean m_isType;

    //----------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------
    private Result(final QName name, final SequenceType sequenceType, final boolean isValidated)
    {
      assert name != null: "Result(): name is null.";
      assert sequenceType != null: "Result(): sequenceType is null.";

      m_name = name;
      m_isValidated = isValidated;
      // The schema type and the isType flag are taken once from the parsed sequence type when the
      // part is defined.
      m_type = sequenceType.getItemType().getTypeComponent();
      m_isType = sequenceType.getItemType().isType();
    }
  }
}
