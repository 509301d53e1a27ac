/*
 * Processing-instruction kind test with an optional target: a null target covers any processing
 * instruction, a set target only those with an equal target.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Writer;

public class ProcessingInstruction extends KindTest {

	private final CharArrayReference m_target;

	public ProcessingInstruction(CharArrayReference reference) {
		m_target = reference;
	}

	public final ItemType resolve() throws TLException {
		if ((m_target != null) && (!XSDNCName.validate(m_target))) {

		}
		return this;
	}


	public final void writeLexicalForm(Writer writer) throws IOException {
		writer.write("processing-instruction(");
		writer.write(")");
	}

	public final int getNodeType() {
		return 7;
	}

	public final ItemType fnDataItemType(QueryRuntime queryRuntime, CharSequence value) throws TLException {
		return BaseAtomicType.getBaseAtomicType(48);
	}

	/**
	 * Calling this is always an error for this test: it asserts, then throws.
	 */
	public final int getBasicType() {
		assert false : "SimpleNode::getBasicType: " +
			"No basic type available.";
		throw new RuntimeException("Simple node " + toString() + " has not basic type.");
	}

	/**
	 * Covers itemType only when it has node type 7 and either this test has no target or both
	 * targets are set and equal. The shared SimpleNode.PROCESSING_INSTRUCTION is kept from the
	 * cast, so a targeted test never covers it.
	 */
	protected final boolean isBaseOf(ItemType itemType) {
	
		boolean result = false;
		if (itemType.getNodeType() == 7) {

			result = (m_target == null);
			if (!result && (itemType != SimpleNode.PROCESSING_INSTRUCTION)) {
				CharArrayReference target = ((ProcessingInstruction) itemType).m_target;
				result = (target != null) && (target.equals(m_target));
			}
		}
		return result;
	}

	/**
	 * Reverse direction: this matches itemType when itemType covers this test.
	 */
	public final boolean matches(ItemType itemType) {
		return itemType.isBaseOf(this);
	}

	public final QName getComponentName() {
		return new QName(null, m_target);
	}

	/**
	 * Example: targets a and a give this test; a and b, or an untargeted or generic test on either
	 * side, widen to the shared SimpleNode.PROCESSING_INSTRUCTION.
	 */
	protected KindTest determineCommonality(KindTest otherType) {
		KindTest result;
		if (otherType == SimpleNode.PROCESSING_INSTRUCTION) {
			result = otherType;
		}
		else if (m_target == null) {
			result = SimpleNode.PROCESSING_INSTRUCTION;
		}
		else {
			ProcessingInstruction other = (ProcessingInstruction) otherType;
			if ((other.m_target == null) || (!m_target.equals(other.m_target))) {
				result = SimpleNode.PROCESSING_INSTRUCTION;
			}
			else {
				result = this;
			}
		}
		return result;
	}
	
    static Class processingInstructionClass;
    static Class classForName(String name) {
       try {
 		  return Class.forName(name);
 	  } catch (ClassNotFoundException e) {
 		  throw new NoClassDefFoundError(e.getMessage());
 	  }
   }
}
