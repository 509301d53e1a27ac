/*
 * Generates bytecode for a reference whose value comes from one of several slot providers held in
 * a list. update(index) loads the chosen slot into this reference's local, or an empty sequence
 * when the slot is null, and then does the same along a chain of derived references. directImpl
 * and getIndirect build derived VirtualReferences by deriving every non-null slot the same way and
 * keeping null slots null. Each derived reference is appended to the chain with setNextRef, so one
 * update call fills them all from the same index. preamble emits each slot's preamble and clears
 * the local.
 */
package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

import java.util.ArrayList;

public class VirtualReference extends AbstractReference
{
    /**
     * Handed unchanged to every reference derived by directImpl and getIndirect.
     */
    private Refinable m_supplier;
    /**
     * Holds one provider per slot, indexed by the index given to update(). A null entry stands for
     * an empty slot and stays null in derived lists, so each derived list has the same length and
     * the same index picks matching slots.
     */
    private ArrayList m_references;
    /**
     * Head of a singly linked chain of derived references. setNextRef appends at its end, and
     * update() walks the chain.
     */
    private VirtualReference m_nextRef;
    public VirtualReference(CharArrayReference lexical, Refinable supplier, Refinable parent,
                            ArrayList references, int axis, boolean indirect)
    {
        this(lexical, supplier, parent, references, axis, indirect, false, Refinable.INCLUDE_ALL);
    }
    public VirtualReference(CharArrayReference lexical, Refinable supplier, Refinable parent,
                            ArrayList references, int axis, boolean indirect, boolean isExactlyOne,
                            MetaReferenceSet included)
    {
        super(lexical, axis, indirect, included, isExactlyOne);
        m_supplier         = supplier;
        m_references       = references;
        m_setsEntryPoint   = true;
        // preamble compares against this mode: while it stays VIRTUAL, slots keep their own input
        // mode.
        m_inputMode        = InputMode.VIRTUAL;
        setParent(parent);
    }
	  /**
	   * Derives a reference for the given axis, mode and type by calling direct on each slot. When
	   * the included set is empty, every slot becomes null, so the result loads only empty
	   * sequences. The new reference has this one as parent and joins the update chain.
	   */
	  protected final AbstractReference directImpl( CharArrayReference lexical,
	                                                int axis,
	                                                int inputMode,
	                                                MetaReferenceSet included,
	                                                int type )
	   {
			int count = m_references.size();
        ArrayList childReferences   = new ArrayList();
		       ChildReference next;
					 for( int i = 0 ; i < count ; i++ )
					 {
						  next = (ChildReference )m_references.get(i);
              if (next == null || included.isEmpty())
              {
                  childReferences.add(null);
              }
              else
              {
                  childReferences.add(next.direct(lexical,axis,inputMode,included,type));
              }
					 }

		   VirtualReference virtualReference = new VirtualReference(lexical,m_supplier,this, 
		                                                            childReferences,axis,false, false, included);
		   setNextRef( virtualReference );
		   return( virtualReference );
	}						
    /**
     * Slot preambles are emitted before this reference's local is set to null and before the
     * superclass preamble, so each slot's setup comes first.
     */
    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream code)
    {

        int                 count           = m_references.size();
        Provider        provider;
        AbstractReference   next;
        for (int i = 0; i < count; i++)
        {
            provider = (Provider)m_references.get(i);
            if (provider != null)
            {
                // A refinable slot takes on this reference's input mode only once that mode is no
                // longer VIRTUAL.
                if ((m_inputMode != InputMode.VIRTUAL) && 
                     provider.isRefinable())
                {
                    next = (AbstractReference)provider;
                    next.setInputMode(m_inputMode);
                }         
                provider.preamble(cache, code);
            }
        }
        // aconst_null
        code.write(1);
        // Starts the value local at null; update() later overwrites it with a slot's value.
        CodeGenerator.aStore(code, getValueIndex(cache));
        return(super.preamble(cache, code));
    }
    
    /**
     * Returns true: the reference stands for one slot at a time, as the sequence's loop updates it.
     *
     * @return true.
     */
    public boolean isDependent()
    {
        return(true);
    }

    protected CharArrayReference getLocalName()
    {
        return(LOCAL_NAME);
    }
    /**
     * Builds an indirect SELF-axis copy whose slots are the slots' own indirect forms, with nulls
     * kept. An exactly-one copy has this reference as parent; otherwise it shares this one's
     * parent. The copy is registered with addReference and joins the update chain.
     */
    public Refinable getIndirect(int inputMode, int type, boolean isExactlyOne)
    {
        int             count       = m_references.size();
        ArrayList       references  = new ArrayList();
        VirtualReference result;
        for (int i = 0; i < count; i++)
        {
            ChildReference next = (ChildReference)m_references.get(i);
            if (next == null)
            {
                references.add(null);
            }
            else
            {
                references.add(next.getIndirect(inputMode,type,isExactlyOne));
            }
        }
        if (isExactlyOne)
        {
            result = new VirtualReference(getLexicalForm(),m_supplier,this,
                                          references,AxisTypes.SELF,true, isExactlyOne, Refinable.INCLUDE_ALL);
        }
        else
        {
            result = new VirtualReference(getLexicalForm(),m_supplier,m_parent,
                                          references,AxisTypes.SELF,true, isExactlyOne, Refinable.INCLUDE_ALL);
        }
        // Like its slots, the copy gives values of the type asked for.
        result.setType(type);
        addReference(result);
        setNextRef(result);
        return(result);
    }
    public void require(int feature)
    {
        int             count   = m_references.size();
        Provider        next;
        for (int i = 0; i < count; i++)
        {
            next = (Provider)m_references.get(i);
            if (next != null)
            {
               next.require(feature);
            }
        }
        // The reference itself takes the requirement too, e.g. a reset when it is re-read in a loop.
        super.require(feature);
    }
	  /**
	   * Example: with slots [p0, null], index 1 emits the EmptySequence getter and stores its
	   * result, while index 0 references or pushes p0 instead. Chained references then repeat this
	   * with their own slot at the same index. An index outside the list makes ArrayList.get
	   * throw.
	   */
	  public void update(ByteCodeOutputStream byteCodeOutputStream, 
			                 CompilerCache compilerCache, 
			                 int index) 
	  {
        Provider provider;
         
        if( !isRendered() )
        {
          // Removed from the plan, as when an equal cached path serves it: its children were
          // never loaded and nothing reads its local, so only the chained references are updated.
          if( m_nextRef != null )
          {
            m_nextRef.update( byteCodeOutputStream, compilerCache, index );
          }
          return;
        }
        provider = (Provider )m_references.get(index);
        if( provider != null )
        {
          // Refinable slots are loaded through reference(); other providers push their value.
          if( provider.isRefinable() )
          {
            ( (Refinable )provider ).reference( byteCodeOutputStream, compilerCache );
          }
          else
          {
            provider.push( compilerCache, byteCodeOutputStream );
          }
        }
        else
        {
            ConstantPool constantPool = compilerCache.getConstantPool();
            // invokestatic
            byteCodeOutputStream.write(-72);
            // A null slot yields the empty sequence returned by EmptySequence's static getter.
            byteCodeOutputStream.appendShort(constantPool.addMethodRef(constantPool.addClass(EmptySequence.CP_NAME),
                                                                       EmptySequence.GET_NAME,EmptySequence.GET_DESCRIPTOR));
        }
        CodeGenerator.aStore(byteCodeOutputStream,getValueIndex(compilerCache));
        if ( m_nextRef != null )
        {
            m_nextRef.update(byteCodeOutputStream, compilerCache, index);
        }

	  }						
    public final void setType(int type)
    {
        m_type = type;
    }
    /**
     * Appends recursively at the tail. After A.setNextRef(B) and A.setNextRef(C), A points to B
     * and B points to C, so update on A reaches both.
     */
    public void setNextRef( VirtualReference reference)
    {
		   if( m_nextRef == null )
			 {
            m_nextRef = reference;
			 }
			 else
			 {
					m_nextRef.setNextRef( reference );
			 }
    }
    private static final CharString LOCAL_NAME = new CharString("virtual-reference");
}
