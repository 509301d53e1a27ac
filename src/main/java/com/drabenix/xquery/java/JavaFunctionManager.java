package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.List;

/**
 * The Java Function Manager Interface defines the contract to use for managing XQuery functions
 * implemented in Java as seen from the XQuery engine. Implementing such a class enables the
 * persistence of the Java function declarations, i.e. the possibility to store
 * a Descriptor within this Java Function Manager.<br><br>
 *
 * A Java Function Manager is responsible for the management of the descriptors stored on its own behalf, i.e. it manages
 * declarations already created.
 */
public interface JavaFunctionManager {
    /**
     * Provides the set of descriptors that have been registered within this Java Function manager
     *
     * @param runtime reference on the current query runtime.
     *
     * @return an InputSequence for the set of descriptors registered.
     *
     * @throws TLException on any error found.
     */
    InputSequence getDescriptors(QueryRuntime runtime) throws TLException;

    /**
     * Stores the descriptor for a new Java Function Declaration by adding it to the set of registered
     * declarations. This method will be invoked when a new Java Function declaration needs to be registered.
     *
     * @param runtime reference on the current query runtime.
     * @param id      is the descriptor identifier.
     *
     * @return an OutputSequence where the Descriptor of the Java mapping will be sent.
     *
     * @throws TLException on any error found.
     */
    OutputSequence storeDescriptor(QueryRuntime runtime, CharArrayReference id) throws TLException;

    /**
     * Drops the descriptor. This method will be invoked when a Java Function declaration is dropped.
     *
     * @param runtime reference on the current query runtime.
     * @param id      is the Descriptor identifier.
     *
     * @return <code>true</code> if the Descriptor had been dropped; <code>false</code> otherwise.
     *
     * @throws TLException on any error found.
     */
    boolean dropDescriptor(QueryRuntime runtime, CharArrayReference id) throws TLException;

    /**
     * Check whether the permission is granted to call the Java function with the given name and argument types.
     *
     * @param qname         name of the function that is being called.
     * @param argumentTypes the argument types of the function.
     *
     * @throws com.drabenix.error.TLException
     *              if the call of this function is not authorized, or on any other error.
     */
    void checkPermission(QName qname, List argumentTypes) throws TLException;
}
