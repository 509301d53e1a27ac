/*
 * Models a function call in a physical query plan whose result sits in a local variable slot and
 * whose JVM bytecode this class emits to create, start, load and reset that result. When the call
 * returns a sequence, the result is an input object that can be navigated. indirect and direct
 * then hand out LocalReference objects and record them in m_references. initialize and
 * resetProvider walk m_references, so references must be requested before initialize emits its
 * code. Origins come from the argument providers, are worked out lazily and are cached in
 * m_sources.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractCall extends
	AbstractProvider implements Refinable {
    protected Class m_implementor; //the Java class implementing the call
    protected String m_implementation;
    protected Provider[] m_arguments; //arguments for the codes use
    protected SequenceType m_returnType;
    protected short m_resultIndex; //index of the result variable
    /**
     * Holds the references handed out by indirect and direct; initialize casts each one to
     * LocalReference and resetProvider casts each one to AbstractReference.
     */
    protected ArrayList m_references;
    protected PhysicalStep m_terminus;
    /**
     * Cached origins of the arguments, null until addOrigins first runs.
     */
    private ArrayList m_sources;

    protected static final String FUNCTION = "function";

    public AbstractCall(CharArrayReference name) {
	super(name);
    }

    public void resetProvider(
	    CompilerCache cache,
	    ByteCodeOutputStream stream) {
	// Code is emitted only for sequence results that need a reset; singletons and non-resettable
	// sequences produce no bytecode here.
	if(isResetRequired() && isSequenceReturn()) {
	    //if it is a sequence then invoke reset() on it
	    CodeGenerator.aLoad(stream, m_resultIndex);
	    stream.write(
		AbstractPhysicalStep.useMethod(
		    AbstractPhysicalStep.INPUT_RESET,
		    cache)
	    );
	    if(m_references != null) {
		//also reset any internal references
		Iterator iterator = m_references.iterator();
		while(iterator.hasNext()) {
		    ((AbstractReference)iterator.next()).resetChildren(cache, stream);
		}
	    }
	}
    }
    

    public final boolean isRefinable() {
	return isSequenceReturn() && m_returnType.isNode();
    }
    public final boolean isSingleton() {
	return !isSequenceReturn();
    }

    public void push(
	    CompilerCache cache, 
	    ByteCodeOutputStream stream) {
	assert stream != null : 
	    "AbstractCall::push(): byteCodeOutputStream is null.";
	//load the result; for sequences also push the status
	CodeGenerator.aLoad(stream, m_resultIndex);
	if(!isSingleton()) {
	    pushStatus(cache, stream);
	}
    }
    
    public final int getType() {
	return m_returnType.getItemType().getBasicType();
    }

    public char getDisposition() {
	return isSingleton() ? 'x' : 's';
    }

    /**
     * The argument origins are gathered once into m_sources; later calls only copy that cache, and
     * passing null just fills it.
     */
    public void addOrigins(ArrayList origins) {
	if(m_sources == null) {
	    //determine origins of any children
	    m_sources = new ArrayList();
	    if(m_arguments != null) {
		for(int i = 0; i < m_arguments.length; i++ ) {
		    Provider provider = m_arguments[i];
		    provider.addOrigins(m_sources);
		}
	    }
	}
	if(origins != null) {
	    origins.addAll(m_sources);
	}
    }
    /**
     * With one argument whose single origin is a source S, this returns S; two origins give
     * MULTI_SOURCED. With no arguments and no earlier addOrigins call, m_sources stays null and
     * the call is its own origin.
     */
    public Source getOrigin() {
	//if it has children then use their origins, 
	//if just one then it has that one origin,
	//otherwise it is MULTI_SOURCED
	if(m_arguments.length > 0 && m_sources == null) {
	    //if it has not already done so, determine origins
	    addOrigins(null);
	}
	if(m_sources != null) {
	    return m_sources.size() == 1 ?
		    (Source)m_sources.get(0) : MULTI_SOURCED;
	}
	return this;
    }
    public Provider indirect(
    	    int inputMode,
    	    int baseType, 
    	    boolean isExactlyOne) {
	// An atomic sequence under NAVIGATE_CONTENT, any singleton, and both navigate modes fall
	// through to a plain Indirect. For example, a node sequence under any other mode gets a
	// recorded self-axis reference.
	if(inputMode != InputMode.NAVIGATE_CONTEXT 
		&& inputMode != InputMode.NAVIGATE_ALL
		&& !isSingleton()
		&& (m_returnType.isNode()
	    	 || inputMode != InputMode.NAVIGATE_CONTENT)) {
	    //reference the sequence result on the self axis
	    Provider indirect = getSelfAxisIndirect(inputMode, baseType);
	    if(m_references == null) {
		m_references = new ArrayList();
	    }
	    m_references.add(indirect);
	    return indirect;
	}
	return new Indirect(this, isExactlyOne);
    }
    public final MetaReferenceSet getIncluded() {
	return Refinable.INCLUDE_ALL;
    }

    public ChildReference direct(
        CharArrayReference qname, 
        int axis, 
        int inputMode, 
        MetaReferenceSet meta,
        int baseType) {
	
	// Only node sequences can be navigated, so this is a precondition for every caller.
	assert isSequenceReturn() && m_returnType.isNode() : 
	    "AbstractCall::direct(): function does not return nodes!";
	
	ChildReference ref = directImpl(
		qname, 
	    axis, 
	    inputMode, 
	    meta, 
	    baseType);
	if(m_references == null) {
	    m_references = new ArrayList();
	}
	m_references.add(ref);
	return ref;
    }

    public void reference(
	    ByteCodeOutputStream stream, 
	    CompilerCache cache) {
	assert isSequenceReturn() && m_returnType.isNode() : 
	    "AbstractCall::reference(): function does not return nodes!";
	CodeGenerator.aLoad(stream, m_resultIndex);
    }

    /**
     * This is stricter than isSingleton: an atomic zero-or-one result is a singleton but not a
     * single binding.
     */
    public boolean isSingleBinding() {
        return m_returnType.getOccurrenceIndicator() == SequenceType.EXACTLY_ONE;
    }

    /**
     * Stack order matters: result, a dup of it, the CHILD axis, the input mode and the reset flag
     * are pushed before INPUT_CREATE, and later steps run before the closing INPUT_START.
     */
    protected void initialize(
   	    CompilerCache cache, 
   	    ByteCodeOutputStream stream,
   	    int inputMode) {

   	int axis = AxisTypes.CHILD;
   	ConstantPool constantPool = cache.getConstantPool();
   	//load the result instance
   	CodeGenerator.aLoad(stream, m_resultIndex);
   	stream.write(89); //dup
   	CodeGenerator.pushInteger(axis, stream, constantPool);
   	CodeGenerator.pushInteger(inputMode, stream, constantPool);
   	//setup the isReset flag
   	stream.write(m_isResetRequired ? 0x4 : 0x3);
   	stream.write(
   		AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_CREATE, cache));

   	//may need to include meta nodes or others which this call uses
   	includeMetaNodes(cache, stream, null);

   	// References recorded after this point receive no initialization code.
   	if(m_returnType.isNode() && m_references != null) {
   	    //need to load any local references
   	    Iterator iterator = m_references.iterator();
   	    while(iterator.hasNext()) {
        	((LocalReference)iterator.next()).initialize(cache, stream);
	    }
	}
	if(isNodeIterationRequired()) {
	    useIterable(cache, stream);
	}

	//start the input
	stream.write(
		AbstractPhysicalStep.useMethod(AbstractPhysicalStep.INPUT_START, cache));
    }
    /**
     * Any node type or item() counts as a sequence even with EXACTLY_ONE; for example, an atomic
     * type with ZERO_OR_ONE does not.
     */
    protected boolean isSequenceReturn() {
	int occur = m_returnType.getOccurrenceIndicator();
	return occur == SequenceType.ZERO_OR_MORE
		|| occur == SequenceType.ONE_OR_MORE
		|| m_returnType.isNode()
		|| m_returnType.getItemType() == Item.ITEM;
    }
    
    /**
     * Wraps the whole result on the self axis with every meta reference included; the final flag
     * is true here and false in directImpl.
     */
    protected Provider getSelfAxisIndirect(
	    int inputMode,
	    int baseType) {
	return new LocalReference(
		getLexicalForm(),
		AxisTypes.SELF,
		Refinable.INCLUDE_ALL, 
		this, 
		baseType,
		inputMode,
		true);
    }
    public boolean isChildReference() {return false;}

    protected ChildReference directImpl(
	        CharArrayReference name, 
	        int axis, 
	        int inputMode, 
	        MetaReferenceSet meta, 
	        int baseType) {
	    return new LocalReference(name, axis, meta, this, baseType, inputMode, false);
    }

    protected void pushStatus(
	    CompilerCache cache,
	    ByteCodeOutputStream stream) {
	//push the status
	stream.write(0x4);
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need no catch clause.
     */
    static Class classForName(String className) {
        try {
    	return Class.forName(className);
    } catch(ClassNotFoundException nc) {
    	throw new NoClassDefFoundError(
    		nc.getMessage());
    }
    }
}
