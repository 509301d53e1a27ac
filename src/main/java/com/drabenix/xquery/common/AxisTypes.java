/*
 * Numbers the twelve XPath axes from 0 to 11 and keeps their spelled names in a parallel array. It
 * also classifies axes by direction and by whether they include the context node.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharString;

/**
 * Types to describe the axes of an expression evaluation.
 * 
 */
public final class AxisTypes {

	public static final  int ANCESTOR           = 0;
	public static final  int ANCESTOR_OR_SELF   = ANCESTOR+1;
	public static final  int ATTRIBUTE          = ANCESTOR+2;
	public static final  int CHILD              = ANCESTOR+3;
	public static final  int DESCENDANT         = ANCESTOR+4;
	public static final  int DESCENDANT_OR_SELF = ANCESTOR+5;
	public static final  int PARENT             = ANCESTOR+6;
	public static final  int SELF               = ANCESTOR+7;
    public static final  int FOLLOWING          = ANCESTOR+8;
    public static final  int FOLLOWING_SIBLING  = ANCESTOR+9;
    public static final  int PRECEDING          = ANCESTOR+10;
    public static final  int PRECEDING_SIBLING  = ANCESTOR+11;

    /**
     * Each axis constant is an index into this array, so the order here must match the constants:
     * NAMES[CHILD] is "child" and NAMES[PRECEDING_SIBLING] is "preceding-sibling".
     */
    public static final CharString[] NAMES = new CharString[] {
		new CharString("ancestor"),
		new CharString("ancestor-or-self"),
		new CharString("attribute"),
		new CharString("child"),
		new CharString("descendant"),
		new CharString("descendant-or-self"),
		new CharString("parent"),
		new CharString("self"),
		new CharString("following"),
		new CharString("following-sibling"),
		new CharString("preceding"),
		new CharString("preceding-sibling")
	};

	/**
	 * Only ANCESTOR, ANCESTOR_OR_SELF and PARENT count as reverse. Every other int returns false,
	 * including PRECEDING, PRECEDING_SIBLING and values outside 0 to 11.
	 */
	public static final boolean isReverseAxis(int axis) {
		return axis == ANCESTOR ||
               axis == ANCESTOR_OR_SELF ||
               axis == PARENT;
    }

	/**
	 * Plain negation of isReverseAxis, so any value it rejects, even an out-of-range one, counts
	 * as forward.
	 */
	public static final boolean isForwardAxis(int axis) {
		return !isReverseAxis(axis);
    }

	/**
	 * True for the three axes whose results include the starting node: SELF and the two -or-self
	 * axes.
	 */
	public static final boolean isSelfAxis(int axis) {
		return axis == SELF ||
               axis == ANCESTOR_OR_SELF ||
               axis == DESCENDANT_OR_SELF;
    }
	
}
