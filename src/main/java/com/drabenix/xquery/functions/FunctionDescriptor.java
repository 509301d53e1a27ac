package com.drabenix.xquery.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.functions.FNAbs;
import com.drabenix.xquery.compile.functions.FNCeiling;
import com.drabenix.xquery.compile.functions.FNFloor;
import com.drabenix.xquery.compile.functions.FNRound;
import com.drabenix.xquery.compile.functions.FNRoundHalfToEven;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.List;

/**
 * This class describes a Function.
 */
public class FunctionDescriptor
{
    /**
     * Levels of support.
     */
    public static final int FULL_SUPPORT = 0;
    /**
     * These values are stored and compared as plain ints; SignaturesIterator skips descriptors
     * whose level equals EXPERIMENTAL.
     */
    public static final int PARTIAL_SUPPORT = 1;
    public static final int NO_SUPPORT = 2;
    public static final int UNSUPPORTED = 3;
    public static final int EXPERIMENTAL = 4;

    /**
     * The function's prefix. May be <code>null</code>.
     */
    protected CharArrayReference m_prefix;
    /**
     * The tokenized lexical string i.e. "prefix:local-name".
     */
    protected CharArrayReference m_lexicalName;
    /**
     * The Function's name.
     */
    protected QName m_name;
    /**
     * Description of the Function.
     */
    protected CharArrayReference m_description;
    /**
     * Each row represents a sequence of collections of arguments' sequence types.
     */
    protected SequenceType[][] m_signatures;
    /**
     * Identifies the possible return types.
     * Each return type is directly associated with the corresponding signature row.
     */
    protected SequenceType[] m_returnType;
    /**
     * The  default decorator.
     */
    protected Decorator m_decorator;
    /**
     * The  simplifier. May be <code>null</code>. When assigned it must return a Sequence object.
     */
    protected Simplifier m_simplifier;
    /**
     * The  default transformer.
     */
    protected Transformer m_transformer;
    /**
     * Level of support of the implementation; one of FULL_SUPPORT, PARTIAL_SUPPORT,
     * NO_SUPPORT, UNSUPPORTED or EXPERIMENTAL.
     */
    protected int m_levelOfSupport;
    /**
     * The Java class that implements the current Function.
     */
    protected Class m_implementor;
    /**
     * The function's implementation string (fully qualified implementation class).
     */
    protected String m_implementation;
    /**
     * Whether the function is abstract.
     */
    protected boolean m_isAbstract;
    /**
     * Whenever the Function can be invoked without the explicit operator.
     */
    protected boolean m_acceptsImplicit;
    /**
     * Identifies when the function defines a custom call.
     */
    protected boolean m_isCustomCall;
    /**
     * Identifies when the function is defined locally.
     */
    protected boolean m_isUserDefined;
    /**
     * Indicates if the arity=0 signature is present in the list of signatures.
     */
    private boolean m_isEmptySignature;
    /**
     * Indicates whether the function requires the special result typing.
     */
    private boolean m_isSpecialNumeric;
    /**
     * Cached copy.
     */
    private static final SequenceType[] NO_TYPES = new SequenceType[0];
    /**
     * Cached copy.
     */
    private static final SequenceType[][] EMPTY_RETURN = new SequenceType[0][];

