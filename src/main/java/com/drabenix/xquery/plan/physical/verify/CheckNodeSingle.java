package com.drabenix.xquery.plan.physical.verify;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Verify a node value is singular.
 * 
 * <CODE>public class CheckNodeSingle extends AbstractProvider implements {@link com.drabenix.xquery.plan.physical.Provider}</CODE>
 * 
 * <P>
 * @see    com.drabenix.xquery.plan.physical.Physical
 */


public class CheckNodeSingle
    extends AbstractProvider
{
    private final Provider m_provider;
	/**
	 * Int local counting how often the sequence has been entered since the last reset; it is used
	 * only when the provider is not known to be exactly one.
	 */
	private short m_passIndex;
	/**
	 * Holds the saved UniqueId; in preamble() it is null on the exactly-one path and a new
	 * UniqueId otherwise.
	 */
	private short m_uniqueIdIndex;
/**
 Construct a CheckNodeSingle provider.
 * <P>
 * @param  lexicalForm   the lexical form of the checked expression.
 * @param  provider   the Provider of nodes.
 * 
 */
    public CheckNodeSingle(CharArrayReference lexicalForm, Provider provider)
    {
        super(lexicalForm);
        m_provider = provider;
    }



/**
 */
    public final char getDisposition()
    {
        return Disposition.VERIFY;
    }

/**
 Render a CheckNodeSingle verification step.
 * <P>
 Nothing is written to the output sequence.
 * @param  nameTable   the table of QNames populated with names used in the plan.
 * @param  outputSequence   the sequence of XML output events serializing the plan.
 * @param  depth   the nesting depth of this in the physical plan tree.
 * <P>
 * @throws <CODE>com.drabenix.error.TLException</CODE> properly handled by caller.
 */
    public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
        throws TLException
    {
	}

	/**
	 * @return    0
	 * <P>
	 Verify leaves the state of the stack after execution as before execution.
	 */
	
	public final short getStackUsage()
	{
       return 0;
    }

/**
* @return 0
* 
* <P>
* render() leaves the depth of the stack at entry to render() the same as at exit.
*/
	public final short getStackNetUsage()
	{
		return 0;
	}
	
	public ByteCodeOutputStream preamble (CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
        // An exactly-one provider stores its id straight from the input, so null is enough. The
        // other path needs a live UniqueId object to copy into.
        if (m_provider.isExactlyOne())
        {
			byteCodeOutputStream.write( ByteCode.ACONST_NULL);
			CodeGenerator.aStore(byteCodeOutputStream, m_uniqueIdIndex);
		}
		else
		{
			byteCodeOutputStream.write( ByteCode.ICONST_0);
			CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
            ConstantPool constantPool = compilerCache.getConstantPool();
		    final short UNIQUE_IDENTIFIER = constantPool.addClass(UNIQUE_ID);
        	final short CONSTRUCT_UNIQUEID = constantPool.addMethodRef(UNIQUE_IDENTIFIER, ByteCode.INIT, "()V");
			byteCodeOutputStream.write(ByteCode.NEW);
			byteCodeOutputStream.appendShort(UNIQUE_IDENTIFIER);
			byteCodeOutputStream.write(ByteCode.DUP);
			byteCodeOutputStream.invokeSpecial(CONSTRUCT_UNIQUEID);
			CodeGenerator.aStore(byteCodeOutputStream, m_uniqueIdIndex);
		}
		return byteCodeOutputStream;
	}

   
    public ByteCodeOutputStream render(
        CompilerCache compilerCache,
        ByteCodeOutputStream byteCodeOutputStream)
    {

		// Slots are taken here, and the step registers for preamble(), which writes them; render()
		// must therefore run before preamble() is emitted.
		m_uniqueIdIndex = compilerCache.useFreeLocalIndex();
		compilerCache.addInitializer(this);
        ConstantPool constantPool = compilerCache.getConstantPool();
        final short INPUT_SEQUENCE = constantPool.addClass(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.INPUT_SEQUENCE]);
        final short GET_UNIQUE_ID = constantPool.addInterfaceMethodRef(INPUT_SEQUENCE, "getUniqueId", "()Lcom/drabenix/xml/types/UniqueId;");
        if (!m_provider.isExactlyOne()) // extra validation step required
        {
 			m_passIndex = compilerCache.useFreeLocalIndex();
              final short UNIQUE_IDENTIFIER = constantPool.addClass(UNIQUE_ID);
			final short COPY_UNIQUE_ID = constantPool.addMethodRef(UNIQUE_IDENTIFIER, "copy", "(Lcom/drabenix/xml/types/UniqueId;)V");

            // A non-zero pass count means a first item was already seen; control then goes to the
            // end-of-sequence test below.
            CodeGenerator.iLoad(byteCodeOutputStream, m_passIndex);
            byteCodeOutputStream.write(ByteCode.IFNE);
		    int endGood2Pass = byteCodeOutputStream.leap();
			
			// On the first pass the counter becomes 1. A zero flag here means the sequence is
			// empty, and that raises xq-dynamic-00033.
			byteCodeOutputStream.increment(m_passIndex, 1);
			byteCodeOutputStream.write(ByteCode.IFNE);
		    int good2Pass2 = byteCodeOutputStream.leap();
			
				byteCodeOutputStream.write(ByteCode.POP);
				AbstractPhysicalStep.exception(
					"xq-dynamic-00033",
					compilerCache,
					byteCodeOutputStream,
					m_provider.getLexicalForm(),getLexicalForm());
            byteCodeOutputStream.land(good2Pass2);

			// Copies the id into the existing object rather than replacing the reference, so
			// pushUniqueId() always loads the same instance.
			byteCodeOutputStream.invokeInterface(GET_UNIQUE_ID, 0); // get uniqueId for current input sequence
			CodeGenerator.aLoad(byteCodeOutputStream, m_uniqueIdIndex); // the saved uniqueId
			byteCodeOutputStream.write(ByteCode.SWAP);
			byteCodeOutputStream.invokeVirtual(COPY_UNIQUE_ID); // copy the current uniqueId into the saved one

			byteCodeOutputStream.write(ByteCode.GOTO);
			// After the first item, control returns to the provider to check whether a second item
			// exists.
			m_provider.takeControl(byteCodeOutputStream);

            byteCodeOutputStream.land(endGood2Pass);
			// Back here on later passes: a non-zero flag means a second item exists, which raises
			// xq-dynamic-00034; a zero flag means exactly one item was seen.
			byteCodeOutputStream.write(ByteCode.IFEQ);
		    int next = byteCodeOutputStream.leap();
				byteCodeOutputStream.write(ByteCode.POP);
				AbstractPhysicalStep.exception(
					"xq-dynamic-00034",
					compilerCache,
					byteCodeOutputStream,
					m_provider.getLexicalForm(), getLexicalForm());
            byteCodeOutputStream.land(next);
            
			// Leaves a zero flag on the stack for the consumer.
			byteCodeOutputStream.write(ByteCode.ICONST_0);
        }
        else
        {
            // For an exactly-one provider, only an empty input can fail, and it raises
            // xq-dynamic-00033.
            byteCodeOutputStream.write(ByteCode.IFNE);
		    byteCodeOutputStream.leap();
			byteCodeOutputStream.write(ByteCode.POP);
			AbstractPhysicalStep.exception(
				"xq-dynamic-00033",
				compilerCache,
				byteCodeOutputStream,
				m_provider.getLexicalForm(),getLexicalForm());
            byteCodeOutputStream.land();
			byteCodeOutputStream.write(ByteCode.DUP);
            byteCodeOutputStream.invokeInterface(GET_UNIQUE_ID, 0);
			CodeGenerator.aStore(byteCodeOutputStream, m_uniqueIdIndex);
			byteCodeOutputStream.write(ByteCode.ICONST_1); // set flag and fall through

        }

        return byteCodeOutputStream;
	}
	
	public final void require(int feature)
	{
		m_provider.require(feature);
	}
	
	public final int getType()
	{
		return m_provider.getType();
	}
	
	public final  boolean isExactlyOne()
	{
		return m_provider.isExactlyOne();
	}

	/**
	 * Always false even when the provider is exactly one; the consumer must still go through the
	 * generated pass logic.
	 */
	public final  boolean isSingleton()
	{
		return false;
	}
	
	public  void push(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_provider.push(compilerCache, byteCodeOutputStream);
	}

	
	public  void reset(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
	{
		m_provider.reset(compilerCache, byteCodeOutputStream);
		// Clearing the counter lets a re-run sequence count as a first pass again; without this
		// every later run would take the second-pass branch.
		if (!m_provider.isExactlyOne())
		{
			byteCodeOutputStream.write( ByteCode.ICONST_0); // reset the counting flag
   			CodeGenerator.iStore(byteCodeOutputStream, m_passIndex);
		}
	} 
	public final void pushUniqueId( ByteCodeOutputStream byteCodeOutputStream)
	{
 		CodeGenerator.aLoad(byteCodeOutputStream, m_uniqueIdIndex);
	}

	private static final CharArrayReference UNIQUE_ID = CodeGenerator.internalizeClassName(UniqueId.class);

}
