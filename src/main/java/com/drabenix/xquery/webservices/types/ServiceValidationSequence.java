/*
 * Extends the validating output sequence so it can accept SOAP-encoded arrays. When an element
 * carries both SOAP-ENC:arrayType and an xsi:type, the xsi:type must resolve to SOAP-ENC:Array,
 * and the parsed arrayType is stored on the element's WSDLElementAnnotation. storeAttribute
 * captures the arrayType value, resolveAnnotationAttributes consumes it before the base class
 * resolves the remaining annotation attributes, and setComplete drops any copy that was never
 * consumed. It also registers the 1999 and 2000 XSI attribute names and rewrites xsi:type names in
 * the 1999 XML Schema namespace to the current one.
 */
package com.drabenix.xquery.webservices.types;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.SOAPArrayType;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.text.ParseException;

/**
 * Validating output sequence that also handles SOAP-encoded array types
 * and the 1999/2000 XSI attributes.
 */
public class ServiceValidationSequence extends ValidatingOutputSequence {
   
   /**
    * Supplies the name table, the prefix mapping and the message sink used throughout this class.
    */
   private final QueryRuntime m_queryRuntime;     
   /**
    * Both names come from the runtime name table and are compared by reference with the names seen
    * during validation.
    */
   private final QName        m_wsdlArrayTypeName;
   private final QName        m_soapArrayName;
   
   /** Temporary place to keep the attribute value until resolution is completed. */
   private CharArrayReference m_wsdlArrayType;


   /**
    * Delegates with validation model 0.
    */
   public ServiceValidationSequence(QueryRuntime queryRuntime, OutputSequence outputSequence) {
      this(queryRuntime, outputSequence, 0);
   }

   /**
    * Looks both SOAP-ENC names up once here, so later checks are reference comparisons instead of
    * string comparisons.
    */
   public ServiceValidationSequence(QueryRuntime queryRuntime, OutputSequence outputSequence, int validationModel) {
      super(queryRuntime, queryRuntime.getInScopeSchemas(),
         outputSequence, validationModel);
      m_queryRuntime = queryRuntime;

      m_wsdlArrayTypeName = queryRuntime.getNameTable().get(
            Namespaces.WSDL_SOAPENC_URI, WSDLTypes.ARRAY_TYPE);
      m_soapArrayName = queryRuntime.getNameTable().get(
            Namespaces.WSDL_SOAPENC_URI, SOAP_ARRAY_LOCAL_NAME);
   }

   
   public void storeAttribute(
      CharArrayReference prefix,
      QName              attrName, 
      CharArrayReference value, 
      int                level,
      TypeAnnotation     ta,
      AttributeMarkup    am,
      boolean            isComplete
         ) throws TLException 
   {
      super.storeAttribute(prefix, attrName, value, level, ta, am, isComplete);
      // A reference comparison, so this matches only when attrName was obtained from the same name
      // table as m_wsdlArrayTypeName.
      if (attrName == m_wsdlArrayTypeName) {
         // Keeps its own copy of the value until resolveAnnotationAttributes or setComplete
         // releases it.
         m_wsdlArrayType = value.copy(false);
      }
   }

   public void setComplete() throws TLException {
      super.setComplete();
      // Releases an arrayType value that was stored but never consumed, for example when the
      // element had no xsi:type.
      if (m_wsdlArrayType != null) {
         m_wsdlArrayType.release();
         m_wsdlArrayType = null;
      }
   }

   /**
    * Adds the unique ids of nil, type, schemaLocation and noNamespaceSchemaLocation, in both the
    * 1999 and 2000 XSI namespaces, to the set the base class fills in.
    */
   protected void registerXSIAttributes(BitVector taken, QNameTable qnameTable) {
      super.registerXSIAttributes(taken, qnameTable);
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_1999_URI).toString(),
                  "nil")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_1999_URI).toString(),
                  "type")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_1999_URI).toString(),
                  "schemaLocation")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_1999_URI).toString(),
                  "noNamespaceSchemaLocation")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_2000_URI).toString(),
                  "nil")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_2000_URI).toString(),
                  "type")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_2000_URI).toString(),
                  "schemaLocation")
                  .getUniqueId());
      taken.set(
            qnameTable.get(
                  ((CharSequence) Namespaces.XSI_2000_URI).toString(),
                  "noNamespaceSchemaLocation")
                  .getUniqueId());
   }

   protected void resolveAnnotationAttributes() throws TLException {
      // Runs only when both arrayType and xsi:type were seen; otherwise the stored values pass
      // untouched to the base step.
      if (m_wsdlArrayType != null && m_xsiType != null) {
         QName name = resolveXSIType(m_xsiType, getDepth());
         // Any other type name is reported as a mismatch, but arrayType parsing still goes ahead
         // when the runtime accepts the message.
         if (name != m_soapArrayName) {
            error(SOAPException.soapArrayTypeMismatch(name.toString()));
         }
         // xsi:type is cleared here, so the base resolution step called at the end does not see
         // the type consumed by this branch.
         m_xsiType.release();
         m_xsiType = null;
         SOAPArrayType arrayType = null;
         try {
            // Prefixes inside the arrayType value resolve through the runtime's prefix mapping.
            arrayType = SOAPArrayType.parse(
                  m_queryRuntime.getPrefixMapping(),
                  m_queryRuntime.getNameTable(),
                  m_wsdlArrayType);
         } catch (ParseException e) {
            // After a parse failure arrayType stays null, so no array type is set on the
            // annotation.
            error(SOAPException.soapArrayTypeInvalid(e.toString(),
                  e.getErrorOffset()));
         }
         
         // The cast holds because createElementAnnotation returns a WSDLElementAnnotation.
         if (arrayType != null) {
            ((WSDLElementAnnotation) getElementAnnotation()).setArrayType(
                  arrayType);
         }
         m_wsdlArrayType.release();
         m_wsdlArrayType = null;
      }
      super.resolveAnnotationAttributes();
   }

   protected ElementAnnotation createElementAnnotation() {
      return new WSDLElementAnnotation();
   }
   
   protected void setXSIType(QName qname) {
      assert qname != null: "ServiceValidationSequence::setXSIType(): typeName is null.";
      CharArrayReference namespaceURI = qname.getNamespaceURI();
      if (namespaceURI != null && namespaceURI.equals(Namespaces.XS_1999_URI)) {
         qname =
            m_queryRuntime.getNameTable().get(
               Namespaces.XS_URI, qname.getLocalName());
      }
      super.setXSIType(qname);
   }

   private void error(TLException ex) throws TLException {
	   // Reports at level 2 and throws only when the runtime declines to record the message;
	   // otherwise the caller carries on.
	   if (!m_queryRuntime.addMessage(2, ex))
   		throw ex;
   }

   /** SOAP-ENC:Array = "{" + Namespaces.WSDL_SOAPENC_URI + "}Array". */
   private static final CharArrayReference SOAP_ARRAY_LOCAL_NAME = 
      new CharString("Array");


   static Class class$com$rdta$xquery$webservices$types$ServiceValidationSequence;

   /**
    * Resolves a class by name and rethrows a missing class as NoClassDefFoundError.
    */
   static Class class$(String x0) {
      try {
         return Class.forName(x0);
      } catch (ClassNotFoundException x1) {
         throw new NoClassDefFoundError(x1.getMessage());
      }
   }
}
