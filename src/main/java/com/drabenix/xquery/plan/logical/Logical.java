/*
 * Holds the namespace prefix and URI used when logical plan steps render themselves as elements,
 * and the integer codes that logical steps return from getStepType. The class cannot be
 * instantiated.
 */
package com.drabenix.xquery.plan.logical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public final class Logical {

  public static final CharArrayReference NAMESPACE_PREFIX = new CharString ("logical");

  public static final CharArrayReference NAMESPACE_URI = new CharString ("http://www.xquery-vendor.example/xquery/execution-plan");
  
  /**
   * Each logical step class returns one of these codes from getStepType, so the values must stay
   * distinct for step kinds to be told apart.
   */
  public static final int BIND = 0;
  
  public static final int LOAD = 1;
  
  public static final int PROJECT = 2;

  public static final int TEMP = 3;
    
  public static final int RESTRICT = 4;
    
  public static final int COMPOSE = 5;

  public static final int ITERATE = 6;
    
  public static final int DISTINCT = 7;
    
  public static final int ORDER = 9;
  
  public static final int VALIDATE = 10;
  
  public static final int BEGIN_REDIRECT = 11;
  
  public static final int END_REDIRECT = 12;
  
  public static final int SELECTION = 13;
  
  public static final int ASSIGNMENT = 14;

  public static final int ORDER_KEY = 15;
  
  public static final int PROPOSITIONS = 16;
  
  public static final int INDIRECT_RESTRICT = 17;
  
  public static final int UPDATE = 18;

  public static final int UPDATE_TARGET = 19;

  public static final int UPDATE_CONTENT = 20;
  
  /**
   * The private constructor leaves only the static members usable.
   */
  private Logical () {}
  
}
