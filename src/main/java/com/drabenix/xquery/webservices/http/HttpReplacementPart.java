package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * One segment of a replacement location: fixed text, or a placeholder named by a QName until a
 * value is bound.
 */
public class HttpReplacementPart {
  
  /** Has this HttpReplacementPart been bound to a literal value. */
  private boolean m_isLiteral;
  
  /** Contains either a CharArrayReference or a QName. */
  private Object m_part;

  /** Construct an HttpReplacementPart using a CharArrayReference */
  public HttpReplacementPart(CharArrayReference literal) {
	
	m_isLiteral = true;
	m_part = literal;
  }
  
  /** Construct an HttpReplacementPart using a QName. */
  public HttpReplacementPart(QName name) {
	m_isLiteral = false;
	m_part = name;
  }

  /** Reset this part to an unset state. */
  public void reset() {
	// After reset the part is neither literal nor named, so getURL rejects it.
	m_isLiteral = false;
	m_part = null;
  }
  
  /** Replace this part with a CharArrayReference. */
  public void replace(CharArrayReference literal) {
	m_part = literal;
  	m_isLiteral = true;
  }

  /** Does this part contain a literal value? */
  public final boolean isLiteral() {
    return m_isLiteral;
  }

  /** Get the part. */
  public final Object getPart() {
	return m_part;
  }

  /** Get the value of the part if it is a CharArrayReference. */
  public CharArrayReference getValue() {
	// Null for an unbound placeholder or after reset.
	if(m_part instanceof CharArrayReference) {
	  return (CharArrayReference)m_part;
	}
	return null;
  }

}
