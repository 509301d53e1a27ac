package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;

import java.io.IOException;
import java.io.Writer;

/**
 * Element kind test: a node name (null for any name) and a type annotation that defaults to
 * xs:anyType.
 */
public class Element extends KindTest {
 
  public static final Element ELEMENT = new Element();
  

  /**
   * Constructs a new <code>Element</code> which matches all element 
   * nodes.
   */
  public Element() {
    // xs:anyType makes this instance accept elements of any type.
    m_type = BasicTypes.XS_ANY_TYPE;
  }

  
  /**
   * Constructs an instance of this <code>Element</code> class with 
   * the specified properties.
   * 
   * @param name  The element's name.  This may be <code>null</code>.
   * @param typeName  The type annotation name.  This may be <code>null</code>.
   */
  public Element(QName name, QName typeName) {
    m_nodeName = name;
    m_type     = (typeName == null) ? BasicTypes.XS_ANY_TYPE 
        : StaticContext.getInstance().getType(typeName);
    // An unknown type name in the static context falls back to xs:anyType instead of leaving the
    // type null.
    if (m_type == null) {
      m_type = BasicTypes.XS_ANY_TYPE;
    }
  }


  /**
   * Constructs an instance of this <code>Element</code> class with 
   * the specified properties.
   * 
   * @param name  The element's name.  This may be <code>null</code>.
   * @param type  The type annotation.  This may be <code>null</code>.
   */
  public Element(QName name, SchemaComponent type) {
    m_nodeName = name;
    m_type     = (type == null) ? BasicTypes.XS_ANY_TYPE : type;
  }

  
  /**
   * Constructs an instance of this <code>Element</code> class with 
   * the specified properties.
   * 
   * @param name  The element's name.  This may be <code>null</code>.
   * @param type  The type annotation.  This may be <code>null</code>.
   */
  public Element(QName name, ItemType type) {
    m_nodeName = name;
    // Item types without a schema component, such as item(), yield xs:anyType.
    m_type     = (type == null || type.getTypeComponent() == null) 
        ? BasicTypes.XS_ANY_TYPE 
        : type.getTypeComponent();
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
  public long getUniqueId(QueryRuntime runtime) {
    // Kind 1 matches getNodeType(); a null name or type contributes 0.
    return ItemTypeFactory.createUniqueId(1, 
      (m_nodeName != null ? m_nodeName.getUniqueId() : 0),
      (m_type != null ? m_type.getUniqueId() : 0)
    );
  }
  

  public boolean isPromotableTo(ItemType itemType) {
    boolean isPromotable = false;

    SchemaComponent zOtherType = itemType.getTypeComponent();
    // Untyped elements promote to any target that has a schema type; otherwise the element type
    // must derive from the target's type.
    if (zOtherType != null && 
        (AnalysisTools.isUntyped(m_type.getBasicType()) 
         || m_type.isDerivedFrom(zOtherType))) {
      isPromotable = true;
    }
    
    return isPromotable;
  }
  

  /**
   * Returns the <code>SchemaComponent</code> which is being reference by this
   * <code>ItemType</code>.  If this <code>ItemType</code> does not 
   * reference a schema type, then this method will return <code>null</code>.  
   * Otherwise, this method is guaranteed to return <code>non-null</code>.
   * 
   * @return the <code>SchemaComponent</code> which is being referenced by this 
   */
  public SchemaComponent getTypeComponent() {
    return m_type;
  }


  /**
   * Returns the <code>QName</code> (name of the component) for a specific 
   * component.  This may be <code>null</code>.
   * 
   * @return the component name.
   */
  public final QName getComponentName() {
    return m_nodeName;
  }
  
  
  /**
   * Returns the type annotation for this item type.  The type annotation 
   * delimits the valid types of elements that can match this type.
   *
   * @return the type annotation.
   */
  public SchemaComponent getType() {
    return m_type;
  }
  
  
  /**
   * Compares this element item type to another to see if it matches it.
   * 
   * @param otherItem  The other element item type to compare against.
   * @return true if and only if this instance matches the other instance.
   */
  public boolean equals(Element otherItem) {
    boolean isEqual;
    // Identity covers the both-null case; otherwise both names must be non-null and equal.
    if (!(isEqual = m_nodeName == otherItem.m_nodeName)) {
      isEqual = ((m_nodeName != null && otherItem.m_nodeName != null) 
        && (m_nodeName.equals(otherItem.m_nodeName)));
    }
    
    // Only compare type annotations when the element names match.
    isEqual = isEqual && (m_type == otherItem.m_type || 
        (m_type != null && otherItem.m_type != null 
         && m_type.equals(otherItem.m_type)));
    
    return isEqual;
  }


  /**
   * Returns the name of the elements.
   * 
   * @return the element name.
   */
  public QName getNodeName() {
    return m_nodeName;
  }


  public final ItemType fnDataItemType(
    QueryRuntime runtime, CharSequence lexicalValue) throws TLException {

    return ItemTypeFactory.getItemType(m_type).fnDataItemType(runtime,lexicalValue);
  }


  /**
   * Return the type name.
   *
   * @return the type name, or null for no type
   */
  public QName getTypeName() {
    // Throws NullPointerException if m_type is null, which only a subclass assigning the protected
    // field could cause.
    return m_type.getName();
  }



  public int getNodeType() {
    return 1;
  }
  
  
  public boolean matches(ItemType itemType) {
    return isDerivedFrom(itemType);
  }

  
  public boolean isDerivedFrom(ItemType otherItemType) {
    assert otherItemType != null : "Element::isDerivedFrom: otherItemType is null.";
    
    // item() and node() are supertypes of every element, so no further checks are needed.
    boolean isBase = otherItemType == Item.ITEM  || otherItemType == SimpleNode.NODE;
    if (! isBase) {
      if (otherItemType.getNodeType() == 1) {
        Element zOtherType = (Element) otherItemType;

        boolean isEqualNameInfo;
        // A substitution-group test names one concrete element, hence the assertions that it has
        // no wildcard parts.
        if (zOtherType.containsSubstitutions()) {
          assert ! zOtherType.m_nodeName.isAnyLocalName() 
            && ! zOtherType.m_nodeName.isAnyNamespace() :
              "Element::matches(): foreign schema element contains a wildcard.";
          assert zOtherType instanceof SubstitutedElement :
            "Element::matches(): element with substitutions not a SubstitutedElement.";
          SubstitutedElement zSubstElem = (SubstitutedElement) zOtherType;
          isEqualNameInfo = zSubstElem.containsElementName(m_nodeName);
        }
        else {
          // A null name on the other test is a name wildcard; otherwise this element must have a
          // name that the other's pattern accepts.
          isEqualNameInfo = zOtherType.m_nodeName == null 
                                      || (m_nodeName != null && zOtherType.m_nodeName.matches(m_nodeName));
        }

        // The conditional binds looser than &&: when the names differ and both types are set, the
        // result is m_type == null, which is false.
        isBase = isEqualNameInfo && m_type != null && zOtherType.m_type != null 
                                    ? m_type.isDerivedFrom(zOtherType.m_type) || zOtherType.m_type == m_type
                                    : m_type == null;
      }
      else if (! otherItemType.isNode()) {
        // Non-node types such as atomic types decide for themselves whether they cover an element.
        isBase = otherItemType.isBaseOf(this);
      }
      else {
        // Other node kinds are compared only by their type component.
        SchemaComponent otherTypeComp = otherItemType.getTypeComponent();
        isBase = m_type != null && otherTypeComp != null
          ? m_type.isDerivedFrom(otherTypeComp) || m_type == otherTypeComp
          : m_type == null;
      }
    }
    
    return isBase;
  }

  
  public int getBasicType() {
    return m_type.getBasicType();
  }

  
  public void writeLexicalForm(Writer writer) throws IOException {
    writer.write(ELEMENT_LEXICAL.getArray(), ELEMENT_LEXICAL.getOffset(), 
      ELEMENT_LEXICAL.getLength());
    writer.write('(');

    if (m_nodeName != null) {
      writer.write(m_nodeName.getClarkForm().toString());
      // The type is written only after a name or the * wildcard, so element() with neither prints
      // empty parentheses; an anonymous type has no name to write.
      if (m_type != null && m_type.getName() != null) {
        writer.write(',');
        writer.write(' ');
        TypeUtility.writeTypeLexical(m_type.getName(), writer);
      }
    }
    else {
      if (m_type != null) {
        writer.write('*');
        writer.write(',');
        writer.write(' ');
        TypeUtility.writeTypeLexical(m_type.getName(), writer);
      }
    }
    writer.write(')');
  }


  public boolean isUserDefined() {
    boolean isUserDefined = false;
    if (m_type != null) {
      // A complex type other than xs:anyType, or a basic type equal to that of the base type,
      // counts as user-defined.
      isUserDefined = (m_type.getClassId() == SchemaComponent.COMPLEX_TYPE && m_type != BasicTypes.XS_ANY_TYPE)
        || (m_type.getBase() != null && 
            m_type.getBasicType() == m_type.getBase().getBasicType());
    }
    
    
    return isUserDefined;
  }

  public boolean containsSubstitutions() {
    return false;
  }
  
  /**
   * This is the common type finder logic.  The parameter 
   * <code>other</code> is guaranteed to be an 
   * instance of <code>Element</code>.
   * 
   * @param other  The other item type.
   * @return the common type object.
   */
  protected final KindTest determineCommonality(KindTest other) {
    Element zOtherElement = (Element)other;
    
    // This branch runs when this test has a name that does not cover the other's name, or when the
    // other test is a name wildcard.
    if (m_nodeName != null && (
          zOtherElement.m_nodeName == null 
          || ! m_nodeName.matches(zOtherElement.m_nodeName))) {
      
      
      // Neither name covers the other, so the result drops the name and keeps only a common type.
      if (zOtherElement.m_nodeName != null && 
          ! zOtherElement.m_nodeName.matches(m_nodeName)) {
        
        
        SchemaComponent zBestType;
        // Equal types, or this type deriving from the other, make the other's type the common one.
        if (zOtherElement.m_type == m_type || m_type.isDerivedFrom(zOtherElement.m_type)) {

          zBestType = zOtherElement.m_type;
        }
        else if (zOtherElement.m_type.isDerivedFrom(m_type)) {

          zBestType = m_type;
        }
        else {

          zBestType = AnalysisTools.lowestCommonAncestor(m_type, zOtherElement.m_type);
        }
        return new Element(null, zBestType);
      }
      else {

        
        // The other's name covers this one, so its name is kept and only the type is widened.
        if (zOtherElement.m_type == m_type || m_type.isDerivedFrom(zOtherElement.m_type)) {
          return zOtherElement;
        }
        else if (zOtherElement.m_type.isDerivedFrom(m_type)) {
          return new Element(zOtherElement.m_nodeName, m_type);
        }

        return new Element(zOtherElement.m_nodeName, 
            AnalysisTools.lowestCommonAncestor(m_type, zOtherElement.m_type));
      }
    }
    else {

      // This name covers the other's, or both are null; keep this name and widen the type if
      // needed.
      if (zOtherElement.m_type == m_type 
          || zOtherElement.m_type.isDerivedFrom(m_type)) {
        return this;
      }
      else if (m_type.isDerivedFrom(zOtherElement.m_type)) {
        return new Element(m_nodeName, zOtherElement.m_type);
      }
      return new Element(
          m_nodeName, 
          AnalysisTools.lowestCommonAncestor(m_type, zOtherElement.m_type));
    }
  }

  
  /**
   * Compares this object to another to determine if they are equal.
   * 
   * @param elementItemType  The other object to test.
   * @return <code>true</code> if the other object is equivalent to <code>this</code>
   */
  public boolean equals(Object elementItemType) {
    // Uses name and type equality; hashCode is not overridden, so hash-based collections may not
    // honour it.
    return (elementItemType instanceof Element 
        && equals((Element) elementItemType));
  }


  /**
   * Returns a debug string for this instance.
   * 
   * @returns a debug string for this instance.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(ELEMENT_LEXICAL.getArray(), ELEMENT_LEXICAL.getOffset(), 
      ELEMENT_LEXICAL.getLength()).append('(');
    if (m_nodeName != null) {
      buffer.append(m_nodeName.toString());
      if (m_type != null && m_type.getName() != null) {
        // Unlike writeLexicalForm, a nameless element prints no type here.
        buffer.append(',').append(' ').append(m_type.getName().toString());
      }
    }
    buffer.append(')');
    
    return buffer.toString();
  }
    

  private QName m_nodeName;
  protected SchemaComponent m_type;
  
  private static final CharArrayReference ELEMENT_LEXICAL = new CharString("element");
}
