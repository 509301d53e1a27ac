package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * Wraps another provider and emits bytecode that checks its output against a sequence type;
 * everything except the occurrence and type checks is delegated to the wrapped provider.
 */
public class Treat extends AbstractProvider implements Cached, Refinable {

	/** The provider we relay. */
	protected Provider m_provider;
	
	/** The sequence type to check against. */
	protected SequenceType m_sequenceType;
	
	/** The local of the type in bytecode. */
	protected short m_typeIndex;

	/** The local of the occurrence count in bytecode. */
	protected short m_occurrenceIndex;
	
	/** Whether to perform FN_DATA. */
	protected final boolean m_isFNDataApplied;
	
	/** The local name of treat used for tagging XML. */
	private static final CharArrayReference LOCAL_NAME = new CharString("treat");
	
	/** The class info. */
	private static final ClassInfo TREAT =
		new ClassInfo(Treat.treatClass == null ? treatClass = loadClass("com.drabenix.xquery.plan.physical.Treat") : Treat.treatClass);
		
	/** The match() method name. */
	protected static final String MATCH_NAME = "match";
	
	/** The match() descriptor for sequences. */
	protected static final CharArrayReference MATCH_SEQUENCE_ITEM;

	/** The match() descriptor for atomic items. */
	protected static final CharArrayReference MATCH_ATOMIC_ITEM;

