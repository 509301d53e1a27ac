package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.SaveAtomic;

/**
 * SubSequence restricts the values of a Provider to a range of positions.
 */
public class SubSequence extends AbstractProvider implements Refinable {
  
  /**
   * SubSequence related Provider.
   */
  private final Provider m_provider;
  
  /**
   * SaveAtomic lower bound.
   */
  private final SaveAtomic m_lower;
  
  /**
   * SaveAtomic upper bound.
   */
  private final SaveAtomic m_upper;
  
	/**
	 * Index of the local variable upper bound.
	 */
	private short m_upperIndex;
	
	/**
	 * Index of the local variable lower bound.
	 */
	private short m_lowerIndex;

	/**
	 * Index of the local variable for the current position.
	 */
	private short m_currentIndex;
	
	
	/**
	 * Index of the local variable for the first-pass flag.
	 */
	private short m_passIndex;
	
	
  /**
   * Local name for any subsequence step.
   */
  private static final CharArrayReference LOCAL_NAME = new CharString("subsequence");

  /**
   * Constructor.
   */
  public SubSequence(CharArrayReference lexical, Provider provider, SaveAtomic lower, SaveAtomic upper) {
		super(lexical);
		
		assert provider != null : "SubSequence(): provider is null.";
		assert lower != null : "SubSequence(): lower is null.";
		
		m_provider = provider;
    m_lower = lower;
    m_upper = upper;
	}

