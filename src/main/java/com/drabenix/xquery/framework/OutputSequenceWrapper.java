/*
 * Passes a stream of XML events on to a delegate OutputSequence, holding back each element until
 * its namespace declarations and attributes are known, and turning binary content into encoded
 * text or CDATA chunks. Each store method first calls closeAtDepth, which completes any node still
 * sent in chunks, flushes the pending element followed by its buffered namespaces and attributes,
 * unwinds in-scope prefix bindings and records the new depth. Prefixes are resolved through
 * getPrefix and getURI against an in-scope PrefixMapping, falling back to the query runtime's
 * prefix mapping. setComplete must be the last call; it flushes everything and always clears the
 * buffers before completing the delegate.
 */
package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.CharSetEncoder;
import com.drabenix.util.io.Encoder;
import com.drabenix.util.io.HexEncoder;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * <code>OutputSequenceWrapper</code> wraps an <code>OutputSequence</code>,
 * encoding binary data and holding back each element until its namespaces
 * and attributes are known.
 */
public class OutputSequenceWrapper implements OutputSequence {
  /**
   * Receives every event once it has been resolved; elements, namespaces and attributes reach it
   * only when closeAtDepth flushes them.
   */
  protected OutputSequence m_outputSequence;
  /**
   * Null when wrap chose NO_ENCODING, in which case storeBinary forwards raw bytes unchanged.
   */
  protected final Encoder m_encoder;
  /**
   * True only for TEXT_ENCODING: encoded binary goes out through storeText instead of storeCData.
   */
  protected final boolean m_storeAsText;
  protected final CharArrayReference m_encoding;
  /**
   * Taken from the delegate, or from the query runtime when the delegate has none; element and
   * attribute QNames are mapped to this table's instances before being stored.
   */
  private QNameTable m_nameTable;
  /**
   * The query runtime's prefix mapping, consulted by getURI for prefixes that no output element
   * has bound yet.
   */
  private PrefixMapping m_passiveNamespaces;
  /**
   * Prefix bindings made on the output so far, keyed by depth; created lazily and unwound as
   * elements close.
   */
  private PrefixMapping m_inscopeNamespaces;
  /**
   * Node type code of the last chunked node, compared by checkIsComplete; starts at
   * Integer.MIN_VALUE, which no store method passes.
   */
  private int m_nodeType;
  /**
   * False while the last node was sent with isComplete false, meaning storeComplete must close it
   * before any different node is sent.
   */
  protected boolean m_isComplete;
  /**
   * Prefix, name, annotation and nil flag of the element held back by storeElement; m_name is
   * non-null exactly while an element is pending.
   */
  private CharArrayReference m_prefix;
  private QName m_name;
  /**
   * Depth of the last non-attribute node, or of the pending element; starts at -1 so the first
   * node at depth 0 counts as deeper.
   */
  private int m_depth;
  private ElementAnnotation m_annotation;
  private boolean m_isNil;
  /**
   * Declarations collected for the pending element, emitted right after it; addNamespace places
   * them at m_depth + 1.
   */
  private NamespaceList m_namespaces;
  private AttributeList m_attributes;
  /**
   * Chunks of a namespace URI sent with isComplete false, joined by completeNamespace once the
   * last chunk arrives.
   */
  private UnsyncStringBuffer m_incompleteURI;
  private CharArrayReference m_incompletePrefix;
  private static final byte[] EMPTY_BYTES = new byte[0];
  
