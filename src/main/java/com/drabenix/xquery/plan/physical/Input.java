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
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.functions.LocalReference;

import java.util.Iterator;

/**
 * Representation of an input based on a user supplied stream.
 */
public class Input extends AbstractDataSource 
{
    /**
     * If true this expression supplies types content.
     * Otherwise, the contnt type is the default one.
     */
    private final boolean           m_isContentTypeSupplied;
	/** 
	 * Argument specifiying the URI identifying the document.
	 * If null this is the default document being queried.
	 */
	private final Provider          m_uriArgument;
	/** Argument specifying a content type. */
	private final Provider          m_contentTypeArgument;
    /**
     * Gets the symbol for the the name associated with this representation.
     */
    private static final CharArrayReference INPUT = new CharString ("input");

    
	/**
	 * Creates this representation.
	 * @param lexical  resource lexical identification
	 * @param inputMode  desired form of input (attribute, element, etc.)
	 * @param isContentTypeSupplied flag indicating if a content type was
	 * supplied as an argument.
	 * @param uriArgument the PhysicalStep providing the document URI or null
	 * @param contentTypeArgument the values of the types by which 
	 * to interpret the stream.
	 */
	public Input 
		(
		CharArrayReference lexical, 
		int                inputMode,
		boolean            isContentTypeSupplied,
		Provider           uriArgument,
		Provider           contentTypeArgument
		)
	{
		super (lexical, inputMode);
		
		m_isContentTypeSupplied = isContentTypeSupplied;
		m_uriArgument           = uriArgument;
		m_contentTypeArgument   = contentTypeArgument;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.Provider#getOrigin ()
	 */
    public Source getOrigin ()
    {
    	// An input is its own origin, which is what optimize compares against when deciding to
    	// absorb a following reference.
    	return this;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.AbstractDataSource
     *      getQueriableIndex ()
     */
    public final int getQueriableIndex ()
    {
        /* This should NEVER be referenced indirectly. */
        return -1;
    }

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.Refinable#isRefinable ()
	 */
    public final boolean isRefinable ()
    {
    	return true;
    }
    
    /**
     * Returns true if this step depends on the context being iterated.
     * @return true if this step depends on the context being iterated.
     */
    public boolean isDependent ()
    {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.AbstractDataSource
     *     render
     *     (
     *     QNameTable, 
     *     OutputSequence, 
     *     int
     *     )
     */
    public void render
        (
        QNameTable      nameTable, 
        OutputSequence  outputSequence, 
        int             level
        ) throws TLException
    {
        assert nameTable != null
            : "PhysicalLoadDocument::render(): nameTable is null.";
        assert outputSequence != null
            : "PhysicalLoadDocument::render(): outputSequence is null.";
        
        QName input = nameTable.get (Physical.NAMESPACE_URI, INPUT);

        // The element is closed immediately only when there is no subsumed reference to render as
        // its child.
        outputSequence.storeElement 
            (Physical.NAMESPACE_PREFIX, input, level, null, m_reference == null);
            
        if (m_reference != null)
        {
            m_reference.render (nameTable, outputSequence, level + 1);
        }
    }
        
    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.Optimize#optimize ()
     */
    public PhysicalStep optimize ()
    {
        PlanStep next = next ();

        if 
        (
        next != null
        &&
        next.getDisposition () == Disposition.SEQUENCE
        )
        {
            AbstractReference reference = (AbstractReference) next;

            // A following 's' step that reads directly from this input is folded into it, unless
            // the input is pinned. The reference is unlinked from the plan chain before being
            // subsumed.
            if (reference.getOrigin () == this && !isPinned ())
            {
                PlanStep nextNext = next.next ();
                setNext (nextNext);
                
                if (nextNext != null)
                {
                    nextNext.setPrevious (this);
                }
                
                subsume (reference);
            }
        }

        return this;
    }

    /** @return Provider  type */
    public final int getType ()
    {
        return 1;
    }

    /**
     * Returns true if this input is non-optional node input. 
     * @return true if this input is non-optional node input.
     */
    public boolean isSingleBinding ()
    {
    	// With no subsumed reference the input is treated as non-optional node input.
    	return m_reference == null;
    }
    
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep
	 *     render
	 *     (
	 *     CompilerCache, 
	 *     ByteCodeOutputStream
	 *     )
	 */
	public ByteCodeOutputStream render 
		(
		CompilerCache        compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream
		)
	{
		assert compilerCache != null
			: "BindDocument::render(): compilerCache is null.";
		assert byteCodeOutputStream != null
			: "BindDocument::render(): byteCodeOutputStream is null.";

		compilerCache.addInitializer (this);
		
		ConstantPool constantPool = compilerCache.getConstantPool ();
		short dynamicContext = 
		    constantPool.addClass (DynamicContext.CLASS);        
        short getUserStream = 
            constantPool.addMethodRef (dynamicContext, DynamicContext.GET_USER_STREAM);                
        
        // Without a URI argument, an integer of 1 is built on the local integer instance and used
        // as the document argument for getUserStream.
        if (m_uriArgument == null)
        {
            short xmlTypes = 
                constantPool.addClass (CLASS_NAMES [TypedValue.XS_INTEGER]);        
            short attachInteger = 
                constantPool.addMethodRef (xmlTypes, XMLTypes.ATTACH_INTEGER);        

            CodeGenerator.aLoad 
        	        (
        	        byteCodeOutputStream, 
        	        compilerCache.getLocalInstance (TypedValue.XS_INTEGER, false)
        	        );
            byteCodeOutputStream.write (DUP); 
            byteCodeOutputStream.write (ICONST_1);
            byteCodeOutputStream.invokeVirtual (attachInteger);
        }
        
        if (!m_isContentTypeSupplied)
        {
            // A null stands in for the content type so getUserStream always receives the same
            // number of arguments.
            byteCodeOutputStream.write (ACONST_NULL);
        }
        
        /* 
         * Make sure any prior 'non-resetable' stream is closed.
         */
        CodeGenerator.aLoad (byteCodeOutputStream, getSequenceIndex (compilerCache)); 
        // A stream left open from an earlier pass is ended and the slot nulled before a new one is
        // opened; skipping this would leave the prior stream open.
        byteCodeOutputStream.write (IFNULL);
        
        int ifBranch = byteCodeOutputStream.leap ();
        
        CodeGenerator.aLoad (byteCodeOutputStream, getSequenceIndex (compilerCache)); 
        byteCodeOutputStream.write 
            (useMethod (INPUT_END, compilerCache)); // Doesn't pop semantics.

        byteCodeOutputStream.write (ACONST_NULL);
        
        CodeGenerator.aStore (byteCodeOutputStream, getSequenceIndex (compilerCache));
        
        byteCodeOutputStream.land (ifBranch);
        // Local 1 is loaded and moved below the two arguments already on the stack so the call
        // receives its receiver first.
        CodeGenerator.aLoad (byteCodeOutputStream, (short) 1);
        byteCodeOutputStream.write (DUP_X2); // Order.
        byteCodeOutputStream.write (POP);
        byteCodeOutputStream.invokeVirtual (getUserStream);
        
        define (byteCodeOutputStream, compilerCache, constantPool);

        CodeGenerator.aStore 
            (byteCodeOutputStream, getSequenceIndex (compilerCache));

        if (m_uriArgument != null)
        {
            // The arguments are reset after the stream is built so they can be evaluated again on
            // the next pass.
            m_uriArgument.reset (compilerCache, byteCodeOutputStream);
        }
        
        if (m_contentTypeArgument != null)
        {
            m_contentTypeArgument.reset (compilerCache, byteCodeOutputStream);
        }
        
        setEntryPoint (byteCodeOutputStream, compilerCache);

        CodeGenerator.aLoad (byteCodeOutputStream, getSequenceIndex (compilerCache));
        byteCodeOutputStream.write (DUP);
        byteCodeOutputStream.write (useMethod (INPUT_NEXT, compilerCache));

        if (Debug.DEBUG)
        {
            Debug.render 
                (
                compilerCache, 
                byteCodeOutputStream, 
                byteCodeOutputStream.size (),
                Debug.REPORT_INT
                );
        }
        
		return byteCodeOutputStream;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage ()
	 */
	public short getStackUsage ()
	{
		// Peak of four words while the receiver and the two arguments are being reordered.
		return 4;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage ()
	 */
	public short getStackNetUsage ()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.plan.physical.PhysicalStep
	 *     preamble 
	 *     (
	 *     CompilerCache, 
	 *     ByteCodeOutputStream
	 *     )
	 */
	public ByteCodeOutputStream preamble 
		(
		CompilerCache        compilerCache, 
		ByteCodeOutputStream byteCodeOutputStream
		)
	{
		/*
		 * We always reset the cursor to null so that when
		 * the last writer in a return pipeline if on attribute
		 * input won't try to end an already closed stream. 
		 */
		
        byteCodeOutputStream.write (ACONST_NULL);
        // Clearing the slot here means the null check in render and cleanUp skips ending a stream
        // on the first pass.
        CodeGenerator.aStore (byteCodeOutputStream, getSequenceIndex (compilerCache));
        
		return super.preamble (compilerCache, byteCodeOutputStream);
	}
	
	/*
	 * Handles case where attribute attachment is deferred to last return.
	 */
    public void cleanUp 
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        /* 
         * Make sure any prior 'non-resetable' stream is closed.
         */
        CodeGenerator.aLoad (byteCodeOutputStream, getSequenceIndex (compilerCache)); 
        // Nothing is ended when no stream was ever opened or it was already cleared.
        byteCodeOutputStream.write (IFNULL);
        
        int branch = byteCodeOutputStream.leap ();
        
        ConstantPool constantPool = compilerCache.getConstantPool ();
        short dynamicUtility    = 
            constantPool.addClass(DynamicUtility.CLASS);
        short safeEnd = 
            constantPool.addMethodRef (dynamicUtility, DynamicUtility.SAFE_END);
            
        CodeGenerator.aLoad (byteCodeOutputStream, getSequenceIndex (compilerCache)); 
        byteCodeOutputStream.invokeStatic (safeEnd); 
        
        byteCodeOutputStream.land (branch);
    }
	
	/**
	 * Create a new reference from this input.
	 * @param lexical lexical identification if applicable.
	 * @param axis axis that reference represents.
	 * @param included the types the reference must match.
   	 * @param type the type desired from the provider.
	 * @param inputMode desired form of input.
	 * @param isIndirect not used by this input.
	 * @param isExactlyOne not used by this input.
	 * @return new ChildReference.
	 */
	public final ChildReference newReference
		(
		CharArrayReference lexical,
		int	               axis,
		MetaReferenceSet   included,
		int                type,
		int                inputMode,
        boolean            isIndirect,
		boolean            isExactlyOne
		)
	{
		// The isIndirect and isExactlyOne flags are ignored; references from an input are always
		// built non-indirect.
		return new LocalReference	
			(lexical, axis, included, this, type, inputMode, false);
	}

    private void define 
	    (
	    ByteCodeOutputStream byteCodeOutputStream, 
	    CompilerCache        compilerCache,
	    ConstantPool         constantPool
	    )
	{
        assert byteCodeOutputStream != null 
            : "Input::define(): byteCodeOutputStream is null.";
        assert compilerCache != null 
            : "Input::define(): compilerCache is null.";
        
        /* Duplicate cache stream.*/
        byteCodeOutputStream.write (DUP); // Runtime.
        // One copy of the stream is stored in the sequence slot, the rest stay on the stack for
        // create and start.
        byteCodeOutputStream.write (DUP); // Stream from runtime.
        CodeGenerator.aStore (byteCodeOutputStream, getSequenceIndex (compilerCache));

        /* Axis required. */
        CodeGenerator.pushInteger
            (m_reference != null ? m_reference.getAxis () : AxisTypes.CHILD, byteCodeOutputStream, constantPool);
        CodeGenerator.pushInteger (getInputMode (), byteCodeOutputStream, constantPool);
        byteCodeOutputStream.write (isResetRequired () ? ICONST_1 : ICONST_0);

        /* Leaves cache stream and context on stack. */
        byteCodeOutputStream.write 
             (useMethod (INPUT_CREATE, compilerCache));
                 
        includeMetaNodes (compilerCache, byteCodeOutputStream, getIncluded ());

        for (Iterator steps = children (); steps.hasNext ();)
        {
            ((LocalReference) steps.next ()).initialize 
                (compilerCache, byteCodeOutputStream);
        }
        
        // A copy of the stream is kept so that start can consume one while the other remains.
        byteCodeOutputStream.write (DUP);

        if (isNodeIterationRequired ())
        {
            useIterable (compilerCache, byteCodeOutputStream);
        }
        
        byteCodeOutputStream.write 
            (useMethod (INPUT_START, compilerCache));
    }
}
