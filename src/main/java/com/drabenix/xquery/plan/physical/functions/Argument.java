/*
 * Compiles one function argument of an XQuery physical plan into JVM bytecode: the generated code
 * takes the items of a provider step, checks their number against the declared occurrence
 * indicator and their type against the item type, and passes them on either as one typed value or
 * through a proxy sequence. optimize may replace this step with a subclass specialised for its
 * occurrence indicator, or mark it so render only discards the provider's extra operand. render
 * allocates local slots (proxy, status, reset counter, item type) and registers the step through
 * addInitializer. preamble then emits the set-up of those slots, and cleanUp ends the proxy input.
 * The static checkArgumentType is the runtime check that generated code calls through
 * CHECK_ARGUMENT_TYPE.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.NodeIdentity;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.MultiValueSequence;
import com.drabenix.xquery.io.filter.FilteredInputSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.Treat;
import com.drabenix.xquery.plan.physical.verify.Verify;

import java.util.ArrayList;

public class Argument extends AbstractProvider
{
	/**
	 * Construct a new argument.
	 * 
	 * @param functionLexical      the lexical reference for the function.
	 * @param lexical  the lexical reference for argument.
	 * @param provider the provider of the argument's data.
	 * @param type     the sequence type.
	 * @param inputMode     mode for retrieving values.
	 */
	public Argument(CharArrayReference functionLexical, CharArrayReference lexical,
		Provider provider, SequenceType type, int inputMode)
	{
		// Splits the sequence type into item type and occurrence indicator; m_isUDFArgument keeps
		// its default of false.
		this(functionLexical, lexical, provider, type.getItemType(), type.getOccurrenceIndicator(), inputMode);
	}


	/**
	 * Construct a new argument.
	 * 
	 * @param functionLexical      the lexical reference for the function.
	 * @param lexical  the lexical reference for argument.
	 * @param provider the provider of the argument's data.
	 * @param type     the sequence type.
	 * @param inputMode     mode for retrieving values.
	 * @param isUDFArgument     true for nodes that are arguments of user-defined functions.
	 */
	public Argument(CharArrayReference functionLexical, CharArrayReference lexical,
		Provider provider, SequenceType type, int inputMode, boolean isUDFArgument)
	{
		this(functionLexical, lexical, provider, type.getItemType(), type.getOccurrenceIndicator(), inputMode);
		
		// Assigned after the delegating call because this() must come first; the flag blocks
		// specialisation in optimize, keeps the operand that non-UDF arguments pop after
		// INPUT_NEXT, and enables node-identity handling in preamble and saveInProxy.
		m_isUDFArgument = isUDFArgument;
	}


	/**
	 * Construct a new argument.
	 * 
	 * @param functionLexical      the lexical reference for the function.
	 * @param lexical  the lexical reference for argument.
	 * @param provider the provider of the argument's data.
	 * @param itemType the argument's item type.
	 * @param occurrenceIndicator        the argument's occurrence indicator.
	 * @param inputMode     mode for retrieving values.
	 */
	public Argument(CharArrayReference functionLexical, CharArrayReference lexical,
		Provider provider, ItemType itemType, int occurrenceIndicator, int inputMode)
	{
		super(lexical);
		
		assert provider != null : "Argument(): provider is null.";
		assert itemType != null : "Argument(): itemType is null.";
		
		m_functionLexical = functionLexical;
		m_provider = provider;
		m_itemType = itemType;
		m_occurrenceIndicator = occurrenceIndicator;
		// Starts true only for a non-node item type whose indicator SequenceType.isSingle accepts;
		// render may later set it to true, so isSingleton() and getType() depend on whether code
		// has been rendered.
		m_isSingleton = !itemType.isNode() && SequenceType.isSingle(occurrenceIndicator);
		m_inputMode = inputMode;
		// Read once at construction, so later changes to the static context's cache-proxy setting
		// do not affect this argument.
		m_preserveUniqueIds = StaticContext.getInstance().getUseCacheProxy();
	}
	
	
	/**
	 * Copy an existing argument.
	 * 
	 * @param argument the argument to be copied.
	 */
	public Argument(Argument argument)
	{
		// Only the constructor inputs and the dynamic-check flag carry over; m_isUDFArgument,
		// m_doNotOptimize, m_justPop and every slot index start at their defaults in the copy.
		this(argument.m_functionLexical, argument.getLexicalForm(), argument.m_provider, argument.m_itemType, 
			argument.m_occurrenceIndicator, argument.m_inputMode);
			
		m_isDynamicSequenceCheckRequired = argument.m_isDynamicSequenceCheckRequired;
	}
	
	
	/*
	 * @see Physical#render(QNameTable, OutputSequence, int)
	 */
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) 
		throws TLException
	{
		assert nameTable != null : "Branch::render(): nameTable is null.";
		assert outputSequence != null : "Branch::render(): outputSequence is null.";
		
		// Writes an "argument" element in the Physical namespace with unqualified type, mode and
		// singleton attributes one level deeper than the element.
		QName localQName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
		QName modeQName = nameTable.get(null, MODE_ATTRIBUTE_NAME);
		CharArrayReference mode = new CharString(InputMode.getNameFor(m_inputMode));
		QName singletonQName = nameTable.get(null, SINGLETON_ATTRIBUTE_NAME);
		// Reflects m_isSingleton when the plan is written out, which can differ before and after
		// bytecode rendering.
		CharArrayReference isSingleton = m_isSingleton ? XSBoolean.TRUE : XSBoolean.FALSE;
		QName typeQName = nameTable.get(null, TYPE_ATTRIBUTE_NAME); 
		CharArrayReference type = new CharString(m_itemType.toString());
		
		outputSequence.storeElement(Physical.NAMESPACE_PREFIX, localQName, depth, null, true);
		outputSequence.storeAttribute(null, typeQName, type, depth + 1, null, null, true);
		outputSequence.storeAttribute(null, modeQName, mode, depth + 1, null, null, true);
		outputSequence.storeAttribute(null, singletonQName, isSingleton, depth + 1, null, null, true);
	}
	
	
	/*
	 * @see AbstractProvider#optimize()
	 */
	public final PhysicalStep optimize()
	{
		PhysicalStep optimized = this;
		
		// Specialised subclasses are built only for an independent, non-singleton provider that
		// directly precedes this step. Calls disabled by doNotOptimize, UDF arguments, a cardinality
		// check or a treat, whose items the subclasses would read past it, and values that are cast
		// keep this generic class.
		if (!m_doNotOptimize && !m_provider.isDependent() && !(m_provider instanceof Verify)
			&& !(m_provider instanceof Treat) && previous() == m_provider && !m_provider.isSingleton()
			&& !m_isUDFArgument && !isCastRequired())
		{
				// A provider that yields exactly one item, or a refinable one with a single
				// binding, needs no count check, so this class is kept and render only pops the
				// extra operand.
				if (m_provider.isExactlyOne() 
					|| (m_provider.isRefinable() && ((Refinable)m_provider).isSingleBinding()))
				{
					m_justPop = true;
				}
				else if (!(m_provider instanceof ImplicitCall))
				{
					// The four indicators each map to their own subclass; any other value fails
					// here rather than producing an unchecked argument.
					switch (m_occurrenceIndicator)
					{
						case SequenceType.ZERO_OR_MORE:
							optimized = new ArgumentZeroOrMore(this);
							break;
						
						case SequenceType.ONE_OR_MORE:
							optimized = new ArgumentOneOrMore(this);
							break;
							
						case SequenceType.ZERO_OR_ONE:
							optimized = new EmptyOrSingleArgument(this);
							break;
							
						case SequenceType.EXACTLY_ONE:
							optimized = new SingletonArgument(this);
							break;
							
						default:
							throw new UnsupportedOperationException();
					}
				}
		}
		
		// Only a replacement step forwards RESET and ITERATION to the provider here, because
		// require() forwards every feature except RESET while this step itself is still in the
		// plan.
		if (optimized != this)
		{
			if (isResetRequired())
			{
				m_provider.require(Provider.RESET);
			}
			
			if (isNodeIterationRequired())
			{
				m_provider.require(Provider.ITERATION);
			}
		}
		
		return optimized;
	}
	
	
	/*
	 * @see PhysicalStep#getStackUsage()
	 */
	public short getStackUsage()
	{
		// A fixed two-slot peak and a net effect of zero; getStackNetUsage is final, so subclasses
		// keep the zero net effect.
		return 2;
	}
	
	
	/*
	 * @see PhysicalStep#getStackNetUsage()
	 */
	public final short getStackNetUsage()
	{
		return 0;
	}
	
	
	/*
	 * @see PhysicalStep#preamble(CompilerCache, ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream preamble(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null : "Argument::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null 
			: "Argument::preamble(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		assert constantPool != null : "Argument::preamble(): constantPool is null.";
		
		// Singletons need no proxy; for the others the proxy is built from the item type, and
		// render must already have assigned m_localIndex.
		if (!m_isSingleton)
		{
			if (m_itemType.isNode())
			{
				// A fresh URI number is drawn only for UDF node arguments when unique ids are
				// preserved; every other node argument passes zero to the proxy factory.
				int proxyNumber = 
					m_isUDFArgument && m_preserveUniqueIds ? 
						StaticContext.getInstance().getNextURINumber() : 0;
				
				CodeGenerator.pushInteger(proxyNumber, byteCodeOutputStream, constantPool);
				CodeGenerator.invokeStatic(
					DynamicUtility.CLASS_NAME, DynamicUtility.GET_PROXY_METHOD,
					DynamicUtility.GET_PROXY_SIG, byteCodeOutputStream, constantPool);
			}
			else
			{
				// Atomic sequences get a MultiValueSequence created for the item type's basic type
				// instead of a node proxy.
				short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
				short newInstance = constantPool.addMethodRef(multiValueSequence, 
					MultiValueSequence.NEW_INSTANCE);
				CodeGenerator.pushInteger(m_itemType.getBasicType(), byteCodeOutputStream, constantPool);
				byteCodeOutputStream.invokeStatic(newInstance);				
			}

			// The proxy is stored in the slot that render chose, then reloaded twice: once to wrap
			// it as an input and once for includeMetaNodes and INPUT_START.
			CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
			
			// Wrap this local with an Input to use consistently with other arguments.
			
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			// The input is created on the child axis with this argument's input mode, and the last
			// operand is picked by m_isResetRequired.
			CodeGenerator.pushInteger(AxisTypes.CHILD, byteCodeOutputStream, constantPool);
			CodeGenerator.pushInteger(getInputMode(), byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(m_isResetRequired ? 4 : 3);					

			byteCodeOutputStream.write(useMethod(INPUT_CREATE, compilerCache));
					
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			
			includeMetaNodes(compilerCache, byteCodeOutputStream, null);

			if (isNodeIterationRequired())
			{
				useIterable(compilerCache, byteCodeOutputStream);
			}
				
			byteCodeOutputStream.write(useMethod(INPUT_START, compilerCache));
		}
		
		// The status slot is set to the same value verifySequence* writes back after each
		// evaluation, so the first evaluation takes the first-pass branch.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
			
		// m_resetIndex is allocated by getProxy for node types only; zero means no reset counter
		// exists.
		if (m_resetIndex > 0)
		{	
			byteCodeOutputStream.write(3);
			CodeGenerator.iStore(byteCodeOutputStream, m_resetIndex);
		}
		
		// Emits the ItemType load only when a dynamic check was requested; verifySequenceType must
		// have allocated m_itemTypeIndex before this runs.
		initSequenceType (byteCodeOutputStream, compilerCache);
		
		return byteCodeOutputStream;
	}
	
	
	/*
	 * @see PhysicalStep#render(CompilerCache, ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream render(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{	
		assert compilerCache != null : "Argument::render(): compilerCache is null.";
		assert byteCodeOutputStream != null : "Argument::render(): byteCodeOutputStream is null.";

		// Node item types always go through a proxy, whatever their occurrence indicator.
		boolean isAll = m_itemType.isNode();

		// A singleton provider delivers one value, so no count check is emitted; the value is
		// either wrapped in a completed proxy or only type-checked.
		if (m_provider.isSingleton())
		{
			if (m_occurrenceIndicator == SequenceType.ZERO_OR_MORE || 
				m_occurrenceIndicator == SequenceType.ONE_OR_MORE || isAll)
			{	
				// getProxy allocates the proxy and status slots and, for nodes, emits the clear
				// step before the store.
				getProxy(compilerCache, byteCodeOutputStream);

				// Save in proxy.
				CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
				byteCodeOutputStream.write(90);
				byteCodeOutputStream.write(95);				
	
				// Nodes are stored through OUT_STORE_SIMPLE and atomic values through
				// MultiValueSequence.add; both paths then mark the sequence complete before
				// INPUT_NEXT positions it.
				if (m_itemType.isNode())
				{	
					byteCodeOutputStream.write(useMethod(OUT_STORE_SIMPLE, compilerCache));
					byteCodeOutputStream.write(89);
					byteCodeOutputStream.write(useMethod(OUTPUT_COMPLETE, compilerCache));
				}
				else
				{
					ConstantPool constantPool = compilerCache.getConstantPool();
					short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
					short add = constantPool.addMethodRef(multiValueSequence, MultiValueSequence.ADD);
					short setComplete = constantPool.addMethodRef(multiValueSequence, 
						MultiValueSequence.SET_COMPLETE);
					
					byteCodeOutputStream.invokeVirtual(add);
					byteCodeOutputStream.write(89);
					byteCodeOutputStream.invokeVirtual(setComplete);
				}
				
				byteCodeOutputStream.write(89);
				byteCodeOutputStream.write(useMethod(INPUT_NEXT, compilerCache));

				if (!m_isUDFArgument)
				{
					// Remove the parameter added by the source's render method.
					byteCodeOutputStream.write(87); 
				}
			}
			else
			{		
				// A single value from a singleton provider is passed on directly, so this argument
				// now reports itself as a singleton.
				m_isSingleton = true;
				typeCheck(compilerCache, byteCodeOutputStream, m_provider);
			}
		}
		else
		{
			if (m_occurrenceIndicator == SequenceType.ZERO_OR_MORE
				|| m_occurrenceIndicator == SequenceType.ONE_OR_MORE || isAll)
			{
				if (m_justPop)
				{
					byteCodeOutputStream.write(87);
				}
				else
				{
					// EXACTLY_ONE and ZERO_OR_ONE reach this switch only for node item types,
					// because the enclosing condition otherwise needs a many-occurrence indicator.
					switch (m_occurrenceIndicator)
					{
						case SequenceType.EXACTLY_ONE:
							verifySequenceExactlyOne(compilerCache, byteCodeOutputStream, isAll);
							break;
						
						case SequenceType.ZERO_OR_ONE:
							verifySequenceZeroOrOne(compilerCache, byteCodeOutputStream, isAll);
							break;
							
						case SequenceType.ZERO_OR_MORE:
							verifySequenceZeroOrMore(compilerCache, byteCodeOutputStream, isAll);
							break;
							
						case SequenceType.ONE_OR_MORE:
							verifySequenceOneOrMore(compilerCache, byteCodeOutputStream, isAll);
							break;
							
						default:
							throw new UnsupportedOperationException();
					}
				}
			}
			else
			{
				// Atomic arguments of at most one item are passed on as a typed value rather than
				// through a proxy.
				if (m_justPop)
				{
					// Note: if this is true, m_provider is not a singleton.
					
					byteCodeOutputStream.write(87);
					byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
				
					typeCheck(compilerCache, byteCodeOutputStream, m_provider);
				}
				else if (m_occurrenceIndicator == SequenceType.ZERO_OR_ONE)
				{
					verifySequenceZeroOrOneSingle(compilerCache, byteCodeOutputStream);
				}
				else if (m_occurrenceIndicator == SequenceType.EXACTLY_ONE)
				{
					verifySequenceExactlyOneSingle(compilerCache, byteCodeOutputStream);
				}
				else
				{	
					// Reached for indicators other than the four handled above; only the operand
					// is discarded and no value is checked.
					byteCodeOutputStream.write(87);
				}
				
				// Every branch here leaves a single typed value, so cleanUp will not end a proxy
				// input for this argument.
				m_isSingleton = true;
			}
		}
		
		return byteCodeOutputStream;
	}
	
	
	/*
	 * @see PhysicalStep#cleanUp(CompilerCache, ByteCodeOutputStream)
	 */
	public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// A zero m_localIndex means render allocated no slot, so no input is ended.
		if (!m_isSingleton && m_localIndex > 0)
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(useMethod(INPUT_END, compilerCache));
		}
	}
	
	
	/*
	 * @see Provider#isSingleton()
	 */
	public final boolean isSingleton()
	{		
		return m_isSingleton;
	}
	
	
	/*
	 * @see Provider#getType()
	 */
	public final int getType()
	{
		// A singleton reports its declared item type; otherwise the provider's type is passed
		// through.
		return isSingleton() ? m_itemType.getBasicType() : m_provider.getType();
	}
	
	
	/*
	 * @see Provider#push(CompilerCache, ByteCodeOutputStream)
	 */
	public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		// Arguments are consumed through render, not pushed; any call is rejected.
		throw new UnsupportedOperationException();
	}

	
	/*
	 * @see AbstractProvider#resetProvider(CompilerCache, ByteCodeOutputStream)
	 */
	public final void resetProvider(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{	
		m_provider.reset(compilerCache, byteCodeOutputStream);
		
		// Restores the reset counter to its preamble value, so getProxy's clear test acts after a
		// provider reset as it did on the first pass.
		if (m_resetIndex > 0)
		{
			byteCodeOutputStream.write(3);
			CodeGenerator.iStore(byteCodeOutputStream, m_resetIndex);
		}
	}
	
	
	/*
	 * @see AbstractProvider#require(int)
	 */
	public void require(int feature)
	{
		super.require(feature);
		
		// RESET stays on this step and is forwarded only by optimize or requireReset; every other
		// feature also goes to the provider.
		if (feature != Provider.RESET)
		{
			m_provider.require(feature);
		}
	}
	
	
	/*
	 * @see Sourcable#getOrigin()
	 */
	public Source getOrigin()
	{
		// Origins belong to the provider; the argument adds none of its own.
		return m_provider.getOrigin();
	}
	
	
	/*
	 * @see Sourcable#addOrigins(ArrayList)
	 */
	public void addOrigins(ArrayList origins)
	{
		m_provider.addOrigins(origins);
	}
	
	
	/**
	 * Inform this argument that it should not be optimized.
	 */
	public final void doNotOptimize()
	{	
		// Checked in optimize, so it must be called before optimize to have any effect.
		m_doNotOptimize = true;
	}
	
	
	/**
	 * Check the argument type.
	 * 
	 * @param functionLexical         the function lexical.
	 * @param argumentLexical         the argument lexical.
	 * @param inputSequence           the input sequence.
	 * @param itemType                the argument item type.
	 * @param isAtomized              true if the argument requires atomization.
	 */
	public final static void checkArgumentType(String functionLexical, 
		String argumentLexical, InputSequence inputSequence, ItemType itemType, boolean isAtomized)
		throws TLException
	{
		// Runs in generated code at query time, reached through CHECK_ARGUMENT_TYPE from
		// verifySequenceType.
		ItemType sequenceType = inputSequence.getItemType();
		
		// With atomization, the item type of the sequence is first mapped through fnDataItemType,
		// so the match compares the type of the data rather than the nodes.
		if (isAtomized)
		{
			sequenceType = 
				sequenceType.fnDataItemType(DynamicContext.getInstance(), argumentLexical);
		}
		
		// Mismatch raises an argument error naming the argument, the function, the found type and
		// the expected type.
		if (!sequenceType.matches(itemType))
		{
			throw DynamicException.argumentError(
				argumentLexical, functionLexical, sequenceType.toString(), itemType.toString());		
		}
	}
	
	
	/**
	 * Declare that a dynamic sequence type check is required.
	 */
	public final void requireDynamicTypeCheck()
	{
		// Must be called before render; verifySequenceType and initSequenceType emit nothing
		// unless this flag is set.
		m_isDynamicSequenceCheckRequired = true;
	}
	
	
	/**
	 * Return the item type for this argument.
	 * 
	 * @return the item type.
	 */
	public final ItemType getItemType()
	{
		return m_itemType;
	}


	/**
	 * Get the occurrence indicator.
	 * 
	 * @return the occurrence indicator
	 */
	public final int getOccurrenceIndicator()
	{
		return m_occurrenceIndicator;
	}


	protected void getProxy(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// Every call allocates fresh slots, so each rendering of this step uses its own proxy and
		// status locals.
		m_localIndex = compilerCache.useFreeLocalIndex();
		m_statusIndex = compilerCache.useFreeLocalIndex();
		compilerCache.addInitializer(this);

		// Only node proxies get a reset counter and a clear step; atomic sequences skip both.
		if (m_itemType.isNode())
		{
			m_resetIndex = compilerCache.useFreeLocalIndex();

			ConstantPool constantPool = compilerCache.getConstantPool();
	
			short filteredInputSequence = 
				constantPool.addClass(FilteredInputSequence.CLASS);
			short clear = constantPool.addMethodRef(
				filteredInputSequence, FilteredInputSequence.CLEAR);
				
			// Clear the proxy on every access except the first one.
			
			CodeGenerator.iLoad(byteCodeOutputStream, m_resetIndex);
			// The test reads the reset counter, jumps to skipClear, and otherwise bumps the
			// counter and clears the proxy.
			byteCodeOutputStream.write(154);
			int skipClear = byteCodeOutputStream.leap();
			byteCodeOutputStream.increment(m_resetIndex, 1);
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.invokeVirtual(clear);
			byteCodeOutputStream.land(skipClear);	
		}
	}
	
	
	protected void verifySequenceZeroOrOneSingle(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// The item's own typed-value instance is reused as the slot that holds the copied value
		// between passes.
		m_localIndex = compilerCache.getLocalInstance(m_itemType.getBasicType(), true);
		
		ConstantPool constantPool = compilerCache.getConstantPool();
		short typedValue = constantPool.addClass(CLASS_NAMES[TYPED_VALUE]);
		short copyValue = constantPool.addInterfaceMethodRef(
			typedValue, XMLTypes.COPY_VALUE);	
			
		compilerCache.addInitializer(this);
		m_statusIndex = compilerCache.useFreeLocalIndex();

		// The status slot separates the first pass from later ones; a later pass raises
		// xq-dynamic-00013 unless it jumps to done.
		CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(153);
		int first = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(153);
		int done = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(87);
		
		exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		byteCodeOutputStream.land(first);
		byteCodeOutputStream.write(4);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
			
		// On the first pass the typed value is taken from the input and copied through COPY_VALUE,
		// so later reuse of the provider's value cannot change the stored one.
		byteCodeOutputStream.write(95);	
		byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
		
		// Copy the typed value.
		
		byteCodeOutputStream.write(4);
		byteCodeOutputStream.write(185);
		byteCodeOutputStream.appendShort(copyValue);
		byteCodeOutputStream.appendShort(512);
		
		// typeCheck casts or narrows the copy before it is stored into m_localIndex.
		typeCheck(compilerCache, byteCodeOutputStream, m_provider);
		
		CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);

		int done2 = -1;
		
		// An exactly-one provider has no further items, so the code jumps to the end; otherwise it
		// jumps into the provider's loop via takeControl so a next item comes back through the
		// pass test.
		if (m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.write(167);
			done2 = byteCodeOutputStream.leap();
		}
		else
		{
			byteCodeOutputStream.write(153);
			done2 = byteCodeOutputStream.leap();
			byteCodeOutputStream.write(167);
			
			m_provider.takeControl(byteCodeOutputStream);
		}
		
		// The exhausted path still holds the input and pops it; the exactly-one path lands after
		// that pop.
		byteCodeOutputStream.land(done);
		byteCodeOutputStream.write(87);
		byteCodeOutputStream.land(done2);
		
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);

		// Restoring the preamble value lets the next evaluation of the argument start again on the
		// first-pass branch.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
	}
	
	
	protected void verifySequenceExactlyOneSingle(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// Same layout as verifySequenceZeroOrOneSingle, but a first pass that does not reach first
		// raises xq-dynamic-00013 and, after storing, xq-dynamic-00012 is raised unless the code
		// jumps to checkAgain.
		m_localIndex = compilerCache.getLocalInstance(m_itemType.getBasicType(), true);
		
		ConstantPool constantPool = compilerCache.getConstantPool();
		short typedValue = constantPool.addClass(CLASS_NAMES[TYPED_VALUE]);
		short copyValue = constantPool.addInterfaceMethodRef(
			typedValue, XMLTypes.COPY_VALUE);	
						
		compilerCache.addInitializer(this);
		m_statusIndex = compilerCache.useFreeLocalIndex();

		CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(153);
		int first = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(153);
		int done = byteCodeOutputStream.leap();
		exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		byteCodeOutputStream.land(first);
		byteCodeOutputStream.write(4);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
			
		byteCodeOutputStream.write(95);
		byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
		
		// Copy the typed value.
		
		byteCodeOutputStream.write(4);
		byteCodeOutputStream.write(185);
		byteCodeOutputStream.appendShort(copyValue);
		byteCodeOutputStream.appendShort(512);	
		
		typeCheck(compilerCache, byteCodeOutputStream, m_provider);
		
		CodeGenerator.aStore(byteCodeOutputStream, m_localIndex);
		
		// The test after the store either jumps on to checkAgain or falls into the
		// xq-dynamic-00012 exception.
		byteCodeOutputStream.write(154);
		int checkAgain = byteCodeOutputStream.leap();
		exception("xq-dynamic-00012", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		// For a provider that can yield more, checkAgain resumes the provider's loop, so a further
		// item reaches the later-pass branch.
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.land(checkAgain);
			byteCodeOutputStream.write(167);
			m_provider.takeControl(byteCodeOutputStream);
		}
		
		byteCodeOutputStream.land(done);
		byteCodeOutputStream.write(87);
		
		// An exactly-one provider has no loop to resume, so checkAgain lands after the pop and
		// goes straight to loading the stored value.
		if (m_provider.isExactlyOne())
		{
			byteCodeOutputStream.land(checkAgain);
		}
		
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);

		// Resets the status slot to its preamble value for the next evaluation.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
	}
	
	
	protected void verifySequenceZeroOrMore(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream, boolean isAll)
	{
		// No count check is emitted; each item reaching this code is saved into the proxy until
		// the provider is exhausted.
		getProxy(compilerCache, byteCodeOutputStream);
	
		// The exit to empty pops the input, the same path used when the provider is exhausted.
		byteCodeOutputStream.write(153);
		int empty = byteCodeOutputStream.leap();
		
		saveInProxy(isAll, byteCodeOutputStream, compilerCache);
		
		// A multi-item provider loops back through takeControl for each item; an exactly-one
		// provider jumps past the pop instead.
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write(167);
			m_provider.takeControl(byteCodeOutputStream); 
			byteCodeOutputStream.land(empty);
			byteCodeOutputStream.write(87);
		}
		else
		{
			byteCodeOutputStream.write(167);
			int skipPop = byteCodeOutputStream.leap();
			byteCodeOutputStream.land(empty);
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.land(skipPop);
		}
		
		// After the loop the proxy is marked complete and positioned with INPUT_NEXT, so the
		// function reads it from the start.
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);

		byteCodeOutputStream.write(89);
		
		if (m_itemType.isNode())
		{
			byteCodeOutputStream.write(useMethod(OUTPUT_COMPLETE, compilerCache));
		}
		else
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
			short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
			short setComplete = constantPool.addMethodRef(multiValueSequence, 
				MultiValueSequence.SET_COMPLETE);

			byteCodeOutputStream.invokeVirtual(setComplete);
		}
		
		byteCodeOutputStream.write(89);
		byteCodeOutputStream.write(useMethod(INPUT_NEXT, compilerCache));

		// A UDF argument keeps the remaining operand; other arguments drop it.
		if (!m_isUDFArgument)
		{
			// Remove the parameter added by the source's render method.
			byteCodeOutputStream.write(87); 
		}
	}
	
	
	protected void verifySequenceOneOrMore(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream, boolean isAll)
	{
		// First pass: the status flag is set, and xq-dynamic-00012 is raised unless the code jumps
		// to firstPassSuccess.
		getProxy(compilerCache, byteCodeOutputStream);
		
		CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154);
		int secondPass = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(4);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154); 
		int firstPassSuccess = byteCodeOutputStream.leap();
		
		exception("xq-dynamic-00012", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		// Later passes skip the error and either store the item or jump to done when the provider
		// is exhausted.
		byteCodeOutputStream.land(secondPass);
		byteCodeOutputStream.write(153);
		int done = byteCodeOutputStream.leap();

		byteCodeOutputStream.land(firstPassSuccess);
		
		saveInProxy(isAll, byteCodeOutputStream, compilerCache);
		
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write(167);
			m_provider.takeControl(byteCodeOutputStream); 
			byteCodeOutputStream.land(done);
			byteCodeOutputStream.write(87);
		}
		else
		{
			byteCodeOutputStream.write(167);
			int skipPop = byteCodeOutputStream.leap();
			byteCodeOutputStream.land(done);
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.land(skipPop);
		}
		
		// Resets the status slot after the loop, so the next evaluation starts on the first-pass
		// branch.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
				
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
		
		byteCodeOutputStream.write(89);
		
		if (m_itemType.isNode())
		{
			byteCodeOutputStream.write(useMethod(OUTPUT_COMPLETE, compilerCache));
		}
		else
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
			short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
			short setComplete = constantPool.addMethodRef(multiValueSequence, 
				MultiValueSequence.SET_COMPLETE);

			byteCodeOutputStream.invokeVirtual(setComplete);
		}
		
		byteCodeOutputStream.write(89);
		byteCodeOutputStream.write(useMethod(INPUT_NEXT, compilerCache));

		if (!m_isUDFArgument)
		{
			// Remove the parameter added by the source's render method.
			byteCodeOutputStream.write(87); 
		}
	}
	
	
	protected void verifySequenceExactlyOne(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream, boolean isAll)
	{	
		// Combines both checks: a first pass that misses firstPassSuccess raises xq-dynamic-00012,
		// and a later pass that misses done raises xq-dynamic-00013.
		getProxy(compilerCache, byteCodeOutputStream);
		
		CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154);
		int secondPass = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(4);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154); 
		int firstPassSuccess = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(87);
		
		exception("xq-dynamic-00012", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		byteCodeOutputStream.land(secondPass);
		byteCodeOutputStream.write(153);
		int done = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(87);
		
		exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		byteCodeOutputStream.land(firstPassSuccess);
		
		// Node item types store the whole item through saveInProxy, with the optional dynamic
		// check and identity handling.
		saveInProxy(isAll, byteCodeOutputStream, compilerCache);
		
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write(167);
			m_provider.takeControl(byteCodeOutputStream); 
			byteCodeOutputStream.land(done);
			byteCodeOutputStream.write(87);
		}
		else
		{
			byteCodeOutputStream.write(167);
			int skipPop = byteCodeOutputStream.leap();
			byteCodeOutputStream.land(done);
			byteCodeOutputStream.write(87);
			byteCodeOutputStream.land(skipPop);
		}
		
		// Resets the status slot so the next evaluation takes the first-pass branch again.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
				
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
		
		byteCodeOutputStream.write(89);
		
		if (m_itemType.isNode())
		{
			byteCodeOutputStream.write(useMethod(OUTPUT_COMPLETE, compilerCache));
		}
		else
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
			short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
			short setComplete = constantPool.addMethodRef(multiValueSequence, 
				MultiValueSequence.SET_COMPLETE);

			byteCodeOutputStream.invokeVirtual(setComplete);
		}
		
		byteCodeOutputStream.write(89);
		byteCodeOutputStream.write(useMethod(INPUT_NEXT, compilerCache));

		if (!m_isUDFArgument)
		{
			// Remove the parameter added by the source's render method.
			byteCodeOutputStream.write(87); 
		}
	}
	
	
	protected void verifySequenceZeroOrOne(CompilerCache compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream, boolean isAll)
	{	
		// Like verifySequenceExactlyOne, but a first pass that misses firstPassSuccess jumps to
		// empty instead of raising an error, so an empty sequence is accepted.
		getProxy(compilerCache, byteCodeOutputStream);
		
		CodeGenerator.iLoad(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154);
		int secondPass = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(4);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
		byteCodeOutputStream.write(154); 
		int firstPassSuccess = byteCodeOutputStream.leap();
		byteCodeOutputStream.write(167);
		int empty = byteCodeOutputStream.leap();
		
		// On later passes, reaching the exception means a further item arrived, which raises
		// xq-dynamic-00013.
		byteCodeOutputStream.land(secondPass);
		byteCodeOutputStream.write(153);
		int done = byteCodeOutputStream.leap();
		
		exception("xq-dynamic-00013", compilerCache, byteCodeOutputStream, 
			getLexicalForm(), m_functionLexical);
		
		byteCodeOutputStream.land(firstPassSuccess);
		
		saveInProxy(isAll, byteCodeOutputStream, compilerCache);
		
		// skipPop stays at -1 when the provider loops through takeControl, so it is landed only on
		// the exactly-one path.
		int skipPop = -1;
		
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write(167);
			m_provider.takeControl(byteCodeOutputStream); 
		}
		else
		{
			byteCodeOutputStream.write(167);
			skipPop = byteCodeOutputStream.leap();
		}

		byteCodeOutputStream.land(empty);
		byteCodeOutputStream.land(done);
		// The pop is shared by the empty path and the exhausted path, which still hold the input;
		// the stored exactly-one item skips it. All paths share the status reset.
		byteCodeOutputStream.write(87);
		
		if (skipPop > 0)
		{
			byteCodeOutputStream.land(skipPop);
		}
		
		// Every path, empty included, restores the status slot before the proxy is completed.
		byteCodeOutputStream.write(3);
		CodeGenerator.iStore(byteCodeOutputStream, m_statusIndex);
			
		CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
		
		byteCodeOutputStream.write(89);
		
		if (m_itemType.isNode())
		{
			byteCodeOutputStream.write(useMethod(OUTPUT_COMPLETE, compilerCache));
		}
		else
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
			short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
			short setComplete = constantPool.addMethodRef(multiValueSequence, 
				MultiValueSequence.SET_COMPLETE);

			byteCodeOutputStream.invokeVirtual(setComplete);
		}
		
		byteCodeOutputStream.write(89);
		byteCodeOutputStream.write(useMethod(INPUT_NEXT, compilerCache));

		if (!m_isUDFArgument)
		{
			byteCodeOutputStream.write(87); 
		}
	}
	
	
	protected boolean isSequenceExpected()
	{
		// Same condition render uses to choose between a proxy and a single typed value.
		return m_itemType.isNode() || m_occurrenceIndicator == SequenceType.ZERO_OR_MORE 
			|| m_occurrenceIndicator == SequenceType.ONE_OR_MORE;
	}
	
	
	public int getInputMode()
	{
		// Also selects between whole-item and value storage in saveInProxy, where NAVIGATE_CONTENT
		// forces value storage.
		return m_inputMode;
	}
	
	
	/**
	 * Requires a reset of the steps that give the arguments' data, for a step that runs again when
	 * a sequence around it is restarted, as for last().
	 * @param arguments	The arguments of the step.
	 */
	public static void requireReset(Provider [] arguments)
	{
		// Each element must be an Argument or the cast fails; RESET goes straight to each
		// provider, past this class's require() which holds RESET back.
		for (int i = 0; i < arguments.length; i++)
			((Argument) arguments[i]).m_provider.require(Provider.RESET);
	}
	
	
	/**
	 * Element and attribute names written by render(QNameTable, OutputSequence, int).
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString("argument");
	private static final CharArrayReference MODE_ATTRIBUTE_NAME = new CharString("mode");
	private static final CharArrayReference SINGLETON_ATTRIBUTE_NAME = new CharString("singleton");
	private static final CharArrayReference TYPE_ATTRIBUTE_NAME = new CharString("type");
	
	/**
	 * Lazily filled caches read by the static initializers below and by saveInProxy's NodeIdentity
	 * cast.
	 */
	static Class argumentClass; 
	static Class nodeIdentityClass;
	static Class stringClass; 
	static Class inputSequenceClass; 
	static Class itemTypeClass; 

	/**
	 * Class descriptor added to the constant pool as the owner of the checkArgumentType call.
	 */
	public static final ClassInfo ARGUMENT = 
		new ClassInfo(argumentClass == null ?
			argumentClass = loadClass("com.drabenix.xquery.plan.physical.functions.Argument") : argumentClass);
	
	/**
	 * Parameter list (String, String, InputSequence, ItemType, boolean) returning void must match
	 * checkArgumentType exactly, or the generated call will not link.
	 */
	public static final MethodInfo CHECK_ARGUMENT_TYPE = 
		new MethodInfo(
			argumentClass == null ?
				argumentClass = loadClass("com.drabenix.xquery.plan.physical.functions.Argument") : argumentClass,
			"checkArgumentType",
			new Class[] {
				stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
				stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
				inputSequenceClass == null ?
					 inputSequenceClass = loadClass("com.drabenix.xquery.io.InputSequence") : inputSequenceClass,
				itemTypeClass == null ?
					itemTypeClass = loadClass("com.drabenix.xquery.compile.types.ItemType") : itemTypeClass,
				Boolean.TYPE },
			Void.TYPE);

	
	/**
	 * Used in error messages and as the function name passed to checkArgumentType.
	 */
	protected final CharArrayReference m_functionLexical;
	
	protected Provider m_provider;
	protected ItemType m_itemType;
	protected int m_occurrenceIndicator;
	/**
	 * Can change from false to true during render.
	 */
	protected boolean m_isSingleton;
	/**
	 * Set only by optimize and read by render to emit just the pop.
	 */
	private boolean m_justPop;
	private int m_inputMode;

	// Slots on the local stack frame.
	private short m_itemTypeIndex;
	
	private boolean m_isDynamicSequenceCheckRequired;

	/**
	 * Turns off optimization, keeps the trailing operand after INPUT_NEXT, and with
	 * m_preserveUniqueIds enables node-identity calls.
	 */
	private boolean m_isUDFArgument;	
	private boolean m_preserveUniqueIds;
	private boolean m_doNotOptimize;
	
	/**
	 * Holds the proxy or the typed value; zero means unallocated, which cleanUp and typeCheck
	 * test.
	 */
	protected short m_localIndex;
	/**
	 * First-pass flag for the verifySequence* code; initialised in preamble and restored after
	 * each evaluation.
	 */
	private short m_statusIndex;
	/**
	 * Counter for getProxy's clear test, node proxies only; zero means none was allocated.
	 */
	private short m_resetIndex;


	static Class loadClass (String className)
	{
		Class returnValue;
		
		try 
		{ 
			returnValue = Class.forName(className);
		}
		catch (ClassNotFoundException e) 
		{
			// A missing class becomes an Error carrying the original message, so class
			// initialisation fails instead of leaving a null descriptor.
			throw new NoClassDefFoundError(e.getMessage());
		} 
		
		return returnValue;
	}

	protected void verifySequenceType(ByteCodeOutputStream byteCodeOutputStream,
		CompilerCache compilerCache)
	{
		assert byteCodeOutputStream != null 
			: "Argument::verifySequenceType(): byteCodeOutputStream is null.";
		assert compilerCache != null : "Argument::verifySequenceType(): compilerCache is null.";
		
		// Emits nothing unless requireDynamicTypeCheck was called; the check runs for each item
		// just before it is saved.
		if (m_isDynamicSequenceCheckRequired)
		{
			// A fresh slot per rendering; initSequenceType stores the ItemType into it during
			// preamble.
			m_itemTypeIndex = compilerCache.useFreeLocalIndex();
			
			ConstantPool constantPool = compilerCache.getConstantPool();
			
			short argument = constantPool.addClass(ARGUMENT);
			short checkArgumentType = constantPool.addMethodRef(argument, CHECK_ARGUMENT_TYPE);
	
			// The emitted sequence lines up the function lexical, argument lexical, current input,
			// item type and a flag in CHECK_ARGUMENT_TYPE's parameter order.
			byteCodeOutputStream.write(89);
			
			CodeGenerator.pushConstant(
				constantPool.addString(m_functionLexical),
				byteCodeOutputStream);
				
			byteCodeOutputStream.write(95);
			
			CodeGenerator.pushConstant(
				constantPool.addString(getLexicalForm()),
				byteCodeOutputStream);
				
			byteCodeOutputStream.write(95);
			
			CodeGenerator.aLoad(byteCodeOutputStream, m_itemTypeIndex);
	
			// The atomization flag is chosen from getType(), which depends on whether this
			// argument is a singleton at this point.
			byteCodeOutputStream.write(getType() == 1 ? 3 : 4);
			
			byteCodeOutputStream.invokeStatic(checkArgumentType);
		}
	}
	
	
	private void saveInProxy(boolean isAll, ByteCodeOutputStream byteCodeOutputStream, 
		CompilerCache compilerCache)
	{
		// The optional dynamic check sees the item before it is stored.
		verifySequenceType(byteCodeOutputStream, compilerCache);

		ConstantPool constantPool = compilerCache.getConstantPool();
		short setIdIndex = -1;
		
		// For UDF arguments with preserved ids, the proxy is cast to NodeIdentity and its unique
		// id is set from the input before the store, then set again after it.
		if (m_isUDFArgument && m_preserveUniqueIds)
		{	
			short classIndex = constantPool.addClass(NodeIdentity.CLASS);
			setIdIndex = constantPool.addInterfaceMethodRef(
				classIndex, NodeIdentity.SET_UNIQUE_ID_FROM_INPUT_SEQUENCE);
			
			byteCodeOutputStream.write(89);
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			CodeGenerator.cast(
				nodeIdentityClass == null ? 
					nodeIdentityClass = 
						loadClass("com.drabenix.xquery.cache.NodeIdentity") : nodeIdentityClass, 
				byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.invokeInterface(setIdIndex, 1);
		}

		// Node-typed arguments copy the whole current item into the proxy. Others, and atomized
		// (content) ones, store only the value.
		if (isAll && m_inputMode != InputMode.NAVIGATE_CONTENT)
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(3);
			byteCodeOutputStream.write(useMethod(INPUT_STORE_ALL, compilerCache));
		}
		else
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.write(useMethod(INPUT_GET_VALUE, compilerCache));
			
			if (m_itemType.isNode())
			{	
				byteCodeOutputStream.write(useMethod(OUT_STORE_SIMPLE, compilerCache));
			}
			else
			{
				// Each value is cast as typeCheck casts a single one, into a typed value of its
				// own; the values of a sequence may differ in type, so none is checkcast.
				if (isCastRequired())
				{
					// The target instance comes from getLocalInstance for the item's basic type,
					// the same kind of slot typeCheck uses for its cast.
					CodeGenerator.aLoad(byteCodeOutputStream, 
						compilerCache.getLocalInstance(m_itemType.getBasicType(), true));
					byteCodeOutputStream.write(90);
					byteCodeOutputStream.write(95);
					byteCodeOutputStream.write(useMethod(TV_CAST_FROM, compilerCache));
				}
				
				short multiValueSequence = constantPool.addClass(MultiValueSequence.CLASS);
				short add = constantPool.addMethodRef(multiValueSequence, MultiValueSequence.ADD);
				byteCodeOutputStream.invokeVirtual(add);
			}
		}

		if (m_isUDFArgument && m_preserveUniqueIds)
		{
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			CodeGenerator.cast(
				nodeIdentityClass == null ? 
					nodeIdentityClass = 
						loadClass("com.drabenix.xquery.cache.NodeIdentity") : nodeIdentityClass, 
					byteCodeOutputStream, constantPool);
			// The second identity call after the store passes a different argument from the first,
			// which passed the input.
			byteCodeOutputStream.write(1);
			byteCodeOutputStream.invokeInterface(setIdIndex, 1);
		}
	}
	
	
	/**
	 * Returns whether the provider's values are cast to an atomic item type, as typeCheck casts
	 * them: when their type differs and is untyped or does not conform.
	 */
	private boolean isCastRequired()
	{
		// Mirrors typeCheck's cast test, with a node check added; optimize refuses to specialise
		// when it is true.
		int fromType = m_provider.getType();
		int dataType = m_itemType.getBasicType();
		
		// Example: equal provider and item types give false; an untyped provider with a different
		// type gives true.
		return !m_itemType.isNode() && fromType != dataType
			&& (AnalysisTools.isUntyped(fromType) || !AnalysisTools.conformDataType(fromType, dataType));
	}
	
	
	protected void typeCheck(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream, 
		Provider provider)
	{
		// Reads m_provider rather than the provider parameter, so the value class and cast test
		// come from this argument's own provider.
		int fromType = m_provider.getType();
			
		ConstantPool constantPool = compilerCache.getConstantPool();
		// Constant-pool entry for the provider's value class, used only when no cast is needed.
		short toType = constantPool.addClass(CLASS_NAMES[fromType]);

		int dataType = m_itemType.getBasicType();
			
		boolean isUntyped = AnalysisTools.isUntyped(fromType);
			
		// Example: same types skip the cast; an untyped or non-conforming type casts through
		// TV_CAST_FROM into a local instance of the item's basic type.
		if (fromType != dataType
			&& (isUntyped || !AnalysisTools.conformDataType(fromType, dataType)))
		{
			// A single-value argument has no slot yet, so one is taken here; callers that already
			// stored a value reuse theirs.
			if (m_localIndex == 0)
			{
				m_localIndex = compilerCache.getLocalInstance(dataType, true);
			}
			
			CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
			
			byteCodeOutputStream.write(90);
			byteCodeOutputStream.write(95);
			byteCodeOutputStream.write(useMethod(TV_CAST_FROM, compilerCache));
		}
		else if (!isUntyped)
		{
			// A typed value that already conforms is checkcast to the provider's value class;
			// untyped values matching the target type get neither step.
			byteCodeOutputStream.write(192);
			byteCodeOutputStream.appendShort(toType);
		}
	}
	
	protected void initSequenceType(ByteCodeOutputStream byteCodeOutputStream, 
			CompilerCache compilerCache)
		{	
			assert byteCodeOutputStream != null : 
				"Argument::initSequenceType(): byteCodeOutputStream is null.";
			assert compilerCache != null : "Argument::initSequenceType(): compilerCache is null.";
			
			// Emits code only when requireDynamicTypeCheck was called, matching
			// verifySequenceType.
			if (m_isDynamicSequenceCheckRequired)
			{
				QueryRuntime queryRuntime = StaticContext.getInstance();
				ConstantPool constantPool = compilerCache.getConstantPool();
				
				assert constantPool != null 
					: "Argument::initSequenceType(): constantPool is null.";
				
				short itemTypeFactory = constantPool.addClass(ItemTypeFactory.CLASS);
				short getFromUniqueId = constantPool.addMethodRef(
					itemTypeFactory, ItemTypeFactory.GET_FROM_UNIQUE_ID);
				// The ItemType is rebuilt at run time from the id it has in the query runtime, not
				// stored as an object.
				long uniqueId = m_itemType.getUniqueId(queryRuntime);
				
				CodeGenerator.aLoad(byteCodeOutputStream, (short)1);
				// The 64-bit id is passed as two ints: the high half via the unsigned shift and
				// the low half via the int cast, e.g. 0x0000000500000007 gives 5 and 7.
				CodeGenerator.pushInteger((int)(uniqueId >>> 32), byteCodeOutputStream, constantPool);
				CodeGenerator.pushInteger((int)(uniqueId & ~0L), byteCodeOutputStream, constantPool);
				byteCodeOutputStream.invokeStatic(getFromUniqueId);
				// Stores into the slot verifySequenceType allocated, so that call must come first
				// during render.
				CodeGenerator.aStore(byteCodeOutputStream, m_itemTypeIndex);
			}
		}

}
