/*
 * Builds a single schema document holding the WSDL and SOAP encoding components, compiled from
 * bundled XSD resources, and answers lookups on it, falling back on the built-in types. The
 * private constructor runs initialize, which sets up a parser context that maps the schema
 * namespace URIs to class-path resources. It then compiles the schemas with the array type
 * annotator and copies the resulting components into name-keyed maps and into an array indexed by
 * unique id. Ids below m_indexBase belong to BasicTypes, so get and getComponentCount treat that
 * count as an offset.
 */
package com.drabenix.xquery.webservices.types;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.Element;
import com.drabenix.validation.Notation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.streaming.NullStream;
import com.drabenix.xquery.webservices.wsdl.ArrayTypeAnnotator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the schema for WSDL and some SOAP-related WSDL types.
 */
public class WSDLTypes implements ValidationDocument {

   /**
    * Private, so INSTANCE is the only instance; field initializers, including m_indexBase and the
    * four maps, run before initialize uses them.
    */
   private WSDLTypes() {
      initialize();
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#initContext(com.drabenix.validation.ValidationContext)
    */
   public final void initContext(ValidationContext context) {
      //	Same components as the built-in types
      BasicTypes.getInstance().initContext(context);
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getElement(com.drabenix.util.xml.QName,
    *      com.drabenix.validation.SchemaComponent)
    */
   public final Element getElement(QName name, SchemaComponent context) {
      // Only global elements are served: a non-null context always yields null.
      return context == null ? (Element) m_elements.get(name) : null;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getType(com.drabenix.util.xml.QName)
    */
   public final SchemaComponent getType(QName name) {
      // Built-in types take precedence; the WSDL map is consulted only when BasicTypes has no type
      // of that name.
      SchemaComponent result = BasicTypes.getInstance().getType(name);
      
      if (result == null)
         result = (SchemaComponent) m_types.get(name);
      
      return result;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getAttribute(com.drabenix.util.xml.QName,
    *      com.drabenix.validation.SchemaComponent)
    */
   public final Attribute getAttribute(QName name, SchemaComponent context) {
      // The context is ignored, so only attributes declared at the top level can be found.
      return (Attribute) m_attributes.get(name);
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getAttributeGroup(com.drabenix.util.xml.QName)
    */
   public final AttributeGroup getAttributeGroup(QName name) {
      return (AttributeGroup) m_attributeGroups.get(name);
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getNotation(com.drabenix.util.CharArrayReference)
    */
   public final Notation getNotation(CharArrayReference name) {
      // This document declares no notations.
      return null;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getAllComponents(int)
    */
   public final Map getAllComponents(int classId) {
      Map map = null;
      
      // Simple and complex types share one map; any other class id, including attribute groups,
      // gives null.
      switch (classId) {
         case SchemaComponent.ELEMENT:
            map = m_elements;
            break;
         case SchemaComponent.SIMPLE_TYPE:
         case SchemaComponent.COMPLEX_TYPE:
            map = m_types;
            break;
      }
      
      return map;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getComponents(int, boolean)
    */
   public final Iterator getComponents(int classId, boolean includedToo) {
      Iterator it = null;
      
      // Unlike getAllComponents, this also lists attribute groups, and an unknown id gets an empty
      // iterator instead of null.
      switch (classId) {
         case SchemaComponent.ELEMENT:
            it = m_elements.values().iterator();
            break;
         case SchemaComponent.COMPLEX_TYPE:
         case SchemaComponent.SIMPLE_TYPE:
            it = m_types.values().iterator();
            break;
         case SchemaComponent.ATTRIBUTE_GROUP:
            it = m_attributeGroups.values().iterator();
            break;
         default:
            it = NullIterator.getInstance();
            break;
      }
      
      return it;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#get(int)
    */
   public final SchemaComponent get(int uniqueId) {
      // Ids below the built-in count are delegated: with 50 built-in components, id 12 goes to
      // BasicTypes and id 57 reads m_indexedById[7].
      return uniqueId < m_indexBase ? BasicTypes.getInstance().get(uniqueId) : 
         m_indexedById[uniqueId - m_indexBase];
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#getQNameTable()
    */
   public final QNameTable getQNameTable() {
      return null;
   }

   /**
    * @see com.drabenix.validation.ValidationDocument#containsErrors()
    */
   public final boolean containsErrors() {
      return false;
   }

   
   public final int getComponentCount() {
      // Covers the full id range that get accepts: the built-in components plus the compiled WSDL
      // ones.
      return m_indexedById.length + m_indexBase;
   }
   /**
    * @see com.drabenix.validation.ValidationDocument#getSubstitutions(com.drabenix.util.xml.QName)
    */
   public Iterator getSubstitutions(QName qname) {
      // No substitution groups are exposed.
      return NullIterator.getInstance();
   }

   /**
    * @return Returns the instance.
    */
   public static final WSDLTypes getInstance() {
      return INSTANCE;
   }

   //	Initialize
   private void initialize() {
      /** This is the system context. Supplies the name table, prefix mapping, buffer allocator and options. */
      final DefaultSystemContext defaultSystemContext = new DefaultSystemContext();
      
      /** This is the parser context. Used to return 'include' of other docs. */
      ParserContext parserContext = new ParserContext() {
         
         /**
          * @see com.drabenix.parser.ParserContext#read(com.drabenix.util.CharArrayReference, com.drabenix.xml.io.OutputSequence)
          */
         public final void read(CharArrayReference uri, OutputSequence out) throws IOException, TLException {
            assert uri != null: "WSDLTypes(ParserContext)::read(): uri is null.";
            String resourceName = null;
            // Each expected namespace URI has a bundled XSD; the WSDL SOAP binding schema is
            // loaded only if an include asks for its URI.
            if (uri.equals(WSDL_URI)) resourceName = WSDL_RESOURCE;
            else if (uri.equals(WSDL_SOAP_URI)) resourceName = WSDL_SOAP_RESOURCE;
            else if (uri.equals(SOAP_ENCODING_URI)) resourceName = SOAP_ENCODING_RESOURCE;
            else assert(false);
            try {
					// Parses the resource found beside this class on the class path into out, and
					// passes this context along so that nested includes come back through this
					// method.
					new XMLParser(
						out,
						(class$com$rdta$xquery$webservices$types$WSDLTypes == null
							? (class$com$rdta$xquery$webservices$types$WSDLTypes =
								class$("com.drabenix.xquery.webservices.types.WSDLTypes"))
							: class$com$rdta$xquery$webservices$types$WSDLTypes)
							.getResourceAsStream(resourceName),
						this).parse();
            } catch (Exception e) {
					//	These are predetermined XML Schema files
               assert false : "WSDLTypes::initialize(): " + e.getMessage();
            }
         }

         /**
          * @see com.drabenix.parser.ParserContext#read(com.drabenix.util.CharArrayReference)
          */
         public final InputStream read(CharArrayReference uri) throws IOException, TLException {
            // Stream reads are answered with the shared NullStream instance instead of a resource.
            return NullStream.getInstance();
         }

         /**
          * @see com.drabenix.parser.ParserContext#addMessage(int,
          *      com.drabenix.error.TLMessageEnabled)
          */
         public final boolean addMessage(int level, TLMessageEnabled e) {
            // Returns false for levels 1 and 2 and true for every other level.
            return level != 2 && level != 1;
         }


         /**
          * @see com.drabenix.parser.ParserContext#getNameTable()
          */
         public final QNameTable getNameTable() {
            // Every context service comes from the one DefaultSystemContext, so the compiler and
            // the parser share its name table and prefix mapping.
            return defaultSystemContext.getNameTable();
         }

         /**
          * @see com.drabenix.parser.ParserContext#getPrefixMapping()
          */
         public final PrefixMapping getPrefixMapping() {
            return defaultSystemContext.getPrefixMapping();
         }

         /**
          * @see com.drabenix.parser.ParserContext#getBufferAllocator()
          */
         public final BufferAllocator getBufferAllocator() {
            return defaultSystemContext.getBufferAllocator();
         }

         /**
          * @see com.drabenix.parser.ParserContext#getOption(com.drabenix.util.xml.QName)
          */
         public final CharArrayReference getOption(QName name) {
            return defaultSystemContext.getOption(name);
         }
      };

      // Holds BasicTypes until compileAll replaces it with the compiled document.
      ValidationDocument wsdlTypes = BasicTypes.getInstance();
      try {
         SchemaCompiler compiler = new SchemaCompiler(parserContext);
         compiler.initialize(parserContext);
         // Registers the array type annotator before any schema is included.
         compiler.annotate(2, ArrayTypeAnnotator.getInstance());
         // Only the WSDL and SOAP encoding schemas are included directly; other schemas are
         // reached only through their includes.
         compiler.include(parserContext, new CharString(WSDL_URI));
         compiler.include(parserContext, new CharString(SOAP_ENCODING_URI));
         wsdlTypes = compiler.compileAll();
      } catch (Exception e) {
			//	These are predetermined XML Schema files
         assert false : "WSDLTypes::initialize(): " + e.getMessage();
      }

      // The compiled document numbers its components after the built-in ones, so the array covers
      // the WSDL components alone: 120 in total with 50 built-in gives 70 slots.
      int componentCount = wsdlTypes.getComponentCount() - m_indexBase;
      m_indexedById = new SchemaComponent[componentCount];
      // Each call copies one component class into a name map and into m_indexedById; two of these
      // classes share m_types.
      populate(wsdlTypes, 1, m_elements);
      populate(wsdlTypes, 4, m_types);
      populate(wsdlTypes, 3, m_types);
      populate(wsdlTypes, 7, m_attributeGroups);
      populate(wsdlTypes, 2, m_attributes);
	}


	/**
	 * Keys the map by component name, so a later component with the same name replaces the earlier
	 * one there, while m_indexedById keeps each of them under its own id.
	 */
	private void populate(ValidationDocument doc, int type, Map map) {
      Iterator iterator = doc.getComponents(type, false);
      while (iterator.hasNext()) {
         SchemaComponent component = (SchemaComponent) iterator.next();
         assert component != null: "WSDLTypes::populate(): schemaComponent is null.";
         map.put(component.getName(), component);
         assert component.getUniqueId() >= 0: 
            "WSDLTypes::populate(): schemaComponent has no unique id.";
         assert component.getUniqueId() >= m_indexBase: "WSDLTypes::populate(): built-in type found.";
         m_indexedById[component.getUniqueId() - m_indexBase] = component;
      }
   }

	/**
	 * The maps are keyed by QName, so lookups depend on the names coming from the same name table
	 * the compiler used.
	 */
	private final Map m_types           = new HashMap();
	private final Map m_elements        = new HashMap();
	private final Map m_attributeGroups = new HashMap();
	private final Map m_attributes      = new HashMap();
	/**
	 * Slot i holds the component whose unique id is m_indexBase + i; the array is sized in
	 * initialize.
	 */
	private SchemaComponent[] m_indexedById;
   /**
    * The number of built-in components; every id below it belongs to BasicTypes.
    */
   private final int m_indexBase       = BasicTypes.getInstance().getComponentCount();

   /** SOAP-ENC:arrayType = "{" + Namespaces.WSDL_SOAPENC_URI + "}arrayType". */
	public static final CharArrayReference ARRAY_TYPE = new CharString("arrayType");

   /**
    * Created during class initialization, so the schemas are compiled the first time WSDLTypes is
    * used.
    */
   private static final WSDLTypes   INSTANCE            = new WSDLTypes();
   /**
    * The namespace URIs that the parser context's read maps to the resource names below.
    */
   private static final String WSDL_URI            = "http://schemas.xmlsoap.org/wsdl/";
   private static final String WSDL_SOAP_URI       = "http://schemas.xmlsoap.org/wsdl/soap/";
   private static final String SOAP_ENCODING_URI   = "http://schemas.xmlsoap.org/soap/encoding/";
   private static final String WSDL_RESOURCE       = "schemas.xmlsoap.org_wsdl.xsd";
   private static final String WSDL_SOAP_RESOURCE  = "schemas.xmlsoap.org_wsdl_soap.xsd";
   private static final String SOAP_ENCODING_RESOURCE   = "schemas.xmlsoap.org_soap_encoding.xsd";

	/**
	 * Holds the Class used to find the schema resources; it is filled on the first read and reused
	 * after that.
	 */
	static Class class$com$rdta$xquery$webservices$types$WSDLTypes;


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