  /**
   * Wraps the specified <code>OutputSequence</code>.
   *
   * @param queryRuntime the <code>QueryRuntime</code> instance to use.
   * @param delegate the <code>OutputSequence</code> to wrap.
   *
   * @return the wrapped <code>OutputSequence</code>.
   *
   * @exception TLException if an error occurs.
   */
  public static OutputSequence wrap(QueryRuntime queryRuntime, OutputSequence delegate)
    throws TLException {
    // Picks the encoder from the BINARY_ENCODING option; an absent option means base64,
    // NO_ENCODING leaves the encoder null, and any other value fails.
    Encoder encoder = null;
    boolean storeAsText = false;
    CharArrayReference encoding = null;
    CharArrayReference binaryEncoding = queryRuntime.getOption(XQueryOptions.BINARY_ENCODING);
    
    if (binaryEncoding == null || binaryEncoding.equals(XQueryOptions.BASE64_ENCODING)) {
      encoder = new Base64Encoder();
      encoding = XQueryOptions.BASE64_ENCODING;
    } else if (binaryEncoding.equals(XQueryOptions.HEX_ENCODING)) {
      encoder = new HexEncoder();
      encoding = XQueryOptions.HEX_ENCODING;
    } else if (binaryEncoding.equals(XQueryOptions.NO_ENCODING)) {
      encoding = XQueryOptions.NO_ENCODING;
    } else if (binaryEncoding.equals(XQueryOptions.TEXT_ENCODING)) {
      // The charset name comes from the separate CHARSET_ENCODING option; a charset unknown to the
      // runtime is reported as an unsupported binary encoding.
      try {
        encoder = new CharSetEncoder(queryRuntime.getOption(XQueryOptions.CHARSET_ENCODING).toString());
        encoding = XQueryOptions.TEXT_ENCODING;
        storeAsText = true;
      } catch (UnsupportedCharsetException e) {
        throw QueryIOException.unsupportedEncoding(
          new UnsupportedEncodingException(binaryEncoding.toString()), binaryEncoding.toString());
      }
    } else {
      throw QueryIOException.unsupportedEncoding(
        new UnsupportedEncodingException(binaryEncoding.toString()), binaryEncoding.toString());
    }
    
    return new OutputSequenceWrapper(delegate, encoder, storeAsText, encoding, queryRuntime);
  }
  
  /**
   * Constructor for <code>OutputSequenceWrapper</code> instances.
   *
   * @param delegate the <code>OutputSequence</code> to wrap.
   * @param encoder the encoder to use.
   * @param storeAsText true if the encoded binary data is to be stored as
   *   text.
   * @param encoding the binary encoding in use.
   * @param queryRuntime the <code>QueryRuntime</code> instance to use.
   */
  protected OutputSequenceWrapper(OutputSequence delegate, Encoder encoder, boolean storeAsText,
    CharArrayReference encoding, QueryRuntime queryRuntime) {
    assert delegate != null :
      "OutputSequenceWrapper(): delegate is null.";
    assert encoding != null :
      "OutputSequenceWrapper(): encoding is null.";
    assert queryRuntime != null :
      "OutputSequenceWrapper(): queryRuntime is null.";
    
    m_outputSequence = delegate;
    m_encoder = encoder;
    m_storeAsText = storeAsText;
    m_encoding = encoding;
    // The wrapper's name table must match the delegate's, so QNames handed on resolve in the
    // delegate's own table when it has one.
    m_nameTable = delegate.getNameTable();
    
    if (m_nameTable == null) {
      m_nameTable = queryRuntime.getNameTable();
    }
    
    m_passiveNamespaces = queryRuntime.getPrefixMapping();
    // m_isComplete true and m_depth -1 mean nothing is pending and no node has been seen.
    m_nodeType = Integer.MIN_VALUE;
    m_isComplete = true;
    m_depth = -1;
  }
  
  /**
   * Implements {@link OutputSequence#notify}.
   */
  public void notify(Priority priority, TLException error)
    throws TLException {
    m_outputSequence.notify(priority, error);
  }
  
  /**
   * Implements {@link OutputSequence#getNameTable}.
   */
  public final QNameTable getNameTable() {
    return m_nameTable;
  }
  
  /**
   * Implements {@link OutputSequence#storeDocument}.
   */
  public void storeDocument(CharArrayReference uri)
    throws TLException {
    // Depth 0 flushes any pending element and unwinds every prefix binding above the document
    // level; m_nodeType is left unchanged.
    closeAtDepth(9, 0);
    m_outputSequence.storeDocument(uri); 
    m_isComplete = true;
  }
  
