package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

/**
 * The AxisToken class is used to identify axis constituents in
 * XQuery language statements.
 *
 */
public class AxisToken extends Token {

    /**
     * the axis type
     */
	private int axisType;
    
	/**
	 * This is the main constructor used to create the basic axis
	 * tokens for the system.  Each instance is assigned an ID, a
	 * type name, an axis type, and the value used to identify the
	 * axis.
	 * @param type the ID of the type.
	 * @param typeName the name of the type.
	 * @param axisType the type of axis this token represents.
	 * @param value the literal string that is parsed to determine the
	 * axis type.
	 */
	public AxisToken(int type, String typeName, int axisType, String value) {
	  // Wraps the literal in a normalized comparison sequence so that matching the axis text goes
	  // through that class's comparison rules.
	  this (type, typeName, axisType, new NormalizedCompareCharArraySequence(value.toCharArray()) );
	}
    
    /**
     * This is the main constructor used to create the basic axis
     * tokens for the system.  Each instance is assigned an ID, a
     * type name, an axis type, and the value used to identify the
     * axis.
     * @param type the ID of the type.
     * @param typeName the name of the type.
     * @param axisType the type of axis this token represents.
     * @param value the literal string that is parsed to determine the
     * axis type.
     */
    public AxisToken(int type, String typeName, int axisType, NormalizedCompareCharArraySequence value) {
      // Position -1 marks a token that has not been placed in a query. The category array holds
      // three zeroed entries.
      super(type, typeName, value, -1, new int[3] );

      // The axis type is kept apart from the token ID, so tokens with different IDs can name the
      // same axis kind.
      this.axisType = axisType;

    }
	
  /**
   * This is the main constructor used to create the basic axis
   * tokens for the system.  Each instance is assigned an ID, a
   * type name, an axis type, and the value used to identify the
   * axis.
   * @param type the ID of the type.
   * @param typeName the name of the type.
   * @param axisType the type of axis this token represents.
   * @param value the literal string that is parsed to determine the
   * axis type.
   * @param position the position of the occurrence of this
   * token in the query statement 
   */
	public AxisToken(int type, String typeName, int axisType, String value, int
      position) {
	  this (type, typeName, axisType, new NormalizedCompareCharArraySequence(value.toCharArray()), position );
	}
    
    /**
     * This is the main constructor used to create the basic axis
     * tokens for the system.  Each instance is assigned an ID, a
     * type name, an axis type, and the value used to identify the
     * axis.
     * @param type the ID of the type.
     * @param typeName the name of the type.
     * @param axisType the type of axis this token represents.
     * @param value the literal string that is parsed to determine the
     * axis type.
     * @param position the position of the occurrence of this
     * token in the query statement 
     */
    public AxisToken(int type, String typeName, int axisType, NormalizedCompareCharArraySequence value, int position) {
      // Same as the prototype form, but records where in the statement the token was found.
      super(type, typeName, value, position, new int[3] );

      this.axisType = axisType;
    }    
	
	/**
	 * The getAxisType() method returns the type of axis this token
	 * represents.
	 * @return an integer representing the type of axis this token
	 * represents.
	 */
    public final int getAxisType() { return axisType; } 

}
