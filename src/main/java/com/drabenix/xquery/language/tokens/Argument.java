package com.drabenix.xquery.language.tokens;

public class Argument {

  private int type;
  private boolean multipleAllowed;
  private boolean isRequired;

  /**
   * Argument Constructor 
   * @param type the argument's type
   * @param multipleAllowed whether or not multiple arguments of the
   * given type are allowed.
   * @param isRequired whether or not this argument is required.
   */
  public Argument(int type, boolean multipleAllowed, boolean isRequired) {
     // Plain value holder; the fields are never changed after construction.
     this.type = type;
     this.multipleAllowed = multipleAllowed;
     this.isRequired = isRequired;
  }

  /**
   * returns the argument's type.
   * @return the argument's type.
   */
  public final int getType() { return type; }
  /**
   * whether or not multiple arguments of this type are allowed.
   * @return whether or not multiple arguments of this type are allowed.
   */
  public final boolean areMultipleAllowed() { return multipleAllowed; }
  /**
   * returns whether or not this argument is required. 
   * @return  whether or not this argument is required.
   */
  public final boolean isRequired() { return isRequired; }
  /**
   * Verifies whether the passed in argument type matches the type
   * associated with this argument. A type of 0 matches any type.
   * @param type the argument's type.
   * @return the result of the type match.
   */

  public final boolean verifyType(int type) { 
     // A stored type of 0 acts as a wildcard, so an argument declared with type 0 accepts any type
     // passed in.
     return (this.type == type  || this.type == 0 );
  }

}
