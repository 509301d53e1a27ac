package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNCollection;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.SplitOutputSequence;

import java.util.Iterator;

/**
 * The <code>JavaFunctions</code> class is a Decorator that provides the support for the
 * functions binding Java Methods to a new declared function name.
 */
public final class JavaFunctions implements Decorator, Simplifier {
    /**
     * Single instance of the decorator.
     */
    private static final JavaFunctions INSTANCE = new JavaFunctions();

    /**
     * Hide the default constructor.
     */
    private JavaFunctions() {
    }

    /**
     * Retrieve the MetaReferenceSet for the Java functions collection.
     *
     * @param parameters list of parameters of the invocation.
     *
     * @return the MetaReferenceSet decorated for the Java functions URI.
     *
     * @throws com.drabenix.error.TLException
     *          propagated from any sub-call.
     */
    public final MetaReferenceSet getBase(ArgumentList parameters) throws TLException {
        return FNCollection.decorate(FunctionRegistry.JAVA_FUNCTIONS_URI, parameters);
    }

    /**
     * Generates a proxy call for the given list of arguments.
     *
     * @param proxyParameters arguments of the call.
     *
     * @return the proxy sequence.
     *
     * @throws com.drabenix.error.TLException
     *          propagated from any sub-call.
     */
    public Sequence simplify(ArgumentList proxyParameters) throws TLException {
        return FNCollection.proxy(proxyParameters);
    }

    /**
     * Register the mapping of a list of Java Methods to a new named function. This method uses the
     * Java descriptor loader registered in the current dynamic context.
     *
     * @param result     provided for the output of the sequence.
     * @param id         the identifier of the new function being defined.
     * @param descriptor the descriptor that provides the mapping.
     *
     * @return the result, with the id attached.
     *
     * @throws TLException on any error found.
     */
    public static XSString registerJavaFunctions(XSString result, XSString id, InputSequence descriptor) throws TLException {
        assert result != null : "JavaFunctions::registerJavaFunctions(): result is null.";
        assert id != null : "JavaFunctions::registerJavaFunctions(): id is null.";
        assert descriptor != null : "JavaFunctions::registerJavaFunctions(): descriptor is null.";
        assert !id.isEmpty() : "JavaFunctions::registerJavaFunctions(): id is empty.";

        DynamicContext context = DynamicContext.getInstance();
        JavaFunctionManager manager = context.getJavaFunctionManager();

        // The descriptor loader always receives the descriptor; when a manager is registered, a
        // SplitOutputSequence also sends the same content to the manager's store, so both stay in
        // step.
        OutputSequence output = context.getJavaDescriptorLoader(id), store;

        if (manager == null)
            store = output; // no manager registered, simply use the default
        else
            // different manager, attach both outputs:
            store = new SplitOutputSequence(output, manager.storeDescriptor(context, id));
        
        try {
            // The current item is stored before next() is called, so the first item is written
            // even if next() then returns false.
            do {
            	descriptor.storeAll(store, 0);
            } while (descriptor.next());

        } catch (TLException tle) {
            // Downstream outputs are told of the fatal error before it is rethrown, so they can
            // treat the partial descriptor as failed.
            store.notify(ErrorPriority.FATAL, tle);
            throw tle;
        } finally {
        	// setComplete() runs on success and on failure alike, so the outputs are always closed
        	// off.
        	store.setComplete();
        	// in any case, even if the descriptor is invalid, the id should be returned.
			result.attach(id);
        }
        return result;
    }

    /**
     * Drops the mapping of a Function by removing it from the registered Java Function Descriptors.
     *
     * @param id the identifier of the descriptor being removed.
     *
     * @return <code>XSBoolean.TRUE</code> if the dropping went properly; <code>XSBoolean.FALSE</code> if the
     * manager did not drop the descriptor, or if no function was found for the id given.
     *
     * @throws com.drabenix.error.TLException
     *          on any error.
     */
    public static XSBoolean dropJavaFunctions(XSString id) throws TLException {
        assert id != null && !id.isEmpty() : "JavaFunctions::dropJavaFunctions(): id is null.";

        DynamicContext context = DynamicContext.getInstance();
        JavaFunctionManager manager = context.getJavaFunctionManager();
        boolean result = true;

        // With no manager there is nothing to refuse the drop, so the function bindings are
        // removed directly.
        if (manager != null)
            result = manager.dropDescriptor(context, id);
        if (result) {
            // Class loader resources for the id are removed once the manager agrees, even if no
            // bound function is found below.
            XQueryClassLoader.removeResources(id);
            // remove all functions bound to this mapping:
            result = false; // init to drop nothing
            FunctionDescriptor descriptor;
            Iterator iter = context.getRegisteredFunctions();

            while (iter.hasNext()) {
                descriptor = (FunctionDescriptor)iter.next();
                if (descriptor.isJavaFunction()) {
                    assert (descriptor instanceof JavaFunctionDescriptor) : "JavaFunctions::dropJavaFunctions(): " +
                        "functionDescriptor is not a JavaFunctionDescriptor.";

                    if (((JavaFunctionDescriptor)descriptor).getDescriptorId().equals(id)) {
                        result = true;
                        // Entries are removed through the iterator itself so the walk over the
                        // registry can continue while it shrinks.
                        iter.remove();
                    }
                }
            }
        }
        return result ? XSBoolean.TRUE : XSBoolean.FALSE;
    }

    /**
     * Retrieve the only instance of the decorator for the Java Function.
     *
     * @return the JavaFunctions instance.
     */
    public final static JavaFunctions getInstance() {
        return INSTANCE;
    }
}
