/*
 * Answers the product name and version queries. Each method reads the matching option from the
 * execution context of the query on the current dynamic context, stores it in the caller's result
 * object, and returns that object.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 *  Contains implementation of the xf:productName() and xf:productVersion() functions.
 **/
public final class ProductProperties {

    /**
     *  Class can't be constructed.
     **/
    private ProductProperties() {
        // With assertions enabled, the assertion flags any instantiation, for example one made by
        // reflection.
        assert false;
    }

    /**
     *  Implementation of the xf:productName() function.
     **/
    public static final XSString productName(XSString result) {
        assert result != null : "ProductProperties::productName(): result is null.";
        assert DynamicContext.isInitialized() : "ProductProperties::productName(): method must be called from a running query.";

        DynamicContext     context = DynamicContext.getInstance();
        ExecutionContext   executionContext = context.getQueryEnvironment().getExecutionContext();
        CharArrayReference productName = executionContext.getOption(XQueryOptions.PRODUCT_NAME);

        // A missing option yields an empty string rather than null, so the caller always gets back
        // the same result object.
        if (productName != null)
            result.attach(productName);
        else
            result.makeEmpty();

        return result;
    }

    /**
     *  Implementation of the xf:productVersion function.
     **/
    public static final XSString productVersion(XSString result) {
        assert result != null : "ProductProperties::productVersion(): result is null.";
        assert DynamicContext.isInitialized() : "ProductProperties::productVersion(): method must be called from a running query.";

        DynamicContext     context = DynamicContext.getInstance();
        ExecutionContext   executionContext = context.getQueryEnvironment().getExecutionContext();
        CharArrayReference productVersion = executionContext.getOption(XQueryOptions.PRODUCT_VERSION);

        // Same rule as productName: the version option is attached as it is, or the result is made
        // empty.
        if (productVersion != null)
            result.attach(productVersion);
        else
            result.makeEmpty();

        return result;
    }
}