	public final void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) 
				throws TLException {
    outputSequence.storeElement(Physical.NAMESPACE_PREFIX, 
        nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
	}
  
  /**
	 * Stack usage of the SubSequence Provider is 5.
	 * @return short stack usage.
	 */
	public final short getStackUsage() {
		return 5;
	}

	/**
	 * Net stack usage of the SubSequence Provider is -2.
	 * @return short stack net usage.
	 */
	public final short getStackNetUsage() {
		return -2;
	}
  
	/**
   * Initialize the position, the bounds and the first-pass flag.
	 * @param compilerCache Cache of compilation artifacts.
	 * @param byteCodeOutputStream ByteCode structure in which to append code.
	 * @return ByteCodeOutputStream in which the compiled code for this step is appended.
	 */
	public final ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    // A singleton provider uses none of these locals, so none are initialized.
    if (! m_provider.isSingleton()) {
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_currentIndex);
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_lowerIndex);
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_upperIndex);
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
    }

		return byteCodeOutputStream;
	}

  public final ByteCodeOutputStream render(final CompilerCache compilerCache, 
      final ByteCodeOutputStream byteCodeOutputStream) {
		
    if (m_provider.isSingleton()) {
      // For a singleton this index holds the replacement value for a rejected item, not the
      // first-pass flag.
      m_passIndex = compilerCache.getLocalInstance(m_provider.getType(), true);

      m_lower.push(byteCodeOutputStream);
			extractIntValue(compilerCache, byteCodeOutputStream, m_lower.getType());

      // Not pass when the lower bound is greater than 1
      byteCodeOutputStream.write(4);
      byteCodeOutputStream.write(-93); // if_icmpgt
			int first = byteCodeOutputStream.leap();

      int second = -1;
      if(m_upper != null) {
        m_upper.push(byteCodeOutputStream);
			  extractIntValue(compilerCache, byteCodeOutputStream, m_upper.getType());
        
        // Not pass when the length is 1 minus the lower bound or less, so that lower plus length,
        // the exclusive end, is 1 or less
        byteCodeOutputStream.write(4);
        m_lower.push(byteCodeOutputStream);
        extractIntValue(compilerCache, byteCodeOutputStream, m_lower.getType());
        byteCodeOutputStream.write(100); // isub
        byteCodeOutputStream.write(-92); // if_icmple
        second = byteCodeOutputStream.leap();
      }
      
      // Pass
      byteCodeOutputStream.write(-89); // goto
      int last = byteCodeOutputStream.leap();
     
      byteCodeOutputStream.land(first);
      if (m_upper != null) {
        byteCodeOutputStream.land(second);
      }
      
      // Not pass
      byteCodeOutputStream.write(87); // pop
      CodeGenerator.aLoad(byteCodeOutputStream, m_passIndex);
      
      byteCodeOutputStream.land(last);
    } else {
      m_passIndex = compilerCache.useFreeLocalIndex();
      m_currentIndex = compilerCache.useFreeLocalIndex();
      m_lowerIndex = compilerCache.useFreeLocalIndex();
      m_upperIndex = compilerCache.useFreeLocalIndex();

      compilerCache.addInitializer(this);

      // leave with the status when the provider has no more value.
      byteCodeOutputStream.write(89); // dup
      byteCodeOutputStream.write(-103); // ifeq
      int exit = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(87); // pop
      // first pass processing
      CodeGenerator.iLoad(byteCodeOutputStream, m_passIndex);
      byteCodeOutputStream.write(-102); // ifne
      int passed = byteCodeOutputStream.leap();
      byteCodeOutputStream.write(4); // iconst_1
      // Bounds are computed only once per pass; the flag stays set until resetProvider clears it.
      CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
      // calculate bounds at this opportunity.
      if (m_upper == null) {
        // Without a length, half of Integer.MAX_VALUE is used so that adding a lower bound up to
        // that size cannot overflow int.
        CodeGenerator.pushInteger(Integer.MAX_VALUE >> 1, byteCodeOutputStream, compilerCache.getConstantPool());
      } else {
        m_upper.push(byteCodeOutputStream);
        extractIntValue(compilerCache, byteCodeOutputStream, m_upper.getType());
        // A longer length, such as INF, is cut to the same half so that the end cannot overflow.
        CodeGenerator.pushInteger(Integer.MAX_VALUE >> 1, byteCodeOutputStream, compilerCache.getConstantPool());
        CodeGenerator.invokeStatic("java/lang/Math", "min", "(II)I", byteCodeOutputStream, compilerCache.getConstantPool());
      }
      m_lower.push(byteCodeOutputStream);
      extractIntValue(compilerCache, byteCodeOutputStream, m_lower.getType());
      byteCodeOutputStream.write(89); // dup
      CodeGenerator.iStore(byteCodeOutputStream, m_lowerIndex);
      // The exclusive end is lower plus length: lower 2 and length 3 give end 5, so positions 2, 3
      // and 4 are kept.
      byteCodeOutputStream.write(96); // iadd
      CodeGenerator.iStore(byteCodeOutputStream, m_upperIndex);
      byteCodeOutputStream.land(passed);
      // index increment
      if (m_currentIndex > 0xFF) {
        byteCodeOutputStream.write(-60); // wide
        byteCodeOutputStream.write(-124); // iinc
        byteCodeOutputStream.appendShort(m_currentIndex);
        byteCodeOutputStream.appendShort(1);
      } else {
        byteCodeOutputStream.write(-124); // iinc
        byteCodeOutputStream.write(m_currentIndex);
        byteCodeOutputStream.write(1);
      }
      // current < lower
      CodeGenerator.iLoad(byteCodeOutputStream, m_currentIndex);
      byteCodeOutputStream.write(89); // dup
      CodeGenerator.iLoad(byteCodeOutputStream, m_lowerIndex);
      // Positions are counted from 1 after the increment, so with lower 3 the first two values are
      // skipped here and the third is kept.
      byteCodeOutputStream.write(-94); // if_icmpge
      int atOrAboveLower = byteCodeOutputStream.leap();
      // drop value and position, get next from previous one.
      byteCodeOutputStream.write(88); // pop2
      byteCodeOutputStream.write(-89); // goto
      m_provider.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(atOrAboveLower);
      // current >= upper
      CodeGenerator.iLoad(byteCodeOutputStream, m_upperIndex);
      byteCodeOutputStream.write(-95); // if_icmplt
      int wp = byteCodeOutputStream.leap();
      // Only the position remains above the value; popping it leaves the value so that iconst_1
      // can add an up status.
      byteCodeOutputStream.write(87); // pop
      // get next from previous one.
      byteCodeOutputStream.write(-89); // goto
      m_provider.takeControl(byteCodeOutputStream);
      byteCodeOutputStream.land(wp);
      byteCodeOutputStream.write(4); // iconst_1
      // The exhausted path lands here with its zero status already on the stack, so both exits
      // leave the same stack shape.
      byteCodeOutputStream.land(exit);
    }

		return byteCodeOutputStream;
	}

  public void takeControl(ByteCodeOutputStream byteCodeOutputStream) {
    m_provider.takeControl(byteCodeOutputStream);
  }

  public final boolean isSingleton() {
    return m_provider.isSingleton();
  }

  public final boolean isRefinable() {
    return m_provider.isRefinable();
  }

  /**
   * Its items are those of its input that it keeps, one per pass, so a consumer stores them.
   * @return <code>true</code>
   */
  public final boolean isDependent() {
    return true;
  }

	public final void push(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
		m_provider.push(compilerCache, byteCodeOutputStream);
	}

  public final int getType() {
    return m_provider.getType();
  }

	public final Provider indirect(final int inputMode, final int type, final boolean isExactlyOne) {
		// A refinable input's view reads the item this step passes in the mode asked for; another
		// input's view may be of a single value below it, so this step's item is viewed instead.
		return m_provider.isRefinable() ? m_provider.indirect(inputMode, type, isExactlyOne)
			: new Indirect(this, isExactlyOne);
	}	

  /**
   * The kept items are counted here, not the input's items.
   * @see com.drabenix.xquery.plan.physical.Provider#getBase()
   */
  public final Provider getBase() {
    return this;
  }

  /**
   * @see com.drabenix.xquery.plan.physical.Provider#getActual()
   */
  public final Provider getActual() {
    return m_provider.getActual();
  }

  /**
   * @see com.drabenix.xquery.plan.physical.Provider#require(int)
   */
  public final void require(int feature) {
    m_provider.require(feature);
  }
  
  /**
   * Clearing the flag and position makes the next pass recompute the bounds and count from 1
   * again; the bounds locals are left as they are.
   */
  public void resetProvider(final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream) {
    if (! m_provider.isSingleton()) {
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
      byteCodeOutputStream.write(3);
      CodeGenerator.iStore(byteCodeOutputStream, m_currentIndex);
    }
    m_provider.reset(compilerCache, byteCodeOutputStream);
    m_lower.reset(compilerCache, byteCodeOutputStream);
    if (m_upper != null) {
      m_upper.reset(compilerCache, byteCodeOutputStream);
    }
	}
  
  public final ChildReference direct(final CharArrayReference lexical, final int axis, 
      final int inputMode, final MetaReferenceSet included, final int type) {
    // This and the following Refinable calls assume the wrapped provider implements Refinable;
    // otherwise the cast throws ClassCastException.
    final ChildReference childReference = ((Refinable) m_provider).direct(lexical, axis, inputMode, included, type);
    childReference.setParent(this);
    return childReference;
  }
  
	public final void reference(final ByteCodeOutputStream byteCodeOutputStream, final CompilerCache compilerCache) {
    ((Refinable) m_provider).reference(byteCodeOutputStream, compilerCache);
  }
  
  public final boolean isSingleBinding() {
    return ((Refinable) m_provider).isSingleBinding();
  }
  
  public final MetaReferenceSet getIncluded() {
    return ((Refinable) m_provider).getIncluded();
  }
  
  public boolean isChildReference() {
		return false;
	}
  
  private void extractIntValue(CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream, 
      int dataType) {
    final ConstantPool constantPool = compilerCache.getConstantPool();
    // Bounds may arrive as decimal, float or double values; each is cast and turned into an int,
    // and other types are left as they are.
    if (AnalysisTools.conformDataType(dataType, TypedValue.XS_DECIMAL)) {
      final short decimalClassIndex = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_DECIMAL]);
      final short getIntegerValueIndex = constantPool.addMethodRef(decimalClassIndex, XMLTypes.GET_INTEGER_VALUE);
      byteCodeOutputStream.checkCast(decimalClassIndex);
      byteCodeOutputStream.invokeVirtual(getIntegerValueIndex);
    } else if (AnalysisTools.conformDataType(dataType, TypedValue.XS_FLOAT)) {
      final short floatClassIndex = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_FLOAT]);
      final short getRoundedValueIndex = constantPool.addMethodRef(floatClassIndex, XMLTypes.GET_ROUNDED_VALUE_F);
      byteCodeOutputStream.checkCast(floatClassIndex);
      byteCodeOutputStream.invokeVirtual(getRoundedValueIndex);
    } else if (AnalysisTools.conformDataType(dataType, TypedValue.XS_DOUBLE)) {
      final short doubleClassIndex = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[TypedValue.XS_DOUBLE]);
      final short getRoundedValueIndex = constantPool.addMethodRef(doubleClassIndex, XMLTypes.GET_ROUNDED_VALUE_D);
      byteCodeOutputStream.checkCast(doubleClassIndex);
      byteCodeOutputStream.invokeVirtual(getRoundedValueIndex);
    }
	}
	
}
