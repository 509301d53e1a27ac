package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.distinct.HashDistinctFilter;

/**
 * <tt>DistinctValue</tt> removes duplicate values from its input.
 */
public class DistinctValue extends AbstractProvider
{
	/** The name of this <tt>Step</tt> implementation. */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("distinct-values");
       
    /** The input dependency of this provider. */
    protected final Provider m_provider;
    
    /** Storage for the distinct filter. */
    protected short m_filter;
    
    /** Input value type check index. */
    protected short m_check;
    
    /** Input type untyped? */
    protected boolean m_isUntyped;
    
    /** Indicates if casting from xs:untyped should be forced. */
    protected boolean m_forceCast;
    
    /**
     * Sole constructor for this class.
     *
     * @param name The lexical form of this <tt>Step</tt>.
     * @param provider The input <tt>Provider</tt> for this <tt>Step</tt>.
     */
    public DistinctValue(CharArrayReference name, Provider provider)
    {
        super(name);

        assert provider != null :
			"DistinctValue(): provider is null.";
		
        m_provider = provider;
		// Fixed at construction; preamble, render and typeCheck all branch on it, so the provider
		// type must be final by then.
		m_isUntyped = AnalysisTools.isUntyped(provider.getType());
    }
    
    /**
     * Renders this <tt>Step</tt> into the output sequence.
     *
     * @param nameTable The name table to render the URI.
     * @param outputSequence The user's output sequence.
     * @param depth The depth of the rendered element.
     */   
    public void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
		throws TLException
    {
		assert nameTable != null :
			"PhysicalCompare::render(): nameTable is null.";
		assert outputSequence != null :
			"PhysicalCompare::render(): outputSequence is null.";
			
        QName qName = nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        
        outputSequence.storeElement(Physical.NAMESPACE_PREFIX, qName, depth, null, true);
    }
    
	/**
	 * Returns the number of stack slots that this <tt>Step</tt>
     * requires for correct execution.
	 *
	 * @return The maximum number of stack slots.
	 */
    public final short getStackUsage()
    {
		// Six extra slots cover the deepest point of the filter lookup sequence in render() on top
		// of the provider's own usage.
		return (short)(m_provider.getStackUsage() + 6);
    }
    
	/**
	 * Returns net number of stack slots that an iteration actually uses up.
	 *
	 * @return The net number of stack slots per iteration, for this unit of
	 * execution.
	 */
    public final short getStackNetUsage()
    {
      return 0;
    }
    
    public ByteCodeOutputStream preamble(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null :
			"DistinctValue::preamble(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"DistinctValue::preamble(): byteCodeOutputStream is null.";
    
		ConstantPool constantPool = compilerCache.getConstantPool();
		
		assert constantPool != null :
			"DistinctValue::cleanUp(): constantPool is null.";
		
		short distinctFilter = constantPool.addClass(HashDistinctFilter.CLASS);
		short distinctFilterConstructor = constantPool.addMethodRef(
			distinctFilter, HashDistinctFilter.CONSTRUCTOR);

		byteCodeOutputStream.write(-69);             // new Filter
        byteCodeOutputStream.appendShort(distinctFilter);
        byteCodeOutputStream.write(89); // dup
        // Pushes iconst_1 for untyped input, iconst_0 otherwise, as the filter constructor's flag.
        byteCodeOutputStream.write(m_isUntyped ? 4 : 3); // Untyped flag.
        byteCodeOutputStream.invokeSpecial(distinctFilterConstructor);
        // The filter lives in a local slot so render, cleanUp and resetProvider can all reload it.
        CodeGenerator.aStore(byteCodeOutputStream, getFilterIndex(compilerCache));
        
        return byteCodeOutputStream;
    }

