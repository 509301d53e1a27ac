/*
 * Extends a binary restriction with the master input sequence of a join and three condition-set
 * numbers (global, master and slave), all fixed at construction. The class and constructor are
 * also described by static ClassInfo and ConstructorInfo values from the codegen package, whose
 * Class objects are loaded on first use and cached in static fields.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.io.InputSequence;

/**
**	A binary restriction that joins a master input sequence with a
**	slave one, carrying the condition sets of both.
*/
public class JoinRestriction
extends BinaryRestriction
{
	public JoinRestriction(String lexical,
	                       boolean isGeneral,
	                       int dataType,
	                       int operator,
	                       int axisLeft,
	                       int axisRight,
	                       InputSequence masterSequence,
	                       int globalConditionSet,
	                       int masterConditionSet,
	                       int slaveConditionSet)
	{
		// The four ints after the flag reach the superclass in this order: data type, operator,
		// left axis, right axis.
		super(lexical,
		      isGeneral,
		      dataType,
		      operator,
		      axisLeft,
		      axisRight);
		 // The master sequence is kept by reference and returned as-is by getMasterSequence.
		 m_masterSequence = masterSequence;
		 m_globalConditionSet = globalConditionSet;
		 m_masterConditionSet = masterConditionSet;
		 m_slaveConditionSet = slaveConditionSet;

		return;
	}

	public final InputSequence getMasterSequence()
	{
		return (m_masterSequence);
	}

	public final int getGlobalConditionSet()
	{
		return (m_globalConditionSet);
	}

	public final int getMasterConditionSet()
	{
		return (m_masterConditionSet);
	}

	public final int getSlaveConditionSet()
	{
		return (m_slaveConditionSet);
	}

	private final InputSequence m_masterSequence;
	private final int m_globalConditionSet;
	private final int m_masterConditionSet;
	private final int m_slaveConditionSet;

	/**
	 * These caches start null, and the ternaries below fill each one through loadClass the first
	 * time it is needed and then reuse it.
	 */
	static Class joinRestrictionClass;
	static Class stringClass;
	static Class inputSequenceClass;

	/**
	 * Declared after the cache fields, so static initialization sees them still null and loads the
	 * class here.
	 */
	public static final ClassInfo CLASS = new ClassInfo((joinRestrictionClass != null) ? joinRestrictionClass : (joinRestrictionClass = loadClass("com.drabenix.xquery.io.pushdown.JoinRestriction")));

	/**
	 * The parameter array lists the constructor's types in its exact order: String, boolean, four
	 * ints, InputSequence, then three ints. Any change to the constructor's signature must be made
	 * here too.
	 */
	public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo((joinRestrictionClass != null) ? joinRestrictionClass : (joinRestrictionClass = loadClass("com.drabenix.xquery.io.pushdown.JoinRestriction")),
	                                                                      new Class[] {
	                                                                      (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
	                                                                      boolean.class,
	                                                                      int.class,
	                                                                      int.class,
	                                                                      int.class,
	                                                                      int.class,
	                                                                      (inputSequenceClass != null) ? inputSequenceClass : (inputSequenceClass = loadClass("com.drabenix.xquery.io.InputSequence")),
	                                                                      int.class,
	                                                                      int.class,
	                                                                      int.class});

	/**
	**	Load a class by name, turning a missing class into an error.
	*/
	static Class loadClass(String name)
	{
		// Turning the checked ClassNotFoundException into an Error lets the static field
		// initializers above call this without handling a checked exception.
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
