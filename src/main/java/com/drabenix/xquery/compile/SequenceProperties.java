package com.drabenix.xquery.compile;

/**
 * This interface is used to access various properties of sequences and their
 * relative expressions types.
 * 
 */
public interface SequenceProperties {
    public static final int IS_RESTRICTED = 0;
    public static final int IS_PATHED = 1;
    public static final int IS_PATH_RESTRICTED = 2;
    public static final int IS_ROOTED = 3;
    public static final int IS_ITERATED = 4;
    public static final int IS_QUERIABLE_BASED = 5;
    
    // VariableReference property, used by SequenceExpression
    public static final int IS_VARIABLE = 6;
    public static final int IS_LOGICAL_OPERATOR = 7;
    
    public static final int AVOID_INLINING = 8;
    
    public static final int FULL_TEXT_OPERAND = 9;
    
    // notifies sequences that the result will be ignored
    public static final int IGNORE_RESULT = 10;
    
    // indicates if the given expression is being used in a complex update
    public static final int IN_COMPLEX_UPDATE = 11;
    
    // indicates if the given expression is being used in a transform update
    // clause.
    public static final int IS_TRANSFORM_UPDATE = 12;
}