    public ByteCodeOutputStream render(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null :
			"DistinctValue::render(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"DistinctValue::render(): byteCodeOutputStream is null.";

		ConstantPool constantPool = compilerCache.getConstantPool();
		
		assert constantPool != null :
			"DistinctValue::render(): constantPool is null.";
		
		// A singleton input has no duplicates to remove.
		if (!m_provider.isSingleton())
		{
			// Create internal state.
			if (!m_isUntyped)
				m_check = compilerCache.getLocalInstance(getType(), true);
				
			// Filter and hash constants.
			short distinctFilter = constantPool.addClass(HashDistinctFilter.CLASS);
			short objCls = constantPool.addClass(JavaLang.OBJECT);
			short hashMethod = constantPool.addMethodRef(objCls, JavaLang.HASH_CODE);

			short prepare = constantPool.addMethodRef(
				distinctFilter, HashDistinctFilter.BEGIN);
			short next = constantPool.addMethodRef(
				distinctFilter, HashDistinctFilter.NEXT);
			short add = constantPool.addMethodRef(
				distinctFilter, HashDistinctFilter.ADD);
			
			// Target data type.
			short dataType = constantPool.addClass(
				AbstractPhysicalStep.CLASS_NAMES[getType()]);
		
			// Request initialization.
			compilerCache.addInitializer(this);
		
			// Branch target variables.
			int dataTypeMismatch, dup, prepBranchBack, prep, valBranchBack;
			
			// Skip when there is no input.
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.write(-103); // ifeq
			dataTypeMismatch = byteCodeOutputStream.leap();
		
			// dup2 then pop copies the item beneath the flag so the value can be read without
			// consuming the provider's state.
			byteCodeOutputStream.write(92); // dup2
			byteCodeOutputStream.write(87); // pop
			
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
				AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
		
			typeCheck(compilerCache, byteCodeOutputStream, dataType);
		
			// Compute the hash of the value.
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.invokeVirtual(hashMethod);
			byteCodeOutputStream.write(90); // dup_x1
		
			// Start a lookup of the hash in the filter.
			CodeGenerator.aLoad(byteCodeOutputStream, getFilterIndex(compilerCache));
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.invokeVirtual(prepare);
		
			// BEGIN returning zero means no candidate shares this hash, so the value goes straight
			// to the add step.
			byteCodeOutputStream.write(-103); // ifeq
			prep = byteCodeOutputStream.leap();
		
			// Top of next() iterator.
			valBranchBack = byteCodeOutputStream.size();
		
			// Get the next value.
			byteCodeOutputStream.write(92); // dup2
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(92); // dup2
			byteCodeOutputStream.write(87); // pop
		
			CodeGenerator.aLoad(byteCodeOutputStream, getFilterIndex(compilerCache));
			
			byteCodeOutputStream.write(91); // dup_x2
			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.invokeVirtual(next);
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.write(1); // aconst_null
			// A null candidate ends the candidate list without a match; the pair copied for
			// comparison is dropped at prepBranchBack.
			byteCodeOutputStream.write(-91); // if_acmpeq
			prepBranchBack = byteCodeOutputStream.leap();
		
			// Compare the candidate with the value.
			if (!m_isUntyped)
				byteCodeOutputStream.checkCast(
					constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[
						m_provider.getType()]));
			
			byteCodeOutputStream.invokeStatic(dispatch(constantPool));
		
			// The comparison returns nonzero when the values differ, so a nonzero result tries the
			// next candidate.
			byteCodeOutputStream.write(-102); // ifne
			dup = byteCodeOutputStream.leap();
			// Duplicate found: clean up the stack.
			byteCodeOutputStream.write(88); // pop2
			byteCodeOutputStream.write(88); // pop2
			// The goto's branch offset is written by the provider's takeControl().
			byteCodeOutputStream.write(-89); // goto
		
			// Enable the provider.
			m_provider.takeControl(byteCodeOutputStream);
			
			// Not equal, so try the next candidate.
			byteCodeOutputStream.land(dup);
		
			byteCodeOutputStream.write(-89); // goto
			// Backward jump: valBranchBack minus current size plus one gives an offset relative to
			// the goto opcode.
			byteCodeOutputStream.appendShort(
				valBranchBack - byteCodeOutputStream.size() + 1);
			
			byteCodeOutputStream.land(prepBranchBack);
			byteCodeOutputStream.write(88); // pop2
			byteCodeOutputStream.land(prep);
			
			// No match, so add the value to the filter.
			CodeGenerator.aLoad(byteCodeOutputStream, getFilterIndex(compilerCache));
			byteCodeOutputStream.write(91); // dup_x2
			byteCodeOutputStream.write(87); // pop
			byteCodeOutputStream.invokeVirtual(add);
			
			byteCodeOutputStream.land(dataTypeMismatch);
		}
	
