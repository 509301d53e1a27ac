/*
 * Tracks how many references a variable has, starting from zero or a given base count. It also
 * supplies defaults: tell and connectRestriction do nothing, and getForCurrentScope returns the
 * same object. toString joins the subclass-supplied name and bound sequence, skipping whichever is
 * null.
 */
package com.drabenix.xquery.compile;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.plan.ExecutionPlan;

public abstract class AbstractVariable
	implements Variable
{

	protected AbstractVariable()
	{
		this(0);
	}

	protected AbstractVariable(int baseReferenceCount)
	{
		m_referenceCount = baseReferenceCount;
	}


	public final void reference()
	{
		++m_referenceCount;
	}




	/**
	 * Only assertion-enabled runs check that a reference is outstanding before the count is
	 * decremented.
	 */
	public final void dereference()
	{
		assert m_referenceCount > 0 : "AbstractVariable::dereference(): no outstanding references.";
		--m_referenceCount;
	}




	public final int getReferenceCount()
	{
		return m_referenceCount;
	}




	public void tell(int requestMessage)
	{
	}




	public Variable getForCurrentScope()
	{
		return this;
	}




	public void connectRestriction(ExecutionPlan plan)
	{
	}




	/**
	 * True while at least one reference is outstanding, counting any base count given to the
	 * constructor.
	 */
	protected final boolean isReferenced()
	{
		return m_referenceCount > 0;
	}

	public String toString()
	{
		UnsyncStringBuffer result = new UnsyncStringBuffer();

		// Print the name, if it has one.
		QName name = getName();
		if (name != null)
		{
			result.append(name.toString());
			result.append(": ");
		}

		// Print the bound sequence, if there is one.
		Sequence sequence = getBoundSequence();
		if (sequence != null)
		{
			result.append(sequence.toString());
			result.append(", ");
		}

		// A name yields "name: " and a sequence adds "seq, ", so the text keeps its trailing
		// separator; with neither, the result is empty.
		return result.toString();
	}

    /**
     * The number of outstanding references to this variable.
     */
    private int m_referenceCount;

}
