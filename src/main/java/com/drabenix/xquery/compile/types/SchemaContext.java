/*
 * Resolves a schema component by chaining context steps against the in-scope schemas.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.compile.StaticContext;

import java.util.Iterator;

public abstract class SchemaContext {

	
	public abstract SchemaComponent resolve(StaticContext staticContext, ValidationDocument document, 
			SchemaComponent current) throws TLException;
	
	static Class schemaContextClass;
	static Class classForName(String name) {
      try {
		  return Class.forName(name);
	  } catch (ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
	  }
	}
    
	/**
	 * Each step receives the component found by the previous one, and the first receives null; the
	 * walk stops at the first null. Returns the last component, or null when a step fails or the
	 * iterator is empty. Every element must be a SchemaContext.
	 */
	public static final SchemaComponent resolveContext(StaticContext staticContext, Iterator iterator) throws TLException {
        
        assert staticContext != null : "SchemaContext::resolveContext(): " +
          "staticContext is null.";
        assert iterator != null : "SchemaContext::resolveContext(): " +
          "iterator is null.";
        
		ValidationDocument validationDocument = staticContext.getInScopeSchemas();	
		
		SchemaComponent current = null;
		while (iterator.hasNext()) {
			current = ((SchemaContext) iterator.next()).resolve(staticContext, validationDocument, current);
			if (current == null) {
				break;
			}
		}
		
		return current;
	}
	
}