		return byteCodeOutputStream;
    }
    
    public void cleanUp(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		assert compilerCache != null :
			"DistinctValue::cleanUp(): compilerCache is null.";
		assert byteCodeOutputStream != null :
			"DistinctValue::cleanUp(): byteCodeOutputStream is null.";
		
		ConstantPool constantPool = compilerCache.getConstantPool();
			
		assert constantPool != null :
			"DistinctValue::cleanUp(): constantPool is null.";
		
		short distinctFilter = constantPool.addClass(HashDistinctFilter.CLASS);
		short flush = constantPool.addMethodRef(
			distinctFilter, HashDistinctFilter.FLUSH);
			
		// Flushes the filter so its entries do not carry into the next evaluation.
		CodeGenerator.aLoad(byteCodeOutputStream, getFilterIndex(compilerCache));
		byteCodeOutputStream.invokeVirtual(flush);
    }
        
    public final void takeControl(ByteCodeOutputStream byteCodeOutputStream)
	{
		assert byteCodeOutputStream != null :
			"DistinctValue::takeControl(): byteCodeOutputStream is null.";
			
		m_provider.takeControl(byteCodeOutputStream);
	}
	
	public final boolean isSingleton()
	{
		return m_provider.isSingleton();
	}
	
	public final void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_provider.push(compilerCache, byteCodeOutputStream);
	}
	
	public final int getType()
	{
		return m_provider.getType();
	}
	
	public final Source getOrigin()
	{
		return this;
	}
	
	public final boolean isDependent()
	{
        return true;
	}
	
    public void resetProvider(CompilerCache compilerCache,
		ByteCodeOutputStream byteCodeOutputStream)
	{
		// The filter is flushed only when a reset is required, before the provider itself is
		// reset.
		if (isResetRequired())
		{
			assert compilerCache != null :
				"DistinctValue::resetProvider(): compilerCache is null.";
			assert byteCodeOutputStream != null :
				"DistinctValue::resetProvider(): byteCodeOutputStream is null.";
			
			ConstantPool constantPool = compilerCache.getConstantPool();
			
			assert constantPool != null :
				"DistinctValue::resetProvider(): constantPool is null.";
			
			short distinctFilter = constantPool.addClass(HashDistinctFilter.CLASS);
			short flush = constantPool.addMethodRef(
				distinctFilter, HashDistinctFilter.FLUSH);
			
			CodeGenerator.aLoad(byteCodeOutputStream, getFilterIndex(compilerCache));
			byteCodeOutputStream.invokeVirtual(flush);
		}
		
		m_provider.reset(compilerCache, byteCodeOutputStream);
	}
	
	/** A reset of this step re-reads its input, so the input must reset too. */
	public void require(int feature)
	{
		super.require(feature);
		if (feature == Provider.RESET)
			m_provider.require(Provider.RESET);
	}
	
	/** The distinct values are counted here, not the input's items. */
	public Provider getBase()
	{
		return this;
	}
	
	/**
	 * Returns the comparison method for the input type.
	 */
	protected short dispatch(ConstantPool constantPool)
	{
		assert constantPool != null : "Compare::dispatch(): constantPool is null.";
		
		// Dispatch on the input value type.
		final int dataType = m_provider.getType();

		short cls, method;
		
		// Untyped input and any type not listed below use the dynamic equal comparison.
		if (AnalysisTools.isUntyped(dataType))
		{
			cls = constantPool.addClass(Compare.DYNAMIC);
			method = constantPool.addMethodRef(
				cls, "equal", Compare.DYNAMIC_COMPARE_DESCRIPTOR);
		}
		else if (AnalysisTools.conformDataType(
            dataType, 48))
		{
			cls = constantPool.addClass(Compare.STRINGS);
			method = constantPool.addMethodRef(
				cls, "compare", Compare.STRING_COMPARE_DESCRIPTOR);
		}
		else if (AnalysisTools.conformDataType(dataType, TypedValue.XS_INTEGER))
		{
			cls = constantPool.addClass(Compare.NUMERICS);
			method = constantPool.addMethodRef(
				cls, "compare", Compare.NUMERIC_COMPARE_DESCRIPTOR);
		}
		else if (AnalysisTools.conformDataType(dataType, TypedValue.XS_DECIMAL))
		{
			cls = constantPool.addClass(Compare.NUMERICS);
			method = constantPool.addMethodRef(cls, "compare",
				Compare.NUMERIC_COMPARE_DESCRIPTOR);
		}
		else
		{
			switch (dataType)
			{			
				case TypedValue.XS_FLOAT :
				{
					cls = constantPool.addClass(Compare.NUMERICS);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.FLOAT_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XS_DOUBLE :
				{
					cls = constantPool.addClass(Compare.NUMERICS);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.DOUBLE_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XS_DATE :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.DATE_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XS_DATE_TIME :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.DATETIME_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XS_TIME :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.TIME_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XDT_YEAR_MONTH_DURATION :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(cls, "compare",
						Compare.YEARMONTHDURATION_COMPARE_DESCRIPTOR);
					break;
				}
				case TypedValue.XDT_DAY_TIME_DURATION :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(cls, "compare",
						Compare.DAYTIMEDURATION_COMPARE_DESCRIPTOR);
					break;
				}
				case 27 :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.GYEARMONTH_COMPARE_DESCRIPTOR);
					break;
				}
				case 26 :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.GYEAR_COMPARE_DESCRIPTOR);
					break;
				}
				case 25 :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.GMONTHDAY_COMPARE_DESCRIPTOR);
					break;
				}
				case 23 :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.GDAY_COMPARE_DESCRIPTOR);
					break;
				}
				case 24 :
				{
					cls = constantPool.addClass(Compare.DATES);
					method = constantPool.addMethodRef(
						cls, "compare", Compare.GMONTH_COMPARE_DESCRIPTOR);
					break;
				}
				default :
				{ 
					cls = constantPool.addClass(Compare.DYNAMIC);
					method = constantPool.addMethodRef(
						cls, "equal", Compare.DYNAMIC_COMPARE_DESCRIPTOR);
					break; 
				}
			}
		}
		
		return method;
	}
	
    /** get the queriableIndex from the last source, e.g. the queriable object */
    public int getQueriableIndex()
    {
        return m_provider.getOrigin().getQueriableIndex();
    }
    
	/** Indicates that this provider should cast, regardless of its type. */
	public final void forceCast()
	{
		m_forceCast = true;
	}

	/**
	 * Returns the local variable index of the distinct filter, allocating it
	 * on first use.
	 */
	protected final short getFilterIndex(CompilerCache compilerCache)
	{
		assert compilerCache != null :
			"DistinctValue::getFilterIndex(): compilerCache is null.";
			
		// A slot index of zero or less means none has been allocated yet; the first call claims a
		// free local and later calls reuse it.
		if (m_filter <= 0)
			m_filter = compilerCache.useFreeLocalIndex();
			
		return m_filter;
	}
	
	/**
	 * Perform runtime-type check.
	 */
	protected void typeCheck(
		CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream, short type)
	{
		// Untyped values are cast from their string form when their type id is 4 or 2; other type
		// ids pass through unchanged.
		if (m_isUntyped)
		{
			ConstantPool constantPool = compilerCache.getConstantPool();
			
			// Common constants.
			short typedValue = constantPool.addClass(
				AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.TYPED_VALUE]);
			short getType = constantPool.addInterfaceMethodRef(
				typedValue, XMLTypes.GET_TYPE_ID);
		
			// Saved branch target.
			int text;
		
			// Get the type id of the input value.
			byteCodeOutputStream.write(89); // dup
			byteCodeOutputStream.invokeInterface(getType, 0);
			byteCodeOutputStream.write(89); // dup
			CodeGenerator.pushInteger(4, byteCodeOutputStream, constantPool);
			// For type id 4 the extra type id copy is still on the stack and is popped at the text
			// target; for type id 2 both copies were consumed by the comparisons.
			byteCodeOutputStream.write(-97); // if_icmpeq
			text = byteCodeOutputStream.leap();
			CodeGenerator.pushInteger(2, byteCodeOutputStream, constantPool);
			byteCodeOutputStream.write(-97); // if_icmpeq
			int elem = byteCodeOutputStream.leap();
	
			byteCodeOutputStream.write(-89); // goto
			int skip = byteCodeOutputStream.leap();
					
			// Branch target: drop the remaining type id.
			byteCodeOutputStream.land(text);
			byteCodeOutputStream.write(87); // pop
					
			// Branch target.
			byteCodeOutputStream.land(elem);

			// Cast the value through a string temporary.
			CodeGenerator.aLoad(byteCodeOutputStream, compilerCache.getLocalInstance(48, false));
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(95); // swap
			byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
			
			byteCodeOutputStream.land(skip);
		}
		else if (!m_forceCast && 
					AnalysisTools.subClassOf(m_provider.getType(), getType()))
		{
			byteCodeOutputStream.checkCast(type);
		}
		else
		{
			CodeGenerator.aLoad(byteCodeOutputStream, compilerCache.getLocalInstance(getType(), false));
			byteCodeOutputStream.write(90); // dup_x1
			byteCodeOutputStream.write(95); // swap
			
			byteCodeOutputStream.write(
				AbstractPhysicalStep.useMethod(AbstractPhysicalStep.TV_CAST_FROM, compilerCache));
		}
	}
}
