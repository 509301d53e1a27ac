package com.drabenix.xquery.compile.types;

/**
 * The <code>ImmutableSequenceType</code> is addition to the regular 
 * <code>SequenceType</code> implementation which is immutable.  Every 
 * mutating method throws an <code>UnsupportedOperationException</code>.
 */
public final class ImmutableSequenceType extends SequenceType {
  
  // Pre-define some common types so they don't need to be re-created on every 
  // use.
  
  /**
   * The prototype for <code>xs:boolean</code>.
   */
  public static final SequenceType ONE_BOOLEAN = 
    new ImmutableSequenceType(BaseAtomicType.XS_BOOLEAN, EXACTLY_ONE);


  /**
   * The prototype for <code>xs:double?</code>.
   */
  public static final SequenceType OPTIONAL_DOUBLE = 
    new ImmutableSequenceType(BaseAtomicType.XS_DOUBLE, ZERO_OR_ONE);


  /**
   * The prototype for <code>xs:integer</code>.
   */
  public static final SequenceType ONE_INTEGER = 
    new ImmutableSequenceType(BaseAtomicType.XS_INTEGER, EXACTLY_ONE);


  /**
   * The prototype for <code>xs:string</code>.
   */
  public static final SequenceType ONE_STRING = 
    new ImmutableSequenceType(BaseAtomicType.XS_STRING, EXACTLY_ONE);  
  
  
  /**
   * The prototype for <code>xs:QName?</code>.
   */
  public static final SequenceType OPTIONAL_QNAME = 
    new ImmutableSequenceType(BaseAtomicType.XS_QNAME, ZERO_OR_ONE);

  /**
   * The prototype for <code>xs:boolean?</code>.
   */
  public static final SequenceType OPTIONAL_BOOLEAN = 
    new ImmutableSequenceType(BaseAtomicType.XS_BOOLEAN, ZERO_OR_ONE);

  
  /**
   * The prototype for <code>item()*</code>.
   */
  public static final SequenceType ITEM_STAR = 
    new ImmutableSequenceType(Item.ITEM, ZERO_OR_MORE);


  /**
   * The prototype for <code>xs:string*</code>.
   */
  public static final SequenceType STRING_STAR = 
    new ImmutableSequenceType(BaseAtomicType.XS_STRING, ZERO_OR_MORE);

  
  /**
   * Constructs a type with the supplied <code>ItemType</code> and 
   * occurrence indicator.
   *  
   * @param unresolved          The item type.
   * @param occurrenceIndicator The occurrence indicator.
   */
  public ImmutableSequenceType(ResolvableItemType unresolved, int occurrenceIndicator) {
    // Construction is the only way to set the item type and occurrence indicator; every mutator
    // below throws.
    super(unresolved, occurrenceIndicator);
  }

  
  /**
   * Shared constants such as ONE_STRING must not change; callers copy before merging.
   */
  public final void merge(SequenceType sequenceType) {
    throw new UnsupportedOperationException(
      "merge() should not be called on an immutable type -- copy first.");
  }

  
  /**
   * The message names merge() even though this is add().
   */
  public void add(ItemType itemType) {
    throw new UnsupportedOperationException(
      "merge() should not be called on an immutable type -- copy first.");
  }

  
  public void setOccurrenceIndicator(int occurrenceIndicator) {
    throw new UnsupportedOperationException(
      "setOccurrenceIndicator() should not be called on an immutable type -- copy first.");
  }

  
  /**
   * Widening to allow zero items also needs a mutable copy.
   */
  public void makeZeroAllowed() {
    throw new UnsupportedOperationException(
      "makeZeroAllowed() should not be called on an immutable type -- copy first.");
  }
  
  
  public void allowMultiple() {
    throw new UnsupportedOperationException(
      "allowMultiple() should not be called on an immutable type -- copy first.");
  }
}