  /**
   * Implements {@link OutputSequence#storeNamespace}.
   */
  public void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI,
    int depth, AttributeMarkup markup, boolean isComplete) throws TLException {
    // Namespace nodes are accepted only while an element is pending, because they become
    // declarations on that element.
    assert prefix == null || !prefix.equals("xmlns") :
      "OutputSequenceWrapper::storeNamespace(): prefix is \"xmlns\".";
    assert m_name != null :
      "OutputSequenceWrapper::storeNamespace(): No element in suspense.";
    
    // At a nonzero depth this only completes a different chunked node; the pending element stays
    // open to receive the declaration.
    closeAtDepth(13, depth);
    
    if (isComplete) {
      // A complete declaration goes into the in-scope mapping at once; a partial one buffers its
      // URI and remembers the prefix until the final chunk.
      completeNamespace(prefix, namespaceURI);
    } else {
      if (m_incompleteURI == null) {
        m_incompleteURI = new UnsyncStringBuffer();
      }
      
      m_incompletePrefix = (prefix != null ? prefix.copy(true) : null);
      m_incompleteURI.append(namespaceURI);
    }
    
    m_nodeType = 13;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeAttribute}.
   */
  public void storeAttribute(CharArrayReference prefix, QName name,
    CharArrayReference value, int depth, TypeAnnotation annotation,
    AttributeMarkup markup, boolean isComplete) throws TLException {
    assert depth >= 0 :
      "OutputSequenceWrapper::storeAttribute(): depth is less than zero.";
    
    closeAtDepth(2, depth);
    
    // With no pending element the attribute is forwarded as is; otherwise it is buffered so the
    // element can be flushed first with its declarations.
    if (m_name == null) {
      m_outputSequence.storeAttribute(prefix, name, value, depth, annotation,
        markup, isComplete);
    } else {
      CharArrayReference namespaceURI = name.getNamespaceURI();
      
      // A prefixed attribute without a namespace URI takes its binding from the in-scope or
      // runtime mapping, so a matching declaration is emitted.
      if (namespaceURI == null && prefix != null) {
        getURI(prefix.copy(true));
      }
      
      if (m_attributes == null) {
        m_attributes = new AttributeList();
      }
      
      // An attribute in a namespace gets its prefix from getPrefix, which may bind a generated
      // prefix; the QName is swapped for the name table's instance when the unique id maps to a
      // different object.
      m_attributes.add((namespaceURI == null ? prefix :
          getPrefix(prefix, namespaceURI, false, true)),
        (m_nameTable.get(name.getUniqueId()) == name ? name :
          m_nameTable.get(name.getNamespaceURI(), name.getLocalName())),
        value, depth, (annotation != null ? annotation.copy() : null),
        markup, isComplete);
    }
    
    m_nodeType = 2;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeBinary}.
   */
  public void storeBinary(CharArrayReference contentType, byte[] data, int offset,
    int length, int depth, boolean isComplete) throws TLException {
    closeAtDepth(18, depth);
    
    // Depth 0 or below, or no encoder, sends the bytes through untouched; otherwise they become
    // text or CDATA children at the same depth.
    if (depth <= 0 || m_encoder == null) {
      m_outputSequence.storeBinary(contentType, data, offset, length, depth,
        isComplete);
    } else {
      try {
        // encode reports how many input bytes it took; the loop emits each encoded chunk as
        // incomplete and feeds the rest until all length bytes are taken.
        int encoded = m_encoder.encode(data, offset, length);
        
        while (encoded < length) {
          if (m_storeAsText) {
            m_outputSequence.storeText(m_encoder.getEncodedBytes(), depth, false);
          } else {
            m_outputSequence.storeCData(m_encoder.getEncodedBytes(), depth, false);
          }
          
          encoded += m_encoder.encode(data, offset + encoded, length - encoded);
        }
        
        // Only the final chunk calls end() and emits the remaining output as complete, so one
        // binary node spread over several calls yields one encoded run.
        if (isComplete) {
          m_encoder.end();
          
          if (m_storeAsText) {
            m_outputSequence.storeText(m_encoder.getEncodedBytes(), depth, true);
          } else {
            m_outputSequence.storeCData(m_encoder.getEncodedBytes(), depth, true);
          }
        }
      } catch (IOException e) {
        throw QueryIOException.binaryIOException(e);
      }
    }
    
    // The binary type is still recorded, so a following different node makes storeComplete close
    // it through storeBinary with empty bytes.
    m_nodeType = 18;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeCData}.
   */
  public void storeCData(CharArrayReference data, int depth, boolean isComplete)
    throws TLException {
    closeAtDepth(4, depth);
    m_outputSequence.storeCData(data, depth, isComplete);
    m_nodeType = 4;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeComment}.
   */
  public void storeComment(CharArrayReference data, int depth, boolean isComplete)
    throws TLException {
    closeAtDepth(8, depth);
    m_outputSequence.storeComment(data, depth, isComplete);
    m_nodeType = 8;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeElement}.
   */
  public void storeElement(CharArrayReference prefix, QName name, int depth,
    ElementAnnotation annotation, boolean isNil) throws TLException {
    // Flushes the previous pending element first; the new element is only held here and reaches
    // the delegate on the next non-attribute node or one at depth 0.
    closeAtDepth(1, depth);
    // Prefix, name and annotation are copied because the caller's objects may be reused before the
    // element is flushed.
    m_prefix = (prefix != null ? prefix.copy(false) : null);
    m_name = (m_nameTable.get(name.getUniqueId()) == name ? name :
      m_nameTable.get(name.getNamespaceURI(), name.getLocalName()));
    m_annotation = (annotation != null ? (ElementAnnotation)annotation.copy() : null);
    m_isNil = isNil;
    m_isComplete = true;
  }
  
  /**
   * Implements {@link OutputSequence#storePI}.
   */
  public void storePI(CharArrayReference target, CharArrayReference data,
    int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException {
    closeAtDepth(7, depth);
    m_outputSequence.storePI(target, data, depth, whiteSpace, isComplete);
    m_nodeType = 7;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeText}.
   */
  public void storeText(CharArrayReference data, int depth, boolean isComplete)
    throws TLException {
    closeAtDepth(3, depth);
    m_outputSequence.storeText(data, depth, isComplete);
    m_nodeType = 3;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeWhiteSpace}.
   */
  public void storeWhiteSpace(CharArrayReference data, int depth, boolean isComplete)
    throws TLException {
    closeAtDepth(19, depth);
    m_outputSequence.storeWhiteSpace(data, depth, isComplete);
    m_nodeType = 19;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeXMLDeclaration}.
   */
  public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
    CharArrayReference standalone, CharArrayReference original) throws TLException {
    // Forwards at depth 0 after flushing; m_nodeType is not changed, so a chunked node before it
    // was closed by checkIsComplete.
    closeAtDepth(0, 0);
    m_outputSequence.storeXMLDeclaration(version, encoding, standalone, original);
    m_isComplete = true;
  }
  
  /**
   * Implements {@link OutputSequence#storeDocTypeDeclaration}.
   */
  public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId,
    CharArrayReference declarations, DocTypeMarkup markup, boolean isComplete) throws TLException {
    // Doctype declarations sit at depth 0, so any pending element and nested bindings are flushed
    // and unwound first.
    closeAtDepth(10, 0);
    m_outputSequence.storeDocTypeDeclaration(name, externalId, declarations, markup, isComplete);
    m_nodeType = 10;
    m_isComplete = isComplete;
  }
  
  /**
   * Implements {@link OutputSequence#storeTypedValue}.
   */
  public void storeTypedValue(TypedValue value) throws TLException {
    // Typed values go out at depth 0, after any pending element has been flushed.
    closeAtDepth(16, 0);
    m_outputSequence.storeTypedValue(value);
    m_isComplete = true;
  }
  
  /**
   * Implements {@link OutputSequence#setComplete}.
   */
  public void setComplete() throws TLException {
    // Depth -1 flushes the pending element and unwinds every binding; the finally block still
    // clears buffers and completes the delegate if flushing throws.
    try {
      closeAtDepth(9, -1);
    } finally {
      cleanup();
      m_outputSequence.setComplete();
    }
  }
  
  /**
   * Retrieves the wrapped <code>OutputSequence</code>.
   *
   * @return the wrapped <code>OutputSequence</code>.
   */
  public final OutputSequence getWrapped() {
    return m_outputSequence;
  }
  
  /**
   * Closes the node left open by the last store call by sending an empty complete chunk of the
   * same kind at the recorded depth.
   */
  private void storeComplete() throws TLException {
    assert !m_isComplete :
      "OutputSequenceWrapper::storeComplete(): isComplete is true.";

    switch (m_nodeType) {
      case 2: {
        m_outputSequence.storeAttribute(null, null, CharArrayReference.NULL_REFERENCE,
          0, null, null, true);
        break;
      }
        
      case 18: {
        // Forwards through storeBinary even when the earlier chunks were encoded as text or CDATA,
        // since only m_nodeType is recorded.
        m_outputSequence.storeBinary(null, EMPTY_BYTES, 0, 0, m_depth, true);
        break;
      }
        
      case 4: {
        m_outputSequence.storeCData(CharArrayReference.NULL_REFERENCE, m_depth, true);
        break;
      }
        
      case 8: {
        m_outputSequence.storeComment(CharArrayReference.NULL_REFERENCE, m_depth, true);
        break;
      }
        
      case 10: {
        m_outputSequence.storeDocTypeDeclaration(CharArrayReference.NULL_REFERENCE,
          CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE, null, true);
        break;
      }
        
      // Document, XML declaration and element events never leave a node open, so nothing needs
      // completing.
      case 0:
      case 9:
      case 1: {
        break;
      }
        
      case 13: {
        assert m_incompleteURI != null :
          "OutputSequenceWrapper::storeComplete: incompleteURI is null.";
        
        // Joins the buffered URI chunks with an empty final chunk and binds the result, as if the
        // last chunk had been empty.
        completeNamespace(m_incompletePrefix, CharArrayReference.NULL_REFERENCE);
        break;
      }
        
      case 7: {
        m_outputSequence.storePI(CharArrayReference.NULL_REFERENCE,
          CharArrayReference.NULL_REFERENCE, m_depth, CharArrayReference.SPACE, true);
        break;
      }
        
      case 3: {
        m_outputSequence.storeText(CharArrayReference.NULL_REFERENCE, m_depth, true);
        break;
      }
        
      case 19: {
        m_outputSequence.storeWhiteSpace(CharArrayReference.NULL_REFERENCE, m_depth, true);
        break;
      }
        
      default: {
        System.out.println("OutputSequenceWrapper::storeComplete: unimplemented type "
          + NodeTypes.NAMES[m_nodeType]);
      }
    }
    
    // Set before the caller stores the next node, so the next checkIsComplete does not complete
    // the same node twice.
    m_isComplete = true;
  }
  
  private void checkIsComplete(int nodeType, int depth) throws TLException {
    // Further chunks of the same node type at the same depth continue the open node; for example
    // storeText("ab", 3, false) then storeText("c", 3, true) sends both without a closing chunk.
    if (!m_isComplete && (nodeType != m_nodeType || depth != m_depth)) {
      storeComplete();
    }
  }
  
  /**
   * Builds the final URI from the buffer plus the last chunk, then declares it; an empty prefix is
   * treated as the default namespace (null).
   */
  private void completeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI) {
    int incompleteURILength = (m_incompleteURI == null ? 0 : m_incompleteURI.length());
    
    if (incompleteURILength != 0) {
      // The joined URI is copied before the buffer is cleared, since clearing would otherwise
      // change the value just bound.
      namespaceURI = m_incompleteURI.append(namespaceURI).copy(true);
      m_incompleteURI.clear();
    }

    if (prefix != null && prefix.length() == 0) {
      prefix = null;
    }
    
    // isNamespace true makes getPrefix emit a declaration even when the prefix is already bound to
    // the same URI.
    getPrefix(prefix, namespaceURI, true, false);
  }
  
  private void addNamespace(CharArrayReference prefix, CharArrayReference namespaceURI,
    AttributeMarkup markup, boolean isComplete) {
    if (m_namespaces == null) {
      m_namespaces = new NamespaceList();
    }
    
    if (namespaceURI == null) {
      namespaceURI = CharArrayReference.NULL_REFERENCE;
    }
    
    // Declarations belong one level below the element held at m_depth; a prefix and URI pair
    // already listed at that depth is not added twice.
    if (!m_namespaces.contains(prefix, namespaceURI, m_depth + 1)) {
      m_namespaces.add(prefix, namespaceURI, m_depth + 1, markup, isComplete);
    }
  }
  
  /**
   * Returns the prefix to use for the given URI and, when the binding changes or is new, records
   * it in scope and queues a declaration; unprefixed attributes skip the default-namespace lookup.
   */
  private CharArrayReference getPrefix(CharArrayReference prefix,
    CharArrayReference namespaceURI, boolean isNamespace, boolean isAttribute) {
    CharArrayReference originalPrefix = prefix;
    prefix = (prefix != null ? prefix.copy(true) : null);
    namespaceURI = (namespaceURI != null ? namespaceURI.copy(true) : null);
    
    if (m_inscopeNamespaces == null) {
      m_inscopeNamespaces = new PrefixMapping();
    }

    // An attribute without a prefix is never looked up, since unprefixed attributes are outside
    // the default namespace.
    CharArrayReference currentURI = ((!isAttribute || prefix != null) ?
      m_inscopeNamespaces.get(prefix) : null);
    
    // When the prefix is already bound to another URI, elements and namespace nodes rebind it at
    // the current depth.
    if (currentURI != null) {
      if (namespaceURI == null || !namespaceURI.equals(currentURI)) {
        if (originalPrefix == null || !isAttribute) {
          m_inscopeNamespaces.put(prefix, namespaceURI, m_depth);
          addNamespace(prefix, namespaceURI, null, true);
        } else if (prefix == null) {
          prefix = m_inscopeNamespaces.addGenerated(null,
            namespaceURI, m_depth);
          addNamespace(prefix, namespaceURI, null, true);
        }
      } else if (isNamespace) {
        addNamespace(prefix, namespaceURI, null, true);
      }
    } else if (originalPrefix == null) {
      if (namespaceURI != null) {
        // An attribute in a namespace needs a non-empty prefix: an existing binding for the URI is
        // reused, otherwise a prefix is generated and bound.
        if (isAttribute && prefix == null) {
          prefix = m_inscopeNamespaces.resolveReverse(namespaceURI,
            true);
          
          if (prefix == null || prefix.length() == 0) {
            prefix = m_inscopeNamespaces.addGenerated(null,
              namespaceURI, m_depth);
          }
        } else {
          // An unprefixed element in a namespace binds the default namespace to that URI at this
          // depth.
          m_inscopeNamespaces.put(prefix, namespaceURI, m_depth);
        }
        
        addNamespace(prefix, namespaceURI, null, true);
      } else if (prefix != null) {
        m_inscopeNamespaces.put(prefix, null, m_depth);
        addNamespace(prefix, null, null, true);
      }
    } else if (namespaceURI != null) {
      m_inscopeNamespaces.put(prefix, namespaceURI, m_depth);
      addNamespace(prefix, namespaceURI, null, true);
    }
    
    return prefix;
  }
  
  /**
   * Resolves a prefix seen without a URI, first from output bindings and then from the query
   * runtime's mapping; a prefix found only in the runtime mapping is bound and declared on the
   * pending element.
   */
  private void getURI(CharArrayReference prefix) {
    assert prefix != null :
      "OutputSequenceWrapper::getURI(): prefix is null.";
    
    CharArrayReference namespaceURI = (m_inscopeNamespaces == null ? null :
      m_inscopeNamespaces.get(prefix, m_depth));
    
    if (namespaceURI == null) {
      namespaceURI = m_passiveNamespaces.get(prefix, m_depth);
      addNamespace(prefix, namespaceURI, null, true);
        
      if (m_inscopeNamespaces == null) {
        m_inscopeNamespaces = new PrefixMapping();
      }
      
      m_inscopeNamespaces.put(prefix, namespaceURI, m_depth);
    }
  }
  
  /**
   * Called first by every store method: completes an open chunked node, flushes the pending
   * element when needed, unwinds bindings and records the depth.
   */
  protected void closeAtDepth(int nodeType, int depth) throws TLException {
    // namespace (13) and attribute (2) nodes belong to the pending element
    boolean isAttribute = (nodeType == 13
      || nodeType == 2);
    // Namespace and attribute nodes sit one level below their element, so their depth is lowered
    // by one before comparing with m_depth; an attribute at depth 3 on an element at depth 2
    // compares as 2.
    checkIsComplete(nodeType, (isAttribute && depth > 0 ? depth - 1 : depth));
    
    // Namespace and attribute nodes inside an element must not flush it, since they still have to
    // be added to it.
    if (isAttribute && depth != 0) {
      return;
    }
    
    if (m_name != null) {
      CharArrayReference namespaceURI = m_name.getNamespaceURI();
      
      // The element's own prefix is resolved the same way as an attribute's, so a prefix known
      // only to the runtime mapping is declared.
      if (namespaceURI == null && m_prefix != null) {
        getURI(m_prefix.copy(true));
      }
      
      CharArrayReference prefix = getPrefix(m_prefix, namespaceURI, false, false);

      // The last argument is true when m_isNil is set or the next node is not deeper than the
      // element; with an element at depth 2, a next node at depth 2 gives true and one at depth 3
      // passes m_isNil.
      m_outputSequence.storeElement(prefix, m_name, m_depth, m_annotation,
        (m_isNil || depth <= m_depth));
      
      if (m_prefix != null) {
        m_prefix.release();
        m_prefix = null;
      }
      
      m_name = null;
      m_annotation = null;
      m_isNil = false;
      
      // Declarations and attributes follow the element in that order, so the delegate receives
      // them after the element they belong to.
      if (m_namespaces != null) {
        m_namespaces.storeAll(m_outputSequence);
      }
      
      if (m_attributes != null) {
        m_attributes.storeAll(m_outputSequence);
      }
    }

    // Leaving depth m_depth or above removes bindings made by elements that have now closed; depth
    // -1 from setComplete removes them all.
    if (m_inscopeNamespaces != null && depth <= m_depth) {
      m_inscopeNamespaces.unwind(null, depth);
    }
      
    // Attribute and namespace nodes at depth 0 have no element, so they set the depth like any
    // other node.
    if (!isAttribute || depth == 0) {
      m_depth = depth;
    }
  }
  
  /**
   * Drops the buffered declarations and attributes and releases the held prefix; used by
   * setComplete after the final flush.
   */
  protected void cleanup() {
    if (m_namespaces != null) {
      m_namespaces.clear();
      m_namespaces = null;
    }
    
    if (m_attributes != null) {
      m_attributes.clear();
      m_attributes = null;
    }
    
    if (m_prefix != null) {
      m_prefix.release();
      m_prefix = null;
    }
  }
  
  /**
   * Descriptors the code generator uses to emit calls to wrap and getWrapped; each Class is loaded
   * once through loadClass and then reused by the later initializers.
   */
  public static final CharArrayReference CLASS_NAME =
    CodeGenerator.internalizeClassName(OutputSequenceWrapper.outputSequenceWrapperClass == null ?
      (OutputSequenceWrapper.outputSequenceWrapperClass = loadClass("com.drabenix.xquery.framework.OutputSequenceWrapper")) :
      OutputSequenceWrapper.outputSequenceWrapperClass);
  
  private static final String WRAP_NAME = "wrap";
  
  public static final CharArrayReference WRAP_METHOD = new CharString(WRAP_NAME);
  
  public static final CharArrayReference WRAP_SIG = MethodDescriptor.getSignature(
    (OutputSequenceWrapper.outputSequenceWrapperClass == null ?
      (OutputSequenceWrapper.outputSequenceWrapperClass = loadClass("com.drabenix.xquery.framework.OutputSequenceWrapper")) :
      OutputSequenceWrapper.outputSequenceWrapperClass), WRAP_NAME, new Class[] {
    (OutputSequenceWrapper.queryRuntimeClass == null ?
      (OutputSequenceWrapper.queryRuntimeClass = loadClass("com.drabenix.xquery.QueryRuntime")) :
      OutputSequenceWrapper.queryRuntimeClass),
    (OutputSequenceWrapper.outputSequenceClass == null ?
      (OutputSequenceWrapper.outputSequenceClass = loadClass("com.drabenix.xml.io.OutputSequence")) :
      OutputSequenceWrapper.outputSequenceClass) });
  
  public static final ClassInfo CLASS = new ClassInfo(
    (OutputSequenceWrapper.outputSequenceWrapperClass == null ?
      (OutputSequenceWrapper.outputSequenceWrapperClass = loadClass("com.drabenix.xquery.framework.OutputSequenceWrapper")) :
      OutputSequenceWrapper.outputSequenceWrapperClass));
  
  public static final MethodInfo GET_WRAPPED = new MethodInfo(
    (OutputSequenceWrapper.outputSequenceWrapperClass == null ?
      (OutputSequenceWrapper.outputSequenceWrapperClass = loadClass("com.drabenix.xquery.framework.OutputSequenceWrapper")) :
      OutputSequenceWrapper.outputSequenceWrapperClass),
    "getWrapped", (OutputSequenceWrapper.outputSequenceClass == null ?
      (OutputSequenceWrapper.outputSequenceClass = loadClass("com.drabenix.xml.io.OutputSequence")) :
      OutputSequenceWrapper.outputSequenceClass));
  
  static Class outputSequenceWrapperClass;
  
  static Class queryRuntimeClass;
  
  static Class outputSequenceClass;
  
  /**
   * A missing class is turned into NoClassDefFoundError, so a failure during static setup is
   * reported as an error, not a checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
