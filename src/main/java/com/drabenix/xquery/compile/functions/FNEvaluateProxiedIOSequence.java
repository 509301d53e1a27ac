/*
 * Exposes an evaluation proxy sequence whose init, bind and bindQuery methods each forward to the
 * FNEvaluateOutputSequenceProvider held in the inherited m_outputSequenceProvider field. Alongside
 * these methods, the class builds static descriptors naming those methods by class, method name
 * and parameter types, through MethodDescriptor.getSignature, plus the internal form of its own
 * class name. The class references the descriptors need are loaded by name through classForName
 * and cached in static fields while the class initializes.
 */
package com.drabenix.xquery.compile.functions;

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

public class FNEvaluateProxiedIOSequence extends ProxiedIOSequence {
    // Lazily resolved class references used by the signature constants below
    static Class fnEvaluateProxiedIOSequenceClass;
    static Class typedValueClass;
    static Class inputSequenceClass;

    /**
     * These strings must match the Java method names declared below, since the descriptors are
     * built from them; renaming a method without updating its string leaves a descriptor naming a
     * method that no longer exists.
     */
    private final static String BIND = "bind";
    private final static String BIND_QUERY = "bindQuery";
    private static final String INIT = "init";

    public final static CharString BIND_QUERY_NAME  = new CharString("bindQuery");
    /**
     * Describes bindQuery(TypedValue).
     */
    public final static CharArrayReference EVALUATE_BIND_QUERY = MethodDescriptor.getSignature(
        fnEvaluateProxiedIOSequenceClass == null
            ? (fnEvaluateProxiedIOSequenceClass = classForName("com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence"))
            : fnEvaluateProxiedIOSequenceClass
        , BIND_QUERY
        , new Class[] {
            typedValueClass == null
                ? (typedValueClass = classForName("com.drabenix.xml.types.TypedValue"))
                : typedValueClass
        });
    public final static CharString BIND_NAME = new CharString("bind");
    /**
     * This descriptor and EVALUATE_BIND_SEQUENCE share the method name "bind" and differ only in
     * the parameter class, TypedValue here and InputSequence there, which is what tells the two
     * overloads apart.
     */
    public final static CharArrayReference EVALUATE_BIND_SINGLETON = MethodDescriptor.getSignature(
        fnEvaluateProxiedIOSequenceClass == null
            ? (fnEvaluateProxiedIOSequenceClass = classForName("com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence"))
            : fnEvaluateProxiedIOSequenceClass
        , BIND
        , new Class[] {
            typedValueClass == null
                ? (typedValueClass = classForName("com.drabenix.xml.types.TypedValue"))
                : typedValueClass
        });
    public final static CharArrayReference EVALUATE_BIND_SEQUENCE = MethodDescriptor.getSignature(
        fnEvaluateProxiedIOSequenceClass == null
            ? (fnEvaluateProxiedIOSequenceClass = classForName("com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence"))
            : fnEvaluateProxiedIOSequenceClass
        , BIND
        , new Class[] {
            inputSequenceClass == null
                ? (inputSequenceClass = classForName("com.drabenix.xquery.io.InputSequence"))
                : inputSequenceClass
        });
    /**
     * Internal form of this class's name as produced by CodeGenerator.internalizeClassName, unlike
     * the method descriptors, which also carry a name and parameter list.
     */
    public final static CharArrayReference EVALUATE__NAME =
            CodeGenerator.internalizeClassName(
            fnEvaluateProxiedIOSequenceClass == null
                ? (fnEvaluateProxiedIOSequenceClass = classForName("com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence"))
                : fnEvaluateProxiedIOSequenceClass);
    public final static CharString INIT_NAME = new CharString("init");
    /**
     * The empty parameter array matches the no-argument init method.
     */
    public final static CharArrayReference EVALUATE_INIT = MethodDescriptor.getSignature(
        fnEvaluateProxiedIOSequenceClass == null
            ? (fnEvaluateProxiedIOSequenceClass = classForName("com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence"))
            : fnEvaluateProxiedIOSequenceClass
        , INIT
        , new Class[] {});

    /**
     * Creates a new FNEvaluateProxiedIOSequence instance.
     */
    public FNEvaluateProxiedIOSequence(QueryRuntime queryRuntime,
                                       OutputSequenceProvider sequence,
                                       GenericSchemaDefinition schemaDefinition) {
        // Every method below casts m_outputSequenceProvider to FNEvaluateOutputSequenceProvider,
        // so any other provider type there fails with ClassCastException on the first forwarded
        // call.
        super(queryRuntime, sequence, schemaDefinition);
    }

    public void init() {
        ((FNEvaluateOutputSequenceProvider)m_outputSequenceProvider).init();
    }

    public void bind(InputSequence sequence) throws TLException {
        ((FNEvaluateOutputSequenceProvider)m_outputSequenceProvider).bindSequence(sequence);
    }

    public void bind(TypedValue value) throws TLException {
        ((FNEvaluateOutputSequenceProvider)m_outputSequenceProvider).bindValue(value);
    }

    public void bindQuery(TypedValue value) throws TLException {
        ((FNEvaluateOutputSequenceProvider)m_outputSequenceProvider).bindQuery(value);
    }


    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError because static field
     * initializers cannot throw checked exceptions; a missing class therefore fails class
     * initialization.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
