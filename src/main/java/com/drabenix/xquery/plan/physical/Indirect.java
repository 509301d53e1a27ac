package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.ArrayList;

/**
 * Physical indirect representation.
 */
public class Indirect extends AbstractProvider implements Cached, Refinable
{
    /** Source being indirected. */
    protected Provider m_provider;
    /** Flag indicating indirect is exactly-one. */
    protected boolean  m_isSingleBinding;

    /** Local variable index of the flag used for exactly-one bindings. */
    protected short m_flagIndex;

    /** Name for this instruction. */
    private static final CharArrayReference LOCAL_NAME
            = new CharString ("indirect");
    /** Attribute "reference" symbol. */
    private static final String REFERENCE = "reference";
    /** Attribute "id" symbol. */
    private static final String ID = "id";
    /** Attribute "is-exactly-one" symbol. */
    private static final String IS_EXACTLY_ONE = "is-exactly-one";
    
    /**
     * Create this instruction.
     * @param provider the source being indirected.
     * @param isSingleBinding the indirect is exactly-one.
     */
    public Indirect (Provider provider, boolean isSingleBinding)
    {
        super (provider.getLexicalForm ());
        m_provider        = provider;
        m_isSingleBinding = isSingleBinding;
        
        // An indirect always marks an entry point, because the render paths other than the
        // singleton one call setEntryPoint to re-enter the loop.
        m_setsEntryPoint  = true;
        
        if (!isSingleBinding)
        {
            // A multi-binding indirect reads the same source more than once, so the source is told
            // up front that it must support a second consumer; a single binding only pulls one
            // item and never asks.
            provider.require (Provider.RESET);
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.QueryPlan#render
     *     (
     *     com.drabenix.util.xml.QNameTable, 
     *     com.drabenix.xml.io.OutputSequence, 
     *     int
     *     )
     */
    public void render
        (
        QNameTable     nameTable,
        OutputSequence outputSequence, 
        int            level
        ) throws TLException
    {
        assert nameTable != null
            : "Indirect::render(): nameTable is null.";
        assert outputSequence != null
            : "Indirect::render(): outputSequence is null.";
        
        QName instruction = nameTable.get 
            (Physical.NAMESPACE_URI, LOCAL_NAME);
        QName id = nameTable.get (null, ID);
        QName reference = nameTable.get (null, REFERENCE);
        QName isExactlyOne = nameTable.get (null, IS_EXACTLY_ONE);

        XSInteger integer = new XSInteger ();

        outputSequence.storeElement 
            (Physical.NAMESPACE_PREFIX, instruction, level, null, true);

        integer.attachInteger (hashCode ());
        outputSequence.storeAttribute 
            (null, id, integer, level + 1, null, null, true);
        integer.attachInteger (m_provider.hashCode ());
        outputSequence.storeAttribute 
            (null, reference, integer, level + 1, null, null, true);
        outputSequence.storeAttribute 
            (
            null, 
            isExactlyOne, 
            XSBoolean.getBoolean (m_isSingleBinding), 
            level + 1, 
            null, 
            null, 
            true
            );
        outputSequence.storeAttribute 
            (null, nameTable.get (null, "is-single"), 
             XSBoolean.getBoolean (isSingleton ()), 
             level + 1,  null, null, true);
        outputSequence.storeAttribute 
            (null, nameTable.get (null, "input-mode"), 
             new CharString (InputMode.getNameFor (getInputMode ())), 
             level + 1,  null, null, true);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#getDisposition ()
     */
    public final char getDisposition ()
    {
        // An exactly-one binding reports 'C' whatever the source reports, since it is read through
        // the flag local rather than by iterating the source.
        return m_isSingleBinding
            ? 'C' 
            : m_provider.getDisposition ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.PhysicalStep#isRefinable ()
     */
    public final boolean isRefinable ()
    {
        return m_provider.isRefinable ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackUsage ()
     */
    public final short getStackUsage ()
    {
        // Both non-singleton render paths leave two words behind: the source and its next-result
        // on the multi path, the source and a flag on the single path.
        return 2;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.PhysicalStep#getStackNetUsage ()
     */
    public final short getStackNetUsage ()
    {
        return 2;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.PhysicalStep#preamble 
     *     (
     *     com.drabenix.xquery.codegen.CompilerCache, 
     *     com.drabenix.xquery.codegen.ByteCodeOutputStream
     *     )
     */
    public ByteCodeOutputStream preamble
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        assert compilerCache != null
            : "Indirect::preamble(): compilerCache is null.";
        assert byteCodeOutputStream != null
            : "Indirect::preamble(): byteCodeOutputStream is null.";
        
        super.preamble (compilerCache, byteCodeOutputStream);
        
        // Zero means no flag local has been allocated yet; the flag is only cleared here when an
        // earlier render already claimed a slot, so the preamble never allocates one itself.
        if (m_flagIndex != 0)
        {
            byteCodeOutputStream.write (ICONST_0);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
        }
        
        return byteCodeOutputStream;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.PhysicalStep#render 
     *     (
     *     com.drabenix.xquery.codegen.CompilerCache, 
     *     com.drabenix.xquery.codegen.ByteCodeOutputStream
     *     )
     */
    public ByteCodeOutputStream render
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        assert compilerCache != null
            : "Indirect::render(): compilerCache is null.";
        assert byteCodeOutputStream != null
            : "Indirect::render(): byteCodeOutputStream is null.";
        
        // Registered before any code is emitted so the preamble for this step runs in the method
        // initializer.
        compilerCache.addInitializer (this);
        
        // A singleton source needs no loop or flag, so it is pushed directly and no entry point is
        // set.
        if (m_provider.isSingleton ())
        {
            m_provider.push (compilerCache, byteCodeOutputStream);
        }
        else
        if (m_isSingleBinding)
        {
            // Each new item counts its path afresh, and is delivered afresh even if the steps after
            // were left before they re-entered (a position check past its position); a restart
            // re-enters at the entry point below.
            if (m_positionGenerator != null)
                m_positionGenerator.reset (compilerCache, byteCodeOutputStream);
            byteCodeOutputStream.write (ICONST_0);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
            // Exactly-one path. The flag local records whether the single item has been delivered:
            // zero means not yet, nonzero means already handed out.
            setEntryPoint (byteCodeOutputStream, compilerCache);
            
            CodeGenerator.iLoad 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
            // Flag set means this is a re-entry after the item was delivered; jump to the
            // second-pass code.
            byteCodeOutputStream.write (IFNE);
            
            int firstPass =  byteCodeOutputStream.leap  ();
            
            // First pass: mark delivered before pushing, so re-entry takes the other branch.
            byteCodeOutputStream.write (ICONST_1);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
            m_provider.push (compilerCache, byteCodeOutputStream);
            byteCodeOutputStream.write (DUP);
            // The duplicated result is tested; if it is zero the first-pass item was not obtained
            // and control falls to the shared clearing code.
            byteCodeOutputStream.write (IFEQ);

            int secondMarker = byteCodeOutputStream.leap ();
            // A nonzero result leaves the source and result on the stack and skips the second-pass
            // code.
            byteCodeOutputStream.write (GOTO);
            
            int end = byteCodeOutputStream.leap ();
            
            byteCodeOutputStream.land (firstPass);
            
            // Second pass: the source is pushed and discarded only to keep the stack shape, then a
            // zero result is produced to end iteration.
            m_provider.push (compilerCache, byteCodeOutputStream);
            byteCodeOutputStream.write (POP);
            
            byteCodeOutputStream.write (ICONST_0);
            // Both the empty first pass and the second pass reach here with a zero result on the
            // stack; the flag is cleared so a later restart starts fresh.
            byteCodeOutputStream.land (secondMarker);
            byteCodeOutputStream.write (ICONST_0);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
            
            byteCodeOutputStream.land (end);
        }
        else
        {
            setEntryPoint (byteCodeOutputStream, compilerCache);
            
            m_provider.push (compilerCache, byteCodeOutputStream);
            // Multi path: the pushed value is dropped and the remaining stack word duplicated so
            // one copy is consumed by next while the other stays for the caller.
            byteCodeOutputStream.write (POP);
            byteCodeOutputStream.write (DUP);
            byteCodeOutputStream.write 
                (useMethod (INPUT_NEXT, compilerCache));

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
        }
        
        return byteCodeOutputStream;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.cache.Cached#isCached ()
     */
    public boolean isCached ()
    {
        return m_provider.isCached ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#push 
     *     (
     *     com.drabenix.xquery.codegen.CompilerCache, 
     *     com.drabenix.xquery.codegen.ByteCodeOutputStream
     *     )
     */
    public final void push 
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        m_provider.push (compilerCache, byteCodeOutputStream);
        
        if (m_isSingleBinding)
        {
            // The sequence pushed by the source is replaced by the flag, so callers of an
            // exactly-one indirect see the delivered state rather than the iterator.
            byteCodeOutputStream.write (POP); // Sequence/sequence iterator.
            CodeGenerator.iLoad 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#resetProvider
     *     (
     *     com.drabenix.xquery.codegen.CompilerCache, 
     *     com.drabenix.xquery.codegen.ByteCodeOutputStream
     *     )
     */
    public final void resetProvider 
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        if (m_isSingleBinding)
        {
            // For an exactly-one binding resetting means clearing the delivered flag; the
            // underlying source is left untouched because it may be shared.
            byteCodeOutputStream.write (ICONST_0);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
        }
        else
        {
            m_provider.reset (compilerCache, byteCodeOutputStream);
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#restart
     *     (
     *     com.drabenix.xquery.codegen.CompilerCache, 
     *     com.drabenix.xquery.codegen.ByteCodeOutputStream
     *     )
     */
    public void restart 
        (
        CompilerCache        compilerCache, 
        ByteCodeOutputStream byteCodeOutputStream
        )
    {
        if (m_isSingleBinding)
        {
            // Same as reset: clearing the flag makes the next entry take the first-pass branch
            // again.
            byteCodeOutputStream.write (ICONST_0);
            CodeGenerator.iStore 
                (byteCodeOutputStream, getFlagIndex (compilerCache));
        }
        else
        {
            m_provider.restart (compilerCache, byteCodeOutputStream);
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#isSingleton ()
     */
    public final boolean isSingleton ()
    {
        return m_provider.isSingleton ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#getType ()
     */
    public final int getType ()
    {
        return m_provider.getType ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#indirect (int, int, boolean)
     */
    public Provider indirect 
        (
        int     inputMode, 
        int     type, 
        boolean isExactlyOne
        )
    {
        // Once exactly-one, a re-indirection stays exactly-one even if the caller asks otherwise.
        return m_provider.indirect 
            (inputMode, type, m_isSingleBinding || isExactlyOne);
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#getOrigin ()
     */
    public Source getOrigin ()
    {
        // For a multi binding the origin is replaced by the actual provider behind the source, but
        // only when the source has an origin at all; otherwise null.
        return 
            m_isSingleBinding 
            ? m_provider.getOrigin ()
            : m_provider.getOrigin () != null 
            ? m_provider.getActual () 
            : null;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#addOrigins
     *     (
     *     java.util.ArrayList
     *     )
     */
    public void addOrigins (ArrayList origins)
    {
        m_provider.addOrigins (origins);
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#require (int)
     */
    public void require (int requirements) 
    {
        // A requirement of 2 is absorbed by an exactly-one binding since it never reads the source
        // twice; any other requirement, or any multi binding, is passed on.
        if (requirements != 2 || !m_isSingleBinding)
        {
            m_provider.require (requirements);
        }
    }    

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.Refinable#getIncluded ()
     */
    public final MetaReferenceSet getIncluded ()
    {
        return ((Refinable) m_provider).getIncluded ();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.Refinable#direct
     *      (com.drabenix.util.CharArrayReference, int, int,
     *      com.drabenix.xquery.compile.MetaReferenceSet, int)
     */
    public final ChildReference direct
        (
        CharArrayReference lexicalName, 
        int                axis, 
        int                inputMode, 
        MetaReferenceSet   included, 
        int                type
        )
    {
        assert m_provider instanceof Refinable 
            : "Indirect::direct(): m_provider is not refinable.";
        
        // The reference is built by the source but reparented here, so later walks up the parent
        // chain go through this indirect.
        ChildReference reference =  ((Refinable) m_provider).direct 
            (lexicalName, axis, inputMode, included, type);
        reference.setParent (this);

        return reference;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.Refinable#reference
     *      (com.drabenix.xquery.codegen.ByteCodeOutputStream,
     *      com.drabenix.xquery.codegen.CompilerCache)
     */
    public final void reference 
        (
        ByteCodeOutputStream byteCodeOutputStream,
        CompilerCache        compilerCache
        )
    {
        assert m_provider instanceof Refinable 
            : "Indirect::reference(): m_provider is not refinable.";
        
        ((Refinable) m_provider).reference (byteCodeOutputStream, compilerCache);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.Refinable#getParent ()
     */
    public final Refinable getParent ()
    {
        // Unlike direct and reference, this checks refinability and yields null instead of casting
        // an unrefinable source.
        return m_provider.isRefinable () 
            ? ((Refinable) m_provider).getParent () : null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.drabenix.xquery.plan.physical.primitive.Child#isChildReference ()
     */
    public boolean isChildReference ()
    {
        return false;
    }

    /**
     * Returns the cache index for the underlying cached data provider.
     * @param fullyResolve passed on to the underlying cached data provider.
     * @return the cache index for the underlying cached data provider.
     */
    public final int getIndex (boolean fullyResolve)
    {
        assert isCached () 
            : "Indirect::getIndex(): indirect does not point to cached data.";
        
        return ((Cached) m_provider).getIndex (fullyResolve);
    }

    /**
     * Adds code to reset children upon restart of the cache.
     * @param byteCodeOutputStream the byte code output stream being used.
     * @param compilerCache the CompilerCache instance.
     */
    public final void resetChildren 
        (
        ByteCodeOutputStream byteCodeOutputStream, 
        CompilerCache        compilerCache
        )
    {
        assert isCached () 
            : "Indirect::resetChildren(): indirect does not point to cached data.";
        
        ((Cached) m_provider).resetChildren 
            (byteCodeOutputStream, compilerCache);
    }
    
    /**
     * Returns true if the provider is to be transient.
     * @return if true the provider is to be transient.
     */
    public final boolean isTransient ()
    {
        assert isCached () 
            : "Indirect::isTransient(): indirect does not point to cached data.";

        return ((Cached) m_provider).isTransient ();
    }
    
    /**
     * Creates a virtual cache for the cached provider.
     * @param reference reference with which to temporaily replace the root.
     * @param byteCodeOutputStream the byte code output stream being used.
     * @param compilerCache the CompilerCache instance.
     */
    public void virtualSequence
        (
        CacheReference       reference, 
        ByteCodeOutputStream byteCodeOutputStream, 
        CompilerCache        compilerCache
        )
    {
        assert isCached () 
            : "Indirect::setTransient(): indirect does not point to cached data.";
        
        ((Cached) m_provider).virtualSequence 
            (reference, byteCodeOutputStream, compilerCache);
    }

    /**
     * Notify the provider that it underlies a restriction.
     * @param restriction the underlying Restriction.
     * @return true if accepted.
     */
    public final boolean layerOver (Proposition restriction)
    {
        return ((Cached) m_provider).layerOver (restriction);
    }

    /**
     * Gets the provider with which this cache is instantiated.  
     * @return the provider with which to instantiate this cache.
     */
    public final CacheProvider getOriginator ()
    {
        return ((Cached) m_provider).getOriginator ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.cache.Cached#getCached
     *     (
     *     boolean, 
     *     com.drabenix.xquery.plan.physical.Provider
     *     )
     */
    public final Provider getCached 
        (
        boolean  undoCache, 
        Provider provider
        )
    {
        if (m_provider.isCached ())
        {
            // The source is replaced by its own cached form; this indirect is returned so holders
            // keep pointing at the indirect.
            m_provider = ((Cached) m_provider).getCached (false, null);            
        }
        
        return this;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.cache.Cached#unreference
     *     (
     *     com.drabenix.xquery.plan.physical.cache.CacheReference
     *     )
     */
    public final void unreference (CacheReference reference)
    {
        if (m_provider.isCached ())
        {
            ((Cached) m_provider).unreference (reference);
        }
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.cache.Cached#isLet ()
     */
    public boolean isLet ()
    {
        return ((Cached) m_provider).isLet ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#isBound ()
     */
    public boolean isBound ()
    {
        // A cached source is reported as unbound regardless of its own answer.
        return 
            m_provider.isCached () 
            ? false
            : m_provider.isBound ();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.logical.Logical#isExactlyOne ()
     */
    public boolean isExactlyOne ()
    {
        return m_isSingleBinding;
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.plan.physical.Provider#getPathCounter ()
     */
    public Counter getPathCounter ()
    {
        // A counter set on this step takes precedence; only when none is set is the source's
        // counter used.
        Counter counter = super.getPathCounter ();
        if (counter == null)
        {
            counter = m_provider.getPathCounter ();
        }
        
        return counter;
    }

    /**
     * Indicates this cache has been removed and has only indirects pointing
     * to it.
     * @return true if this cache has been removed.
     */
    public boolean isRemoved ()
    {
        return ((Cached) m_provider).isRemoved ();
    }
    
    /** Look for a potentially existing cache.
     * @param isExactlyOne  if the logical is exactlyOne
     * @param included  entities included in the iterator
     * @param inputMode  Type of data type required (document, element, etc.).
     * @return Cached  the existing Cached or null
     */ 
    public final Cached checkExisting
        (
        boolean            isExactlyOne,
        MetaReferenceSet   included, 
        int                inputMode
        )
    {
        return  ((Cached) m_provider).checkExisting(isExactlyOne, included, inputMode); 
    }  
    

    /**
     * Returns true if this input is non-optional node input. 
     * @return true if this input is non-optional node input.
     */
    public boolean isSingleBinding ()
    {
    	return m_isSingleBinding;

    }
    
    /**
     * Returns the actual provider being indirected.
     * @return the actual provider behind m_provider.
     */
    public final Provider getProvider ()
    {
    	return m_provider.getActual ();
    }
    

    
    /**
     * Gets the flag index, instantiating it if necessary..
     * @param compilerCache the compiler cache in use.
     * @return the flag index.
     */
    protected final short getFlagIndex (CompilerCache compilerCache)
    {
        // The slot is claimed lazily on first use and reused thereafter, so every emitted load and
        // store of the flag refers to the same local.
        if (m_flagIndex <= 0)
        {
        	m_flagIndex = compilerCache.useFreeLocalIndex ();
        }
        
        return m_flagIndex;        
    }
    
}
