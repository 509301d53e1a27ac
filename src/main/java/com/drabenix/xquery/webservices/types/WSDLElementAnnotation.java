/*
 * Element annotation that also carries the SOAP array type set by ServiceValidationSequence; the
 * copy constructor shares the same SOAPArrayType reference.
 */
package com.drabenix.xquery.webservices.types;

import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.webservices.SOAPArrayType;

/**
 * The additional annotation for WSDL element tags.
 */
public class WSDLElementAnnotation extends ElementAnnotation {

   private SOAPArrayType m_soapArrayType;

	public WSDLElementAnnotation() {
	}
      
	public WSDLElementAnnotation(WSDLElementAnnotation copy) {
		super(copy);
		m_soapArrayType = copy.m_soapArrayType;
	}
	
	public void reset() {
		super.reset();
		// Clears the array type so that a reset annotation does not keep the previous element's
		// value.
		m_soapArrayType = null;
	}
	
	/**
    * @return Returns the arrayType.
    */
   public final SOAPArrayType getArrayType() {
      return m_soapArrayType;
   }
   
   public final void setArrayType(SOAPArrayType arrayType) {
      m_soapArrayType = arrayType;
   }

}
