package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

/** A proxy for the execution of a stored query call.
 * @see com.drabenix.xquery.io.ProxiedIOSequence
 * @see com.drabenix.xquery.io.InputSequence
 */
public class StoredProcedureProxiedIOSequence
    extends ProxiedIOSequence
{
    /** Bind callback method name for the bind callback.
     */
    private static final String BIND = "bind";

    /** Bind callback method name.
     */
    public static final CharString BIND_NAME = new CharString(BIND);
        
    /** Bind callback method signature for the bind singleton callback.
     */ 
    public static final CharArrayReference SP_BIND_SINGLETON = MethodDescriptor.getSignature(StoredProcedureProxiedIOSequence.class, BIND, new Class [] { TypedValue.class });
    
    /** Bind callback method signature for the bind sequence callback.
     */ 
    public static final CharArrayReference SP_BIND_SEQUENCE = MethodDescriptor.getSignature(StoredProcedureProxiedIOSequence.class, BIND, new Class [] { InputSequence.class });
    
    /** Init callback method name.
     */
    public static final CharString INIT_NAME = new CharString("init");

    /** Init callback method signature.
     */
    public static final CharArrayReference SP_INIT = MethodDescriptor.getSignature(StoredProcedureProxiedIOSequence.class, "init", new Class [] {});

    /** Class name for code generation.
     */
    public static final CharArrayReference CP_NAME = CodeGenerator.internalizeClassName(StoredProcedureProxiedIOSequence.class);

    /** Constructs a <code>ProxiedIOSequence</code> instance.
     * @param queryRuntime the query runtime instance
     * @param outputSequenceProvider the output sequence provider
     * @param schemaDefinition the value schema definition for the sequence
     */
    public StoredProcedureProxiedIOSequence(final QueryRuntime queryRuntime, final OutputSequenceProvider outputSequenceProvider, final GenericSchemaDefinition schemaDefinition)
    {
        // The provider passed in must be a StoredProcedureProvider, since both bind methods cast
        // it to that type.
        super(queryRuntime, outputSequenceProvider, schemaDefinition);
    }

    /** Prepares a stored query call, so that its parameters bind from the first external variable.
     */
    public void init()
        throws TLException
    {
        ((StoredProcedureProvider)m_outputSequenceProvider).init();
    }

    /** Bind an external parameters to a stored query call.
     * @param inputSequence the external variable input sequence
     */
    public void bind(final InputSequence inputSequence)
        throws TLException
    {
        ((StoredProcedureProvider)m_outputSequenceProvider).bind(inputSequence);
    }

    /** Bind an external parameters to a stored query call.
     * @param typedValue the external variable value
     */
    public void bind(final TypedValue typedValue)
        throws TLException
    {
        ((StoredProcedureProvider)m_outputSequenceProvider).bind(typedValue);
    }

}
