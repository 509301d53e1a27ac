package com.drabenix.xquery.language.tokens;

import com.drabenix.util.NormalizedCompareCharArraySequence;
import com.drabenix.xquery.language.Token;

/**
 * The FunctionToken class represents an XQuery function to the system.
 *
 */
public class FunctionToken extends Token {

	/**
	 * A shared zero-length list for functions that take no arguments; use it instead of null.
	 */
	public static final Argument[] EMPTY_ARG_LIST = new Argument[0];
	
	private int functionType;
	private int returnType;
	private Argument[] arguments;
	private int requiredCount;
	
    /**
     * Creates a FunctionToken instance using the passed in parameters.
     * @param type Passed in by the parser.
     * @param typeName Passed in by the parser.
     * @param functionType A system defined value indicating which function
     * is represented by this token.
     * @param value The literal string representation of the function name.
     * @param returnType The value indicating what type this function
     * returns.
     * @param arguments An array of Argument instances.
     */
    public FunctionToken(int type,
                         String typeName,
                         int functionType,
                         String value,
                         int returnType,
                         Argument[] arguments, int position) {
      this (type, 
            typeName,
            functionType,
            new NormalizedCompareCharArraySequence(value.toCharArray()),
            returnType,
            arguments, position);
    }
        
    /**
     * Creates a FunctionToken instance using the passed in parameters.
     * @param type Passed in by the parser.
     * @param typeName Passed in by the parser.
     * @param functionType A system defined value indicating which function
     * is represented by this token.
     * @param value The literal string representation of the function name.
     * @param returnType The value indicating what type this function
     * returns.
     * @param arguments An array of Argument instances.
     */
    public FunctionToken(int type,
                         String typeName,
                         int functionType,
                         NormalizedCompareCharArraySequence value,
                         int returnType,
                         Argument[] arguments, int position) {
      super(type, typeName, value, position, null);
      this.functionType = functionType;
      this.returnType = returnType;
      this.arguments = arguments;
      // The arguments array must not be null. Pass EMPTY_ARG_LIST for a function without
      // arguments.
      for (int i = 0; i < arguments.length; i++) {
        // The required count is computed once here. Changing the shared array afterward does not
        // update it.
        if (arguments[i].isRequired())  requiredCount++;
      }
    }
    
    /**
     * Returns the function type associated with this token.
     * @return the system defined identifier of the function
     * forming this token.
     */
    public final int getFunctionType() { return functionType; }
    /**
     * Returns the return type of this function token.
     * @return the system defined return type of this function token.
     */
    public final int getReturnType() { return returnType; }
    /**
     * An array of Argument instances.  
     * @return an array representing all the arguments.
     */
    public final Argument[] getArguments() { return arguments; }
	/**
	 * The number of Required arguments.
	 * @return the number of required arguments.
	 */
    public final int getRequiredCount() { return requiredCount; }
	
}
