package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * An item type describes the type of single item, such as <code>element()</code> 
 * or <code>xs:integer</code>.  
 * 
 */
public abstract class ItemType implements ResolvableItemType {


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
  public abstract long getUniqueId(QueryRuntime runtime);


  /**
   * Returns the <code>SchemaComponent</code> which is being reference by this
   * <code>ItemType</code>.  If this <code>ItemType</code> does not 
   * reference a schema type, then this method will return <code>null</code>.  
   * Otherwise, this method is guaranteed to return <code>non-null</code>.
   * 
   * @return the <code>SchemaComponent</code> which is being referenced by this 
   */
  public SchemaComponent getTypeComponent() {
    return null;
  }


  /**
   * Returns the <code>QName</code> (name of the component) for a specific 
   * component.  This may be <code>null</code>.
   * 
   * @return the component name.
   */
  public abstract QName getComponentName();

  
  /**
   * Returns true only if the <code>otherItemType</code> matches this 
   * <code>ItemType</code>.  This method is very similar in nature to the
   * {@link #isDerivedFrom(ItemType)} method but the important difference is
   * that in most cases the <code>otherItemType</code> should be a base type
   * (or have a larger scope) than this <code>ItemType</code>.
   * 
   * @param otherItemType  The other <code>ItemType</code> to test against 
   *   this <code>ItemType</code>.
   * @return <code>true</code> if the <code>otherItemType</code> matches this 
   *   <code>ItemType</code>.
   */
  public abstract boolean matches(ItemType otherItemType);



  /**
   * Tests to see if <code>this</code> matches any of <code>itemTypes</code>.
   * 
   * @param itemTypes The item types to test against.
   * @return true if <code>this</code> matches at least one of <code>itemTypes</code>.
   */
  protected final boolean matches(ItemType[] itemTypes) {
    boolean matches = false;
    // Stops at the first match; an empty array yields false.
    for (int i = 0; ! matches && i < itemTypes.length; ++ i) {
      matches = matches(itemTypes[i]);
    }
    return matches;
  }

  
  /**
   * Tests to see if <code>this</code> is a sub-type of <code>itemType</code>.
   *  
   * @param itemType  The super-type to test against.  This is never null.
   * @return <code>true</code> if <code>this</code> is a sub-type of 
   *     <code>itemType</code>.
   */
  public abstract boolean isDerivedFrom(ItemType itemType);

  
  /**
   * Tests to see if <code>itemType</code> is a sub-type of <code>this</code>.
   *  
   * @param itemType  The sub-type to test.  This is never null.
   * @return <code>true</code> if <code>itemType</code> is a sub-type of 
   *     <code>this</code>.
   */
  protected abstract boolean isBaseOf(ItemType itemType);


  /**
   * Method handle for isNode, used when generating code.
   */
  public static final MethodInfo IS_NODE 
    = new MethodInfo(ItemType.class, "isNode", boolean.class);

  public abstract boolean isNode();


  public abstract int getNodeType();

  public boolean isType() {
    return false;
  }
  
  /**
   * Returns the lowest common ancestor of <code>this</code> and 
   * <code>other</code>.
   */
  public abstract ItemType lowestCommonAncestor(ItemType other);
  
  /**
   * Tests to see if <code>this</code> is promotable to <code>itemType</code>.
   * 
   * @param itemType  The <code>ItemType</code> to test promotion to.
   * @return <code>true</code> if this is promotable to <code>itemType</code>; 
   *   <code>false</code> otherwise.
   */
  public abstract boolean isPromotableTo(ItemType itemType);
  
  
  /**
   * Returns the basic Schema type of this item type.  If there is an underlying
   * implementation, it is guaranteed to have this value returned by 
   * {@link com.drabenix.validation.SchemaComponent#getBasicType()}.
   *
   * @return the basic Schema type of this item type.
   */
  public abstract int getBasicType();



  /**
   * Return the type's name.
   *
   * @return the type's name.
   */
  public abstract QName getTypeName();
  
  
  /**
   * Returns the item type produced by fn:data() for this item type.  The 
   * default implementation returns this item type.
   * 
   * @param runtime           The runtime type system.
   * @param lexicalValue      The lexical value.
   * @return the item type returned from the underlying fn:data().
   */
  public ItemType fnDataItemType(QueryRuntime runtime, CharSequence lexicalValue) throws TLException {
    return this;
  }
  
  
  /**
   * Resolves any in-scope schema references for this <code>ItemType</code>.
   * 
   * @return <code>this</code>.
   * @throws TLException  If any errors occur.
   */
  public ItemType resolve() throws TLException {
    return this;
  }


  /**
   * Returns <code>true</code> if this is a user-defined type.
   * 
   * @return <code>true</code> if this is a user-defined type.
   */
  public boolean isUserDefined() {
    return false;
  }


  /**
   * Class handle for ItemType, used when generating code.
   */
  public static final ClassInfo CLASS = new ClassInfo(ItemType.class);


  public boolean equals(ItemType itemType) {
    // Equality here means each type matches the other, so two distinct instances that match both
    // ways compare equal.
    return matches(itemType) && itemType.matches(this);
  }
}
