/*
 * Maps an element name to its schema element component: the name is resolved once through the
 * static context and cached, then each call looks the element up in the given in-scope schemas.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.StaticContext;

public class ElementContext extends SchemaContext {

  public ElementContext(XSQName elementName) {
    m_elementName = elementName;
  }
  

  public final SchemaComponent resolve(
    StaticContext context, 
    ValidationDocument inScopeSchemas,
    SchemaComponent zContext) throws TLException {

    // A null resolution is not cached, so later calls retry it.
    if (m_resolvedName == null) {
      m_resolvedName = context.resolve(m_elementName, true);
    }
    return m_resolvedName != null 
      ? inScopeSchemas.getElement(m_resolvedName, zContext) 
      : null;
  }

  
  private final XSQName m_elementName;
  
  private QName m_resolvedName;
}
