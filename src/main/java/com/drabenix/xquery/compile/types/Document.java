package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

public class Document extends KindTest {

  /**
   * Shared instance for a bare document-node() test with no element constraint; its commonality
   * with any other document type is itself.
   */
  public static final Document DOCUMENT_NODE = new Document();
  
  /**
   * Constructs an instance of this <code>Document</code> class.
   */
  public Document() {
    // A null element means the test accepts any document node, whatever its root element.
    m_element = null;
  }

  
  public Document(ResolvableItemType unresolved) {
    assert unresolved != null : "Document(): unresolved is null.";

    // Held unresolved until resolve() runs, so getElement() and the casts to Element are only
    // valid after resolution.
    m_element = unresolved;
  }


  public ItemType resolve() throws TLException {
    // Replaces the unresolved reference with its resolved form; a null element stays null, and
    // this instance is returned rather than a copy.
    m_element = m_element != null ? m_element.resolve() : null;
    return this;
  }


  public Element getElement() {
    // Throws ClassCastException if called before resolve() replaced the reference with an Element.
    return (Element) m_element;
  }

  
  /**
   * Returns the basic Schema type of this item type.
   *
   * @return the basic Schema type of this item type.
   */
  public int getBasicType() {
    return 4;
  }
  
  
  public final ItemType fnDataItemType(
    QueryRuntime runtime, CharSequence lexicalValue) {
    
    // fn:data() on a document node is typed as untyped atomic whatever element it contains.
    return BaseAtomicType.XDT_UNTYPED_ATOMIC;
  }


  public int getNodeType() {
    // Matches the DOM node type code for a document node; getUniqueId uses the same 9 as its kind
    // component.
    return 9;
  }
  

  
  /**
   * Returns true only if <code>otherItemType</code> is a base of this 
   * <code>ItemType</code>.
   * 
   * @param otherItemType  The other <code>ItemType</code> to test against 
   *   this <code>ItemType</code>.  This is never <code>null</code>.
   * @return <code>true</code> if the <code>otherItemType</code> matches this 
   *   <code>ItemType</code>.
   */
  public boolean matches(ItemType otherItemType) {
    assert otherItemType != null : "ItemType::matches: itemType is null.";
    
    // Matching is delegated to the other type so that item(), node() and document types each apply
    // their own base rule.
    return otherItemType.isBaseOf(this);
  }

  
  /**
   * Tests to see if <code>derivedItemType</code> is a sub-type of 
   * <code>this</code>.
   *  
   * @param derivedItemType  The sub-type to test.  This is never null.
   * @return <code>true</code> if <code>derivedItemType</code> is a sub-type of 
   *     <code>this</code>.
   */
  protected boolean isBaseOf(ItemType derivedItemType) {
    assert derivedItemType != null : "ItemType::isDerivedFrom: itemType is null.";
    
    boolean isBase = false;
    if (derivedItemType instanceof Document) {
      Document zDocument = (Document) derivedItemType;
      // An unconstrained document is a base of every document type; a constrained
      // one needs the other's element to derive from its own.
      isBase = (m_element == null) 
        ? true 
        : zDocument.m_element != null 
          && zDocument.getElement().isDerivedFrom(getElement());
    }
    return isBase;
  }
  

  public void writeLexicalForm(Writer writer) throws IOException {
    writer.write(DOCUMENT_LEXICAL.getArray(), DOCUMENT_LEXICAL.getOffset(), 
      DOCUMENT_LEXICAL.getLength());
    writer.write('(');
    // An unconstrained test writes as document-node() with empty parentheses.
    if (m_element != null) {
      m_element.writeLexicalForm(writer);
    }
    writer.write(')');
  }


  /**
   * Returns a unique id based upon this item type instance.  This id for any 
   * two non-overlapping type instances will not be equal.  However, for 
   * type instances that overlap ({@link #matches(ItemType[])} returns 
   * <code>true</code>) those items types will return the same unique id.
   * This allows fast look-up and enables the system to take advantage of 
   * statically known type information for some case.
   * 
   * @param runtime  The {@link QueryRuntime} which is requesting the id.
   * @return the type instance id.
   */
  public final long getUniqueId(QueryRuntime runtime) {
    // The id is built from kind 9 plus the element's name and type ids, so two document types with
    // equal element name and type share an id.
    if (m_element != null) {
      assert m_element instanceof Element : "Document::getUniqueId(): m_element is not properly resolved.";
      Element zElement = (Element) m_element;
      QName zName = zElement.getNodeName();
      SchemaComponent zType = zElement.getTypeComponent();
      return ItemTypeFactory.createUniqueId(
        9, 
        (zName != null ? zName.getUniqueId() : 0),
        (zType != null ? zType.getUniqueId() : 0));
    }
    
    return ItemTypeFactory.createUniqueId(9, 0, 0);
  }


  /**
   * This is the common type finder logic.  The parameter 
   * <code>other</code> is guaranteed to be an 
   * instance of <code>Document</code>.
   * 
   * @param other  The other item type.
   * @return the common type object.
   */
  protected final KindTest determineCommonality(KindTest other) {
    Document zOtherDocType = (Document)other;
    // If either side is unconstrained, only the bare document-node() covers both.
    if (m_element == null || zOtherDocType.m_element == null) {
      return Document.DOCUMENT_NODE; 
    }
  
    Element zMostSpecific = (Element) ((Element)m_element).determineCommonality(
      (Element) zOtherDocType.m_element
    );

    
    // Identity comparison lets an existing instance be reused instead of allocating a wrapper that
    // is equivalent to it.
    if (zMostSpecific == m_element) {
      return this;
    }
    else if (zMostSpecific == zOtherDocType.m_element) {
      return zOtherDocType;
    }
    else {
        
      return new Document(zMostSpecific);
    }
  }

  
  /**
   * Returns a debug string for this instance.
   * 
   * @returns a debug string for this instance.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("document(");
    if (m_element != null) {
      buffer.append(m_element.toString());
    }
    buffer.append(')');
    
    return buffer.toString();
  }
    

  private ResolvableItemType m_element;

  private static final CharArrayReference DOCUMENT_LEXICAL = new CharString("document-node");
}