    /**
     * Default constructor.
     */
    public FunctionDescriptor()
    {
        // Starts with shared zero-length arrays; addArgumentTypes always replaces them and never
        // writes into them, so sharing them is harmless.
        m_signatures = EMPTY_RETURN;
        m_returnType = NO_TYPES;
        m_isCustomCall = false;
        m_isUserDefined = false;
        m_isEmptySignature = false;
    }
    /**
     * Convenience constructor.
     * @param signatures The array of signatures to be associated with the function.
     * @param returnType The array of return types to be associated with the function.
     */
    public FunctionDescriptor(SequenceType[][] signatures,SequenceType[] returnType)
    {
        // The arrays are stored as given, and row i of signatures pairs with entry i of
        // returnType, so both must have the same length.
        m_signatures = signatures;
        m_returnType = returnType;
        m_isCustomCall = false;
        m_isUserDefined = false;
        m_isEmptySignature = false;
    }
    /**
     * Constructs a descriptor with a single signature built from the given arguments.
     * @param variables List of ArgumentVariable objects, one for each argument. May be empty.
     * @param returnType The sequence type of the returning object.
     * @param isUserDefined Signals whenever the function is defined locally.
     */
    protected FunctionDescriptor(List variables,SequenceType returnType,boolean isUserDefined)
    {
        // Builds one signature row from the argument list; an empty list gives a zero-arity
        // signature.
        SequenceType[] args = new SequenceType[variables.size()];
        for(int i=0;i<args.length;i++)
            args[i] = ((ArgumentVariable)variables.get(i)).getSequenceType();
        m_signatures = new SequenceType[][] { args };
        m_returnType = new SequenceType[] { returnType };
        m_isCustomCall = false;
        m_isUserDefined = isUserDefined;
        // Stays false even for a zero-argument list, so a later empty signature added through
        // addArgumentTypes is not skipped.
        m_isEmptySignature = false;
    }
    /**
     * Accessor.
     * @return The Function's Java implementation.
     */
    public final Class getImplementor()
    {
        return m_implementor;
    }
    /**
     * Accessor.
     * @return The Function's implementation.
     */
    public final String getImplementation()
    {
        return m_implementation;
    }
    /**
     * Accessor.
     * @return <code>true</code> when the descriptor is for a special-numeric.
     */
    public final boolean isSpecialNumeric()
    {
        return m_isSpecialNumeric;
    }
    /**
     * Returns the function's prefix.
     * @return The Function's prefix as a CharArrayReference object, may be <code>null</code>.
     */
    public final CharArrayReference getPrefix()
    {
        return m_prefix;
    }
    /**
     * Returns the lexical name of the function.
     * @return The Function's lexical name as a CharArrayReference object.
     */
    public final CharArrayReference getLexicalName()
    {
        return m_lexicalName;
    }
    /**
     * Returns the function's name.
     * @return The Function's name as a QName object.
     */
    public final QName getName()
    {
        return m_name;
    }
    /**
     * Accessor.
     * @return The Function's description as a CharArrayReference object.
     */
    public final CharArrayReference getDescription()
    {
        return m_description;
    }
    /**
     * Returns the array of signatures for the function.
     * Argument types are depicted as an array of sequence types ordered accordingly.
     * @return The Function's signatures as a SequenceType two dimensional array.
     */
    public final SequenceType[][] getSignatures()
    {
        return m_signatures;
    }
    /**
     * Returns the return type that is associated with the given signature.
     * @param signature The sequence type's array.
     * @return The Function's return type as a SequenceType object.
     */
    public SequenceType getReturnType(SequenceType[] signature)
    {
        assert(m_signatures!=null):"BuiltInFunction::getReturnType(): m_signatures is null.";
        assert(m_returnType!=null):"BuiltInFunction::getReturnType(): m_returnType is null.";
        assert(m_returnType.length>0):"BuiltInFunction::getReturnType(): m_returnType has no values.";

        // Matching is by reference, not by content, so an equal but separately built array falls
        // back to the first return type.
        for(int i=0;i<m_signatures.length;i++)
            if (m_signatures[i]==signature)
                return m_returnType[i];
        // Falls back to the first return type.
        return m_returnType[0];
    }
    /**
     * Returns the descriptor's default decorator.
     * @return The Function's decorator as a Decorator object.
     */
    public final Decorator getDecorator()
    {
        return m_decorator;
    }
    /**
     * Accessor.
     * @return simplifier, May be <code>null</code>.
     */
    public Simplifier getSimplifier()
    {
        return m_simplifier;
    }
    /**
     * Returns the descriptor's default transformer.
     * @return The Function's transformer as a Transformer object.
     */
    public final Transformer getTransformer()
    {
        return m_transformer;
    }
    /**
     * Accessor.
     * @return The Function's levelOfSupport as an integer value.
     */
    public final int getLevelOfSupport()
    {
        return m_levelOfSupport;
    }
    /**
     * Indicates whether the function is abstract.
     * @return The Function's isAbstract as a boolean value.
     */
    public final boolean isAbstract()
    {
        return m_isAbstract;
    }
    /**
     * Increments the number of times that the function is used.
     * Does nothing in this implementation.
     * @param args The Function argument list.
     * @param isMainQueryInvocation <code>true</code> when the main body of a query invokes the function.
     */
    public void incrementInvocationCount(ArgumentList args,boolean isMainQueryInvocation)
    {
        // Do nothing.
    }
    /**
     * Indicates whether the function accepts the implicit path mechanism.
     * @return The Function's acceptsImplicit as a boolean value.
     */
    public final boolean acceptsImplicit()
    {
        return m_acceptsImplicit;
    }
    /**
     * Support to custom-call functions.
     * @return Whenever the descriptor defines a custom-call.
     */
    public boolean isCustomCall()
    {
        return m_isCustomCall;
    }
    /**
     * Support to java functions.
     * @return Whenever the descriptor defines a java-function.
     */
    public boolean isJavaFunction()
    {
        return false;
    }
    /**
     * Format a Function argument.
     * The output is of the form $alias as type.
     * @param order The argument position.
     * @param sequenceType The argument's SequenceType.
     * @param unsyncStringBuffer Output buffer. Never <code>null</code>.
     */
    protected static void formatArg(int order,SequenceType sequenceType,UnsyncStringBuffer unsyncStringBuffer)
    {
        // Positions start at 1, so the first argument gets the default alias "arg1".
        assert(0<order):"FunctionDescriptor::formatArg(int,SequenceType,UnsyncStringBuffer): Invalid argument's order.";
        assert(null!=unsyncStringBuffer):"FunctionDescriptor::formatArg(int,SequenceType,UnsyncStringBuffer): unsyncStringBuffer is null.";

        // A null entry is written as "...", as in "f($arg1 as xs:string, ...)".
        if (null==sequenceType)
            unsyncStringBuffer.append("...");
        else
        {
            unsyncStringBuffer.append('$');
            CharArrayReference alias = sequenceType.getAlias();
            if (alias!=null)
                unsyncStringBuffer.append(alias);
            else
                unsyncStringBuffer.append("arg").append(order);
            unsyncStringBuffer.append(" as ");
            sequenceType.toString(unsyncStringBuffer);
        }
    }
    /**
     * Produces the signature for the signature specified by the given index.
     * Produces XQuery EXTERNAL definitions.
     * @param index Index of the signature to be rendered.
     * @return A string with the canonical XQuery core EXTERNAL declaration.
     */
    public String toSignature(int index)
    {
        assert(null!=m_signatures):"FunctionDescriptor::toSignature(int): m_signatures is null.";
        assert(null!=m_returnType):"FunctionDescriptor::toSignature(int): m_returnType is null.";
        // The index also selects m_returnType[index], so the return array must be at least as long
        // as the signature array.
        assert(-1<index && index<m_signatures.length):"FunctionDescriptor::toSignature(int): IndexOutOfBound.";

        UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
        SequenceType[] signature = m_signatures[index];

        unsyncStringBuffer.append("declare function ");
        // Unprefixed names are qualified with their namespace URI in braces.
        if (m_lexicalName.indexOf(':')<0 && m_name.getNamespaceURI()!=null)
            unsyncStringBuffer.append('{').append((CharArrayReference)m_name.getNamespaceURI()).append('}');
        unsyncStringBuffer.append(m_lexicalName).append('(');

        // Arguments are joined with "," and no space, e.g. "declare function p:f($arg1 as T,$arg2
        // as U) as R external;".
        switch (signature.length)
        {
            case 0 :
                break;
            case 1 :
                formatArg(1,signature[0],unsyncStringBuffer);
                break;
            default :
                formatArg(1,signature[0],unsyncStringBuffer);
                for(int i=1;i<signature.length;i++)
                {
                    unsyncStringBuffer.append(",");
                    formatArg(i+1,signature[i],unsyncStringBuffer);
                }
        }
        unsyncStringBuffer.append(')').append(" as ");
        m_returnType[index].toString(unsyncStringBuffer);
        unsyncStringBuffer.append(" external;");

        return unsyncStringBuffer.toString();
    }
    /**
     * Assigns the function's name and builds its lexical name.
     * @param prefix The prefix, may be <code>null</code>.
     * @param name The function's qualified name.
     */
    public final void setName(CharArrayReference prefix,QName name)
    {
        m_prefix = prefix;
        m_name = name;
        // m_prefix can be null.
        if (prefix!=null)
            m_lexicalName = new UnsyncStringBuffer(prefix.length()+1+name.getLocalName().length()).append(prefix).append(':').append((CharArrayReference)name.getLocalName());
        else
            m_lexicalName = new UnsyncStringBuffer(name.getLocalName().length()).append((CharArrayReference)name.getLocalName());
    }
    /**
     * Assigns an argument which contains the description for the function defined by this descriptor.
     * @param description A CharArrayReference with the description.
     */
    public final void setDescription(CharArrayReference description)
    {
        m_description = description;
    }
    /**
     * Assigns an argument which contains the decorator for the function defined by this descriptor.
     * @param decorator The decorator that will be assigned.
     */
    public final void setDecorator(Decorator decorator)
    {
        m_decorator = decorator;
    }
    /**
     * Assigns the simplifier.
     * @param simplifier The simplifier to be assigned. May be <code>null</code>
     */
    public void setSimplifier(Simplifier simplifier)
    {
        // The flag is only ever set, never cleared, so assigning a different simplifier later
        // leaves it true.
        m_simplifier = simplifier;
        // The rounding and absolute value functions need the special result typing.
        if (simplifier!=null && (
            simplifier==FNAbs.getInstance() ||
            simplifier==FNCeiling.getInstance() ||
            simplifier==FNFloor.getInstance() ||
            simplifier==FNRound.getInstance() ||
            simplifier==FNRoundHalfToEven.getInstance() ))
            m_isSpecialNumeric = true;
    }
    /**
     * Assigns an argument which contains the transformer for the function defined by this descriptor.
     * @param transformer The transformer that will be assigned.
     */
    public final void setTransformer(Transformer transformer)
    {
        m_transformer = transformer;
    }
    /**
     * Assigns an argument which indicates the range of support of the implementor for the function defined by this descriptor.
     * @param levelOfSupport The level of support.
     */
    public final void setLevelOfSupport(int levelOfSupport)
    {
        m_levelOfSupport = levelOfSupport;
    }
    /**
     * Whenever the Function is UDF.
     * @return The Function's isUserDefined as a boolean value.
     */
    public final boolean isUserDefined()
    {
        return m_isUserDefined;
    }
    /**
     * Assigns the given Java class as the new implementation of the function defined by this descriptor.
     * @param implementor The Function's implementor java class.
     */
    public final void setImplementor(Class implementor)
    {
        m_implementor = implementor;
    }
    /**
     * Assigns the given implementation string name of the function defined by this descriptor.
     * @param implementation The Function's implementation string.
     */
    public final void setImplementation(String implementation)
    {
        m_implementation = implementation;
    }
    /**
     * Adds a signature and its return type.
     * @param signature The signature to be associated with the function.
     * @param returns The return type to be associated with the function.
     */
    public void addArgumentTypes(SequenceType returns,SequenceType[] signature)
    {
        // If argument's array is empty and we already got one, there is no point to add it.
        if (m_isEmptySignature && signature.length==0)
            return;

        // Both arrays grow by one slot on every call (O(n) copies), which keeps signature i paired
        // with return type i.
        SequenceType[][] signatures = new SequenceType[m_signatures.length+1][];
        System.arraycopy(m_signatures,0,signatures,0,m_signatures.length);
        m_signatures = signatures;

        // Its length is taken from the already grown m_signatures, so it always matches the
        // signature count.
        SequenceType[] returnType = new SequenceType[m_signatures.length];
        System.arraycopy(m_returnType,0,returnType,0,m_returnType.length);
        m_returnType = returnType;

        m_returnType[m_signatures.length-1] = returns;
        m_signatures[m_signatures.length-1] = signature;
        // Once a zero-arity signature has been added, later empty signatures are dropped;
        // duplicates with arguments are still appended.
        if (!m_isEmptySignature)
            m_isEmptySignature = signature.length==0;
    }
    /**
     * Assigns whenever the Function is abstract.
     * @param isAbstract Whether the Function is abstract.
     */
    public final void setIsAbstract(boolean isAbstract)
    {
        m_isAbstract = isAbstract;
    }
    /**
     * Assigns whenever the Function accepts the implicit path mechanism.
     * @param acceptsImplicit Whether the Function accepts the implicit path mechanism.
     */
    public final void setAcceptsImplicit(boolean acceptsImplicit)
    {
        m_acceptsImplicit = acceptsImplicit;
    }
    /**
     * Assigns the flag to indicate that the descriptor implements a custom-call.
     * @param isCustomCall Whether it is a custom-call.
     */
    public void setIsCustomCall(boolean isCustomCall)
    {
        m_isCustomCall = isCustomCall;
    }
}
