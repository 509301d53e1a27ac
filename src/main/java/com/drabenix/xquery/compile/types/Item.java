package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

/**
 * Root of the item type hierarchy; the single ITEM instance stands for item().
 */
public class Item extends KindTest {

  public static final Item ITEM = new Item();
  

  /**
   * The private constructor keeps ITEM the only instance, which is why matches() uses identity.
   */
  private Item() {
  }


  
  public final ItemType fnDataItemType(QueryRuntime runtime, CharSequence lexicalValue) {

    return BaseAtomicType.XDT_UNTYPED_ATOMIC;
  }

  
  public int getNodeType() {
    return 15;
  }


  /**
   * Returns true only if the <code>otherItemType</code> matches this 
   * <code>ItemType</code>.
   * 
   * @param otherItemType  The other <code>ItemType</code> to test against 
   *   this <code>ItemType</code>.
   * @return <code>true</code> if the <code>otherItemType</code> matches this 
   *   <code>ItemType</code>.
   */
  public boolean matches(ItemType otherItemType) {
    // Only item() itself matches; a narrower type is not a match for this one.
    return this == otherItemType;
  }

  
  /**
   * Tests to see if <code>this</code> is a sub-type of the passed item type.
   *  
   * @param otherItemType  The super-type to test against.
   * @return <code>true</code> if <code>this</code> is a sub-type of 
   *     <code>otherItemType</code>.
   */
  public boolean isDerivedFrom(ItemType otherItemType) {
    return otherItemType == this;
  }
  

  protected boolean isBaseOf(ItemType derivedItemType) {
    // item() is a base of every item type.
    return true;
  }
  
  
  public int getBasicType() {
    return 1;
  }

  
  public void writeLexicalForm(Writer writer) throws IOException {
    writer.write(LEXICAL.getArray(), LEXICAL.getOffset(), LEXICAL.getLength());
  }


  /**
   * This is the common type finder logic.  Since <code>item()</code> covers 
   * every item, the common type is always <code>this</code>.
   * 
   * @param other  The other item type.
   * @return the common type object.
   */
  protected final KindTest determineCommonality(KindTest other) {
    // item() already covers any other kind, so it is the common type.
    return this;
  }


  public String toString() {
    return "item()";
  }
  

  private static final CharArrayReference LEXICAL = new CharString("item()");
}
