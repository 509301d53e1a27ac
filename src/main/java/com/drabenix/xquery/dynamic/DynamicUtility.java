/*
 * Static runtime helpers that generated query code calls. The constants hold this class's internal
 * name, method names, signatures and MethodInfo records, so the code generator can emit calls to
 * getProxy, useStoredProcedure, useEvaluateFunction, getQName and the safe* cleanup methods. Most
 * helpers fetch the current DynamicContext through DynamicContext.getInstance() and work on it:
 * deleting or clearing documents, checking existence, building proxied sequences and resolving
 * URIs. Helpers that produce a value write it into a caller-supplied XSString or XSDouble and
 * return that same object. The safe* methods swallow every Throwable, so cleanup calls never
 * throw.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSNCName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheProxySequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.functions.FNEvaluateOutputSequenceProvider;
import com.drabenix.xquery.compile.functions.FNEvaluateProxiedIOSequence;
import com.drabenix.xquery.framework.stored.StoredProcedureProvider;
import com.drabenix.xquery.framework.stored.StoredProcedureProxiedIOSequence;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class DynamicUtility
{
    // -----------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------
    public static final CharArrayReference EMPTY = new CharString("");
    /**
     * Written by preText between adjacent text items.
     */
    public static final CharArrayReference SPACE = new CharString(" ");
    /**
     * Internal class name that emitted invocations use as their owner.
     */
    public static final CharArrayReference CLASS_NAME = CodeGenerator.internalizeClassName(DynamicUtility.class);

    /**
     * One name string feeds both the public name constant and the signature lookup, so the two
     * always describe the same method.
     */
    private static final String GET_PROXY_NAME = "getProxy";
    public static final CharArrayReference GET_PROXY_METHOD = new CharString(GET_PROXY_NAME);
    /**
     * Built from this class, the method name and the parameter types, so changing getProxy's
     * parameter list changes this descriptor.
     */
    public static final CharArrayReference GET_PROXY_SIG = 
        MethodDescriptor.getSignature(DynamicUtility.class, GET_PROXY_NAME,
                                      new Class[] {int.class});

    private static final String USE_STORED_PROCEDURE_NAME = "useStoredProcedure";
    public static final CharArrayReference USE_STORED_PROCEDURE_METHOD = new CharString(USE_STORED_PROCEDURE_NAME);
    public static final CharArrayReference USE_STORED_PROCEDURE_SIG = 
        MethodDescriptor.getSignature(DynamicUtility.class, USE_STORED_PROCEDURE_NAME,
                                      new Class[] {int.class});

    private static final String USE_EVALUATE_FUNCTION_NAME = "useEvaluateFunction";
    public static final CharArrayReference USE_EVALUATE_FUNCTION_METHOD = new CharString(USE_EVALUATE_FUNCTION_NAME);
    /**
     * The empty Class array selects the no-argument method.
     */
    public static final CharArrayReference USE_EVALUATE_FUNCTION_SIG = 
        MethodDescriptor.getSignature(DynamicUtility.class, USE_EVALUATE_FUNCTION_NAME,
                                      new Class[0]);

    private static final String GET_QNAME_NAME = "getQName";
    public static final CharArrayReference GET_QNAME_METHOD = new CharString(GET_QNAME_NAME);
    public static final CharArrayReference GET_QNAME_SIG = 
        MethodDescriptor.getSignature(DynamicUtility.class, GET_QNAME_NAME,
                                      new Class[] { DynamicContext.class, int.class });

    /**
     * ClassInfo for this class, for generated code that refers to the helpers through it.
     */
    public static final ClassInfo CLASS = new ClassInfo(DynamicUtility.class);

    /**
     * Describes safeEnd(InputSequence) returning void.
     */
    public static final MethodInfo SAFE_END = new MethodInfo(DynamicUtility.class, "safeEnd", 
                                                             InputSequence.class, void.class);

    public static final MethodInfo SAFE_SET_COMPLETE = new MethodInfo(DynamicUtility.class, "safeSetComplete", 
                                                                      OutputSequence.class, void.class);

    /**
     * Uses the same method name as SAFE_END, but the UpdateProcessor parameter type selects the
     * other overload.
     */
    public static final MethodInfo UPDATE_SAFE_END = new MethodInfo(DynamicUtility.class, "safeEnd", 
                                                                    UpdateProcessor.class, void.class);

    // -----------------------------------------------------------------------------------------
    // Public Functions
    // -----------------------------------------------------------------------------------------
    public static final void preText(OutputSequence outputSequence, int contentType, int depth)
        throws TLException
    {
        // Content type 2: adjacent text gets a separating space.
        if (contentType == 2)
            outputSequence.storeText(SPACE, depth, false);
    }

    /**
     * Any positive content type stores a NULL_REFERENCE text with the flag true before a node.
     * Zero or a negative value stores nothing.
     */
    public static final void preNode(OutputSequence outputSequence, int contentType, int depth)
        throws TLException
    {
        if (contentType > 0)
            outputSequence.storeText(CharString.NULL_REFERENCE, depth, true);
    }

    /**
     * Deletes the document at uri through the context's writeable for that uri. On success the
     * result holds the uri. An empty uri, or a delete that returns false, makes the result empty.
     */
    public static XSString delete(XSString result, XSString uri)
        throws TLException
    {
        assert result != null : "DynamicUtility::delete(): result is null.";
        assert uri != null : "DynamicUtility::delete(): uri is null.";

        // The && short-circuits, so an empty uri never reaches getWriteable.
        if (!uri.isEmpty() && DynamicContext.getInstance().getWriteable(uri).delete(uri)) {
            result.attach(uri);
        } else {
            result.makeEmpty();
        }
        return result;
    }

    /**
     * Deletes the document of each URI of the sequence, as delete(XSString, XSString) deletes
     * one; the result is empty.
     */
    public static XSString delete(XSString result, InputSequence uris)
        throws TLException
    {
        assert uris != null : "DynamicUtility::delete(): uris is null.";

        // The do/while reads the current item before calling next(), so uris must already sit on
        // its first item.
        do {
            // Each item is wrapped in a fresh XSString, and result serves only as the scratch
            // holder for the single-uri delete.
            delete(result, new XSString(uris.getTypedValue()));
        } while (uris.next());
        // Discards the uri that the last successful single delete attached.
        result.makeEmpty();
        return result;
    }
    
    /**
     * Returns TRUE only when uri is non-empty and the writeable's clear() reports true. clear()
     * itself takes no uri.
     */
    public static XSBoolean clear(XSString uri)
        throws TLException
    {
        assert uri != null : "DynamicUtility::delete(): uri is null.";

        if (!uri.isEmpty() && DynamicContext.getInstance().getWriteable(uri).clear())
            return XSBoolean.TRUE;
        else
            return XSBoolean.FALSE;
    }

    /**
     * Example: 0 gives a plain ProxiedIOSequence without touching the virtual queriable. 1 gives
     * one bound to its schema definition. 5 gives a CacheProxySequence that receives 5 as its
     * mode.
     */
    public static ProxiedIOSequence getProxy(int schemaDefinitionCheck)
    {
        DynamicContext context = DynamicContext.getInstance();
        
        // 0: no schema definition, 1: schema definition, otherwise cached with the given mode.
        ProxiedIOSequence instance = null;
        if (schemaDefinitionCheck == 0)
            instance = new ProxiedIOSequence(context);
        else
        {
            // The cast requires the virtual queriable's definition to be a
            // GenericSchemaDefinition; any other type throws ClassCastException.
            GenericSchemaDefinition schemaDefinition = (GenericSchemaDefinition)context.getVirtualQueriable().getSchemaDefinition();
            if (schemaDefinitionCheck == 1)
                instance = new ProxiedIOSequence(context, schemaDefinition);
            else
                instance = new CacheProxySequence(context,schemaDefinition, schemaDefinitionCheck);
        }

        return instance;
    }

    /**
     * Builds a provider for the stored procedure named by qNameIndex, then wraps it in a proxied
     * sequence bound to the virtual queriable's schema definition.
     */
    public static final StoredProcedureProxiedIOSequence useStoredProcedure(int qNameIndex)
        throws TLException
    {
        DynamicContext context = DynamicContext.getInstance();
        
        StoredProcedureProvider provider = new StoredProcedureProvider(context, qNameIndex);

        return new StoredProcedureProxiedIOSequence(context,
                                                    provider, 
                                                    (GenericSchemaDefinition)context.getVirtualQueriable().getSchemaDefinition());
    }

    /**
     * Unlike useStoredProcedure, the definition comes from context.getVirtualDefinition(), with no
     * cast.
     */
    public static final FNEvaluateProxiedIOSequence useEvaluateFunction()
    {
        DynamicContext context = DynamicContext.getInstance();
        
        return new FNEvaluateProxiedIOSequence(context,
                                               new FNEvaluateOutputSequenceProvider(),
                                               context.getVirtualDefinition());
    }

    /**
     * Delegates to context.getQName, so generated code can pass the context it already holds.
     */
    public static final QName getQName(DynamicContext context, int qNameIndex)
    {
        return context.getQName(qNameIndex);
    }
    
    /**
     * An empty URI, or a TLException from getQueriable, yields FALSE, so a URI that cannot be
     * resolved counts as absent. Otherwise the answer is the queriable's documentExists().
     */
    public static XSBoolean documentExists(XSString documentURI)
        throws TLException
    {
        assert documentURI != null : "DynamicUtility::documentExists(): documentURI is null.";
        
        XSBoolean result;

        if (documentURI.isEmpty()) {
            result = XSBoolean.FALSE;
        } else {
            Queriable queriable = null;
            try {
                queriable = DynamicContext.getInstance().getQueriable(documentURI);
            } catch (TLException exception) {
                return XSBoolean.FALSE;
            }

            assert queriable != null : "DynamicUtility::documentExists(): queriable is null.";

            if (queriable.documentExists()) {
                result = XSBoolean.TRUE;
            } else {
                result = XSBoolean.FALSE;
            }
        }

        return result;
    }

    /**
     * Without a QueryRuntime from BaseContext.getContext(), the error is rethrown instead of
     * logged, so it is not dropped.
     */
    public static void log(int logLevel, TLException error)
        throws TLException
    {
        QueryRuntime context = BaseContext.getContext();
        if (context == null)
            throw error;
        
        context.log(logLevel, error);
    }

    public static void error()
        throws TLException
    {
        // Raises a user error whose message is empty.
        throw QueryException.userError("");
    }

    public static void error(TypedValue typedValue)
        throws TLException
    {
        assert typedValue != null : "DynamicUtility::error(): typedValue is null.";

        // An empty value gives an empty message. Otherwise the value is cast to CharSequence, and
        // a value of another kind throws ClassCastException.
        throw QueryException.userError(typedValue.isEmpty() ? "" : ((CharSequence)typedValue).toString());
    }

    public static void error(InputSequence inputSequence)
        throws TLException
    {
        assert inputSequence != null : "DynamicUtility::error(): inputSequence is null.";

        try
        {
            // Every item is serialized as UTF-8 into memory, and the bytes then become the user
            // error's message.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputSequenceSerializer sequenceSerializer = new OutputSequenceSerializer(out, "UTF-8");

            do {
                inputSequence.storeAll(sequenceSerializer, 0);
            } while (inputSequence.next());

            // Completing the serializer comes before reading out, so the message is taken from
            // finished output.
            sequenceSerializer.setComplete();

            throw QueryException.userError(out.toString("UTF-8"));

        } 
        catch (UnsupportedEncodingException exception)
        {
            // UTF-8 is always supported.
        }
    }

    /**
     * A node with no name gives a NULL_REFERENCE string. Otherwise the result is attached to the
     * full qualified name.
     */
    public static XSString fnName(XSString result, InputSequence inputSequence)
        throws TLException
    {
        assert inputSequence != null : "DynamicUtility::fnName(): inputSequence is null.";

        XSQName qName = new XSQName();
        inputSequence.getNodeName(qName);
            
        if (qName.isEmpty() == true) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        } else {
            result.attach(qName);
        }

        return result;
    }

    /**
     * Same empty-name rule as fnName. For a named node, only the local part is copied out through
     * getLocalName.
     */
    public static XSString fnLocalName(XSString result, InputSequence inputSequence)
        throws TLException
    {
        assert inputSequence != null : "DynamicUtility::fnLocalName(): inputSequence is null.";

        XSQName qName = new XSQName();
        inputSequence.getNodeName(qName);

        if (qName.isEmpty() == true) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        } else {
            XSNCName localName = new XSNCName();
            qName.getLocalName(localName);
            result.attach(localName);
        }

        return result;
    }

    public static XSString fnNamespaceURI(XSString result, InputSequence inputSequence)
        throws TLException
    {
        assert inputSequence != null : "DynamicUtility::fnNamespaceURI(): inputSequence is null.";

        XSQName qName = new XSQName();
        inputSequence.getNodeName(qName);

        // Both an unnamed node and a name with no namespace give NULL_REFERENCE.
        if (qName.isEmpty() == true || qName.getNamespaceURI() == null) {
            result.attach(CharArrayReference.NULL_REFERENCE);
        } else {
            result.attach(qName.getNamespaceURI());
        }        

        return result;
    }

    /**
     * Resolves relative through a URI built from the dynamic context alone, with no explicit base.
     */
    public static XSString resolveURI(XSString result, XSString relative)
        throws TLException
    {
        assert result != null : "DynamicUtility::resolveURI(): result is null.";
        assert relative != null : "DynamicUtility::resolveURI(): relative is null.";
        assert !relative.isEmpty() : "DynamicUtility::resolveURI(): relative is empty.";

        result.attach(new URI(DynamicContext.getInstance(), relative).getURI());

        return result;
    }
        
    /**
     * Resolves relative against the given base, through the same URI class as the one-argument
     * form.
     */
    public static XSString resolveURI(XSString result, XSString relative, XSAnyURI base)
        throws TLException
    {
        assert result != null : "DynamicUtility::resolveURI(): result is null.";
        assert relative != null : "DynamicUtility::resolveURI(): relative is null.";
        assert base != null : "DynamicUtility::resolveURI(): base is null.";
        assert !relative.isEmpty() : "DynamicUtility::resolveURI(): relative is empty.";
        assert !base.isEmpty() : "DynamicUtility::resolveURI(): base is empty.";

        result.attach(new URI(DynamicContext.getInstance(), base, relative).getURI());

        return result;
    }
        
    public static XSDouble number(XSDouble result, InputSequence arg)
        throws TLException
    {
        assert result != null : "DynamicUtility::number(): result is null.";
        assert arg != null : "DynamicUtility::number(): arg is null.";

        TypedValue value = arg.getTypedValue();

        assert value != null : "DynamicUtility::number(): value is null.";

        // An empty item gives NaN without any cast.
        if (value.isEmpty())
            result.attach(XSDouble.NAN); 
        else {
            try {
                // A value that cannot be cast, such as a non-numeric string, lands in the catch
                // and gives NaN instead of an error.
                result.castFrom(value);
            } catch (TLException exception) {
                result.attach(XSDouble.NAN);
            }
        }

        return result;
    }

    /**
     * A null sequence is ignored. Any Throwable from end(), Errors included, is discarded.
     */
    public static final void safeEnd(InputSequence inputSequence)
    {
        try {
            if (inputSequence != null) {
                inputSequence.end();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Same as the InputSequence form, applied to an UpdateProcessor.
     */
    public static final void safeEnd(UpdateProcessor updateProcessor)
    {
        try {
            if (updateProcessor != null) {
                updateProcessor.end();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Same pattern, calling setComplete on an output sequence.
     */
    public static final void safeSetComplete(OutputSequence outputSequence)
    {
        try {
            if (outputSequence != null) {
                outputSequence.setComplete();
            }
        } catch (Throwable throwable) {
        }
    }
}