	/** Initialize the bytecode member variables. */
	static {
		
		// Easy ones for match().
		MethodDescriptor descriptor = new MethodDescriptor();
		CharArrayReference type =
			CodeGenerator.internalizeClassName(Treat.itemTypeClass == null ? itemTypeClass = loadClass("com.drabenix.xquery.compile.types.ItemType") : Treat.itemTypeClass);

		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]);
		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		descriptor.add(type);
		descriptor.add('Z');
		// The descriptor is reused for the second method; returns() is expected to produce the
		// finished descriptor and start a new one, or the atomic descriptor would carry the
		// sequence arguments.
		MATCH_SEQUENCE_ITEM = descriptor.returns('V');

		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
		descriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
		descriptor.add(type);
		MATCH_ATOMIC_ITEM = descriptor.returns('V');
		
	}

	/**
	 * Constructor.
	 * @param lexical	the lexical form of the item to relay
	 * @param provider	the provider to relay
	 * @param type		the sequence type to match against
	 * @param isFNDataApplied	whether to use atomized rules
	 */
	public Treat(
	CharArrayReference	lexical,
	Provider			provider,
	SequenceType		type,
	boolean				isFNDataApplied) {
		
		super(lexical);
		
		assert provider != null : "Treat(): provider is null.";
		assert type != null : "Treat(): sequenceType is null.";
		
		m_provider = provider;
		m_sequenceType = type;
		m_isFNDataApplied = isFNDataApplied;
		
	}

	/** @see Provider#require(int) */
	public void require(int behavior) { this.m_provider.require(behavior); }
	
	/** @see Physical#render(QNameTable, OutputSequence, int) */
	public void render(QNameTable nameTable, OutputSequence output, int depth)
	throws TLException {
		
		assert nameTable != null : "Bind::render(): nameTable is null.";
		assert output != null : "Bind::render(): outputSequence is null.";
		output.storeElement(Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
	}
	
	/** @see AbstractBindingSequence#takeControl(ByteCodeOutputStream) */
	public final void takeControl(ByteCodeOutputStream bout) {
		this.m_provider.takeControl(bout);
	}
	
	/** @see Item#getStackUsage() */
	public final short getStackUsage() {
		
		// m_sequenceType (with explicit int occurrence), the return value.
		return 2;
		
	}
	
	/** @see Item#getStackNetUsage() */
	public final short getStackNetUsage() { return 0; }
	
	/** @see Item#preamble(CompilerCache, ByteCodeOutputStream) */
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bout) {  
		
		assert cache != null : "Treat::preamble(): compilerCache is null.";
		assert bout != null : "Treat::preamble(): byteCodeOutputStream is null.";
		// The type local is assigned in render(), which registers this object as an initializer,
		// so preamble() must not run before render() has run once.
		assert m_typeIndex > 0 : "Treat::preamble(): m_typeIndex not initialized.";
		
		// Load the type refs.
		ConstantPool pool = cache.getConstantPool();
		
		assert pool != null : "Treat::preamble(): constantPool is null.";
		
		short factoryRef = pool.addClass(ItemTypeFactory.CLASS);
		short getRef = pool.addMethodRef(factoryRef, ItemTypeFactory.GET_FROM_UNIQUE_ID);
		
		// Find the unique id.
		long uniqueId = m_sequenceType.getItemType().getUniqueId(StaticContext.getInstance());
		
		// Look up the item type from its unique id and store it.
		CodeGenerator.aLoad(bout, (short) 1);
		// The 64-bit unique id travels as two int halves, high word first, because the factory
		// lookup takes them as two int arguments; a long constant would not go through
		// pushInteger.
		CodeGenerator.pushInteger((int) (uniqueId >> 32), bout, pool);
		CodeGenerator.pushInteger((int) (uniqueId & 0xffffffff), bout, pool);
		bout.invokeStatic(getRef);
		CodeGenerator.aStore(bout, m_typeIndex);
		
		// Clear the occurrence index.
		if (m_occurrenceIndex > 0) {
			
			bout.write(3);
			CodeGenerator.iStore(bout, m_occurrenceIndex);
			
		}

		return bout;
			
	}
	
	/** @see Provider#render(CompilerCache, ByteCodeOutputStream) */
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bout) {
		
		assert cache != null : "Treat::render(): compilerCache is null.";
		assert bout != null : "Treat::render(): byteCodeOutputStream is null.";
		
		// Allocate a local for the item type.
		m_typeIndex = cache.useFreeLocalIndex();
		cache.addInitializer(this);
		
		// Check the occurrence constraints.
		boolean singleton = m_provider.isSingleton();
		boolean noneOK = m_sequenceType.isOptional();
		
		// A sequence input is checked item by item as items are pulled, and an empty result is
		// told apart by a zero count; a singleton input is checked once.
		if (!singleton) {
			
			// Try to grab the first item.
			bout.write(89);
			// The JVM opcodes used here are dup (89), ifeq (-103), pop (87), swap (95), iload and
			// ifne (-99), pop2 (88), iconst_1 (4) and if_icmple (-92); leap() leaves a branch
			// offset that land() fills in later.
			bout.write(-103);
			int noProvider = bout.leap();
			
			bout.write(87);
			
			// Check that the next item is valid.
			verifyTypeSequence(cache, bout);
			
			// Only types that need one item or allow one at most count items; an optional type
			// accepts zero items, so it needs no count to reject that case.
			if (! noneOK || ! m_sequenceType.mayBeMultiple()) {
				
				// Allocate a local for the item count and bump it.
				m_occurrenceIndex = cache.useFreeLocalIndex();
				// Each item that passes the type check adds one to the count before control joins
				// the path where no item is left.
				bout.increment(m_occurrenceIndex, 1);
				bout.write(4);
				
				// Non-null oid, skip over the true null condition.
				bout.land(noProvider);
				
			}
			
			if (! noneOK) {
				
				// Check that there is at least one item.
				bout.write(95);
				CodeGenerator.iLoad(bout, m_occurrenceIndex);
				// A count of zero at the end of the sequence means the required item never
				// arrived, so the too-few error is raised.
				bout.write(-99);
				int isValid = bout.leap();
				bout.write(88);
				errorTooFew(cache, bout);
				bout.land(isValid);
				
			}
			
			// What to do with the null oid (valid empty
			// sequence or skip over the error case).
			if (! noneOK || ! m_sequenceType.mayBeMultiple()) {
				
				// For types allowing one item at most, a count above 1 raises the too-many error.
				// For example, a count of 2 fails the check that the count is at most 1.
				if (! m_sequenceType.mayBeMultiple()) {
					
					// At most one item is allowed.
					CodeGenerator.iLoad(bout, m_occurrenceIndex);
					bout.write(4);
					bout.write(-92);
					int hasOK = bout.leap();
					bout.write(88);
					errorTooMany(cache, bout);
					bout.land(hasOK);
						
				}
			
				// Swap the final null oid back.
				if (! noneOK) bout.write(95);
				
			} else {
				
				// For optional types the empty case is not an error, so both paths only need to
				// join here.
				bout.write(4);
				bout.land(noProvider);
				
			}

		} else {
			
			// A singleton value may still be empty; in that case a non-optional type is rejected
			// before the type check runs.
			if (! noneOK) {
		
				bout.write(89);
				bout.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_IS_EMPTY, cache));
				
				bout.write(-103);
				int hasProvider = bout.leap();
			
				bout.write(87);
				
				// Issue an error that too few items are being treated.
				errorTooFew(cache, bout);
					
				bout.land(hasProvider);
			
			}
			
			// Check that the item is valid.
			verifyTypeSingle(cache, bout);
		
		}
			
		return bout;
		
	}		
	
	/*----------------------------------------------------------------------*
	 * Refinable implementation.											*
	 *----------------------------------------------------------------------*/

	/** @see Refinable#getParent() */
	public final Refinable getParent() {
		
		return (Refinable) m_provider;
		
	}
	
	/** @see Refinable#direct(CharArrayReference, int, int, MetaReferenceSet, int) */
	public ChildReference direct(
	CharArrayReference	qName,
	int					axis,
	int					inputMode,
	MetaReferenceSet	included,
	int					outputOrdinal) {

		// The wrapped provider builds the child reference, but its parent is set to this object so
		// that later refinement keeps the type check in the plan.
		ChildReference reference =
			((Refinable) m_provider).direct(qName, axis, inputMode, included, outputOrdinal);
		
		// Change parent so that Treat stays in the plan.
		reference.setParent(this);
		return reference;
		
	}
	
	/** @see Refinable#reference(ByteCodeOutputStream, CompilerCache) */
	public void reference(ByteCodeOutputStream bout, CompilerCache cache) {
		
		((Refinable) m_provider).reference(bout, cache);
		
	}
	
	/** @see Refinable#isSingleBinding() */
	public boolean isSingleBinding() {
		
		return ((Refinable) m_provider).isSingleBinding();
		
	}
	
	/** @see Refinable#getIncluded() */
	public MetaReferenceSet getIncluded() {
		
		return ((Refinable) m_provider).getIncluded();
		
	}
	
	/** @see Refinable#isChildReference() */
	public boolean isChildReference() {
		
		return false;
		
	}
	
	
	/*----------------------------------------------------------------------*
	 * Provider implementation.												*
	 *----------------------------------------------------------------------*/
		
	/** @see Provider#getBase() */
	public final Provider getBase() { return m_provider.getBase(); }
	
	/** @see Provider#indirect(int, int, boolean) */
	public final Provider indirect(
	int		inputMode, 
	int		ordinal, 
	boolean	isExactlyOne) {
		
		return m_provider.indirect(inputMode, ordinal, isExactlyOne);
		
	}
		
	/** @see Provider#isSingleton() */
	public final boolean isSingleton() { return m_provider.isSingleton(); }
	
	/** @see Provider#push(CompilerCache, ByteCodeOutputStream) */
	public final void push(CompilerCache cache, ByteCodeOutputStream bout) {

		m_provider.push(cache, bout);
		
	}
		
	/** @see Provider#reset(CompilerCache, ByteCodeOutputStream) */
	public final void resetProvider(CompilerCache cache, ByteCodeOutputStream bout) {

		// Restarting the wrapped sequence also sets the item count back to zero, so the occurrence
		// checks hold for each new pass.
		m_provider.reset(cache, bout);

		// Reset the instance check code.
		if (m_occurrenceIndex > 0) {
			
			bout.write(3);
			CodeGenerator.iStore(bout, m_occurrenceIndex);
			
		}

	}
	
	/** @see Provider#restart(CompilerCache, ByteCodeOutputStream) */
	public void restart(CompilerCache cache, ByteCodeOutputStream bout) {

		m_provider.restart(cache, bout);
		
	}
	
	/** @see Provider#isRefinable() */
	public boolean isRefinable() {
		
		return m_provider.isRefinable();
		
	}

	/** @see Provider#getType() */
	public int getType() { return m_provider.getType(); }

	/*----------------------------------------------------------------------*
	 * Cached implementation.												*
	 *----------------------------------------------------------------------*/
	
	/** @see Cached#isRemoved() */
	public final boolean isRemoved() {
		
		return ((Cached) m_provider).isRemoved();
		
	}
	
	/** @see Cached#checkExisting(boolean, MetaReferenceSet, int) */
	public final Cached checkExisting(
	boolean				isExactlyOne, 
	MetaReferenceSet	included,
	int					inputMode) {
		
		return ((Cached) m_provider).checkExisting(isExactlyOne, included, inputMode);
		
	}

	/** @see Cached#getOriginator() */
	public CacheProvider getOriginator() {
		
		// The Cached methods here assume the wrapped provider implements Cached; the cast fails
		// otherwise.
		assert isCached() : "Treat::getOriginator(): not cached!";
		
		return ((Cached) m_provider).getOriginator();
		
	}

	/** @see Cached#getCached(boolean, Provider) */
	public Provider getCached(boolean undoCache, Provider delegate) {

		assert isCached() : "Treat::getCached(): not cached!";

		return ((Cached) m_provider).getCached(undoCache, delegate);

	}
	
	/** @see Cached#getIndex(boolean) */
	public int getIndex(boolean fullyResolve) {

		assert isCached() : "Treat::getIndex(): not cached!";

		return ((Cached) m_provider).getIndex(fullyResolve);
		
	}
	
	/** @see Cached#resetChildren(ByteCodeOutputStream, CompilerCache) */
	public void resetChildren(ByteCodeOutputStream bout, CompilerCache cache) {
		
		assert isCached() : "Treat::resetChildren(): not cached!";
		
		((Cached) m_provider).resetChildren(bout, cache);
		
	}
	
	/** @see Cached#isTransient() */
	public boolean isTransient() {
		
		assert isCached() : "Treat::isTransient(): not cached!";
		
		return ((Cached) m_provider).isTransient();
		
	}

	/** @see Cached#virtualSequence(CacheReference, ByteCodeOutputStream, CompilerCache) */
	public void virtualSequence(
	CacheReference		reference,
	ByteCodeOutputStream	bout,
	CompilerCache		cache) {
		
		assert isCached() : "Treat::virtualSequence(): not cached!";

		((Cached) m_provider).virtualSequence(reference, bout, cache);
		
	}
	
	/** @see Cached#layerOver(Proposition) */
	public boolean layerOver(Proposition restriction) {
		
		assert isCached() : "Treat::layerOver(): not cached!";
		
		return ((Cached) m_provider).layerOver(restriction);
		
	}

	/** @see Cached#unreference(CacheReference) */
	public void unreference(CacheReference reference) {
		
		assert isCached() : "Treat::unreference(): not cached!";

		((Cached) m_provider).unreference(reference);
		
	}

	/** @see Cached#isLet() */
	public boolean isLet() {

		assert isCached() : "Treat::isLet(): not cached!";
		
		return ((Cached) m_provider).isLet();
		
	}
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Match an input sequence against an item type.
	 * @param isFNDataApplied	whether to use atomized rules
	 * @param inputSequence		the input.
	 * @param expression		the lexical form
	 * @param itemType			the item type.
	 * @see Instanceof
	 */
	public static final void match(InputSequence inputSequence, String expression, ItemType itemType, boolean isFNDataApplied)
	throws TLException {
		
		assert itemType != null : "InstanceOf::match(): itemType is null.";
		assert inputSequence != null : "Instanceof::match(): inputSequence is null.";

		// The check uses the item type of the input's current item, and throws a treat error when
		// it does not match.
		ItemType test = inputSequence.getItemType();
		
		// Do some FN_DATA() magic, if necessary.
		if (isFNDataApplied) {
			
			test = test.fnDataItemType(DynamicContext.getInstance(), expression);
			
		}

		if (! test.matches(itemType))
			throw DynamicException.treatError(itemType.toString(), expression, test.toString());
		
	}

	/**
	 * Match a map oid against an item type.
	 * @param typedValue		the map oid.
	 * @param expression 		the lexical form
	 * @param itemType			the item type.
	 * @see Instanceof
	 */
	public static final void match(TypedValue typedValue, String expression, ItemType itemType)
	throws TLException {
		
		assert itemType != null : "Treat::match(): itemType is null.";
		assert typedValue != null : "Treat::match(): typedValue is null.";
		// An empty typed value always passes here; emptiness is checked separately by the
		// generated code for non-optional types.
		if (!typedValue.isEmpty()) {

			ItemType test = ItemTypeFactory.getFromUniqueId(DynamicContext.getInstance(), typedValue.getTypeId());
			// A node type other than the generic item type never matches an atomic value, even if
			// the type ids would compare as matching.
			if ((! itemType.isNode() || itemType == Item.ITEM) && test.matches(itemType)) return;
			throw DynamicException.treatError(itemType.toString(), expression, test.toString());
			
		}
		
	}	
	/*----------------------------------------------------------------------*
	 * Error generation.													*
	 *----------------------------------------------------------------------*/
			
	protected void errorTooFew(CompilerCache cache, ByteCodeOutputStream bout) { 
		
		AbstractPhysicalStep.exception("xq-dynamic-00006", cache, bout, getLexicalForm()); 
		
	};
	
	protected void errorTooMany(CompilerCache cache, ByteCodeOutputStream bout) { 
		
		AbstractPhysicalStep.exception("xq-dynamic-00007", cache, bout, getLexicalForm()); 
		
	};
	
	protected void verifyTypeSingle(CompilerCache cache, ByteCodeOutputStream bout) {
		
		ConstantPool constantPool = cache.getConstantPool();
		short matchRef = constantPool.addMethodRef(constantPool.addClass(TREAT), MATCH_NAME, MATCH_ATOMIC_ITEM);
		
		// Verify the item type. 
		bout.write(89);
		CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), bout);
		CodeGenerator.aLoad(bout, m_typeIndex);
		bout.invokeStatic(matchRef);
		
	}
	
	protected void verifyTypeSequence(CompilerCache cache, ByteCodeOutputStream bout) {
		
		ConstantPool constantPool = cache.getConstantPool();
		short matchRef = constantPool.addMethodRef(constantPool.addClass(TREAT), MATCH_NAME, MATCH_SEQUENCE_ITEM);
		
		// Verify the item type. 
		bout.write(89);
		CodeGenerator.pushConstant(constantPool.addString(getLexicalForm()), bout);
		CodeGenerator.aLoad(bout, m_typeIndex);
		// The boolean is pushed as int 1 or 0, which matches the trailing Z in the
		// MATCH_SEQUENCE_ITEM descriptor.
		bout.write(m_isFNDataApplied ? 4 : 3);
		bout.invokeStatic(matchRef);
		
	}

	/*----------------------------------------------------------------------*
	 * Java runtime.														*
	 *----------------------------------------------------------------------*/

	/** The cached Treat class. */
	static Class treatClass;

	/** The cached ItemType class. */
	static Class itemTypeClass;
	
	/**
	 * Loads a class by name.
	 * @param className	the class to load.
	 * @return the class Class
	 */
	static Class loadClass(String className) {
		
		try {
			
			return Class.forName(className);
			
		} catch (ClassNotFoundException c) {
			
			// A missing class here is a broken installation, so the error is rethrown unchecked
			// for use from static initializers.
			throw new NoClassDefFoundError(c.getMessage());
			
		}
		
	}
	
}
