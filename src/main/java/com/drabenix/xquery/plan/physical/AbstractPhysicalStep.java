/*
 * Serves as the base for physical plan steps that compile themselves into JVM bytecode. Static
 * tables built at class load map integer identifiers to internalized class names (CLASS_NAMES) and
 * to method name, descriptor and owner entries (CONST_METHODS), which useClass and useMethod turn
 * into constant-pool entries and ready-made call instructions. install records a step's entry
 * point, lets the subclass render its body, then back-patches branches that takeControl left open
 * because the entry point was not yet known. takeControl closes a branch toward the entry point,
 * widening it to goto_w when the offset does not fit in a short.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.plan.AbstractPlanStep;

import com.drabenix.xquery.plan.Disposition;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

// the step compiles itself into code.

public abstract class AbstractPhysicalStep extends AbstractPlanStep implements PhysicalStep {

	/**
	 * Identifier given by setStepIndex and returned by getStepIndex; this class only stores it.
	 */
	private int m_index;

	/**
	 * Source text of the step; only the one-argument constructor sets it, so it stays null for
	 * steps built with the no-argument constructor.
	 */
	private CharArrayReference m_lexical;

	// an array to hold the indexes that need offsets.

	private int[] m_backPatches;
	/**
	 * Count of filled entries at the front of m_backPatches. Each entry is the byte index of a
	 * branch opcode that takeControl wrote while m_startIndex was still -1, and install patches
	 * exactly these entries once render has run and the entry point is known.
	 */
	private int m_patchCount; // used to keep track of backPatches.

	protected int m_classId;
	
	/**
	 * Byte index of the step's entry point, the target of the branches built by takeControl and
	 * patch. It is -1 until setEntryPoint runs, and takeControl treats any negative value as not
	 * yet known and defers the branch.
	 */
	protected int m_startIndex;
	/**
	 * Byte index of the last byte of the step's code, set by install as the size of the rendered
	 * stream minus one.
	 */
	protected int m_endIndex;
	
	// Local variable slot used by steps that keep track of their position.

	protected short m_positionIndex;

	// does this step keep track of position?
	
	// set by the caller not the callee.
	protected boolean m_trackPosition;
	/**
	 * When true, install does not call setEntryPoint, leaving a subclass to call it at a point of
	 * its own choosing during render; a second call trips the assertion in setEntryPoint.
	 */
	protected boolean m_setsEntryPoint;

	/** the number of primitive datatype classes.
	 *  Includes at least one "unused" constant, for numeric.
	 *
	 */
	private static final int DATATYPES = DataTypes.NAMES.length;
	
	// (hack) place holder to indicate xs:numeric.
	
    /** 
     * Provides the index (of the class name table) for the XSNumeric class.
     */
	public static final int XS_NUMERIC = 9;
	
	
	// class names we need that are not types.
	
	/** 
     * Provides the index (of the class name table) for the UniqueId class.
     */
	protected static final int UNIQUE_ID = DATATYPES;
	
    /** 
     * Provides the index (of the class name table) for the QName class.
     */
	public static final int QNAME = DATATYPES + 1;
	
	/**
	 * Provides the index (of the class name table) for the CharString class.
	 */
	protected static final int CHAR_STRING = DATATYPES + 2;
	
	/**
	 * Provides the index (of the class name table) for the TypeAnnotation class.
	 */
	protected static final int TYPE_ANNOTATION = DATATYPES + 3;
	
	/**
	 * Provides the index (of the class name table) for the ElementAnnotation class.
	 */
	protected static final int ELEMENT_ANNOTATION = DATATYPES + 4;
	
	/**
	 * Provides the index (of the class name table) for the Raw Binary class.
	 */
	protected static final int BINARY_OUTPUT = DATATYPES + 5;
	 
	
	/**
	 * Class identifiers are laid out in bands: those below DATATYPES follow the datatype table,
	 * the next six name helper classes, and the runtime classes sit above REUSABLE_CLASS_COUNT up
	 * to LAST_CLASS. For example, with a datatype table of 30 names, DATATYPES is 30, this value
	 * is 37, DYNAMIC_CONTEXT is 38 and NODES, the last class, is 49.
	 */
	public static final int REUSABLE_CLASS_COUNT = DATATYPES + 7;
	
	
	/**
	 * Provides the index (of the class name table) for the dynamic context class name.
	 */
	protected static final int DYNAMIC_CONTEXT = REUSABLE_CLASS_COUNT + 1;

	private static final int STRINGS = REUSABLE_CLASS_COUNT + 2;

	private static final int NUMERICS = REUSABLE_CLASS_COUNT + 3;
	private static final int DATES = REUSABLE_CLASS_COUNT + 4;
	
	public static final int JAVA_STRING = REUSABLE_CLASS_COUNT + 5;

	// dynamic expression evaluation.
	protected static final int DYNAMIC_UTILITY = REUSABLE_CLASS_COUNT + 7;
	
	public static final int INTEGER = REUSABLE_CLASS_COUNT + 8;
	
	private static final int QNAME_TABLE = REUSABLE_CLASS_COUNT + 9;
	
	private static final int DYNAMIC_COMPARE = REUSABLE_CLASS_COUNT + 10;
	
	public static final int RESULT_SEQUENCE = REUSABLE_CLASS_COUNT + 11;

	/**
	 * LAST_CLASS takes this value; moving it changes which owners useMethod calls through
	 * invokevirtual rather than invokeinterface, and which methods get an ARGSLOTS entry.
	 */
	private static final int NODES = REUSABLE_CLASS_COUNT + 12;
	
	// the last common class
	protected static final int LAST_CLASS = NODES;

	// place holder for output sequence
	protected static final int OUTPUT_SEQUENCE = LAST_CLASS + 1;
	
	// place holder for input sequence
	public static final int INPUT_SEQUENCE = LAST_CLASS + 2;
	
	// place holder for char array's.
	public static final int CHAR_ARRAY_REFERENCE = LAST_CLASS + 3;
	
	/**
	 * OUTPUT_SEQUENCE through WEB_SERVICE all exceed LAST_CLASS, so every method registered
	 * against these owners is emitted as invokeinterface and has its argument slot count stored in
	 * ARGSLOTS.
	 */
	public static final int TYPED_VALUE = LAST_CLASS + 4;
	
	protected static final int METANODE = LAST_CLASS + 5;
	
	protected static final int QUERIABLE = LAST_CLASS + 6;

	protected static final int SCHEMA_DEF = LAST_CLASS + 7;

	protected static final int WRITEABLE = LAST_CLASS + 8;
	
	protected static final int INPUT_DECORATOR = LAST_CLASS + 9;

	protected static final int RESTRICTABLE = LAST_CLASS + 10;

	public static final int QUERY_RUNTIME = LAST_CLASS + 11;
	
	protected static final int ITEM = LAST_CLASS + 12;

	public static final int WEB_SERVICE_REQUEST = LAST_CLASS + 13;

	public static final int WEB_SERVICE = LAST_CLASS + 14;
	
	/**
	 * The highest offset used above LAST_CLASS is 14, so adding 16 leaves room for every index.
	 * Method identifiers begin at this value, keeping the class and method identifier ranges
	 * disjoint; in the example with 30 datatypes, classes use 0 to 64 and methods start at 65.
	 */
	public static final int ALL_CLASS_COUNT = LAST_CLASS + 2 + 12 + 2; 

	/**
	 * Single-character descriptor for the primitive int, stored in CLASS_NAMES[INTEGER] in place
	 * of a class name.
	 */
	private static final CharString CHAR_ARRAY_I = new CharString(new char[]{'I'});

	/**
	 * Indexed by class identifier. Slots that the static initializer does not fill stay null, and
	 * useClass asserts against using them.
	 */
	public static final CharArrayReference[] CLASS_NAMES = new CharArrayReference[ALL_CLASS_COUNT];

    /** class object */
    static Class xsNumericClass;

    /** class object */
    static Class uniqueIdClass;

    /** class object */
    static Class charStringClass;

    /** class object */
    static Class qNameClass;

    /** class object */
    static Class typeAnnotationClass;

    /** class object */
    static Class elementAnnotationClass;

    /** class object */
    static Class rawOutputSequenceClass;

    /** class object */
    static Class stringsClass;

    /** class object */
    static Class numericsClass;

    /** class object */
    static Class datesClass;

    /** class object */
    static Class stringClass;

    /** class object */
    static Class dynamicUtilityClass;

    /** class object */
    static Class dynamicComparisonClass;

    /** class object */
    static Class nodesClass;

    /** class object */
    static Class qNameTableClass;

    /** class object */
    static Class outputSequenceClass;

    /** class object */
    static Class inputSequenceClass;

    /** class object */
    static Class itemClass;

    /** class object */
    static Class charArrayReferenceClass;

    /** class object */
    static Class typedValueClass;

    /** class object */
    static Class metaNodeClass;

    /** class object */
    static Class queriableClass;

    /** class object */
    static Class schemaDefinitionClass;

    /** class object */
    static Class writeableClass;

    /** class object */
    static Class inputSequenceDecoratorClass;

    /** class object */
    static Class restrictableClass;

    /** class object */
    static Class queryRuntimeClass;

    /** class object */
    static Class webServiceClass;

    /** class object */
    static Class webServiceRequestClass;

    /** class object */
    static Class resultSequenceClass;

    /** class object */
    static Class docTypeMarkupClass;

    /** class object */
    static Class inputStreamClass;

    /** class object */
    static Class attributeMarkupClass;

    /** class object */
    static Class outputSequenceWrapperClass;
	
	static {	 
		// The datatype loop below leaves null slots untouched, so XS_NUMERIC can borrow an index
		// inside the datatype range only if that datatype name is null; this check guards that
		// before the slot is filled by hand.
		assert DataTypes.NAMES[XS_NUMERIC] == null : "We need an unused constant between untyped-atomic and first-dynmaic for XS_NUMERIC.";

		// go through dataTypes (other then 0 and numeric) and populate the class name table.
		for (int i = 1; i < DataTypes.NAMES.length; i++) {			
			// Index 0 and null names are skipped. For each remaining datatype, an instance from
			// TypedValueFactory supplies the concrete runtime class whose internal name goes into
			// the table.
			if (DataTypes.NAMES[i] != null) {
				TypedValue tv = TypedValueFactory.typedValueFor(i);
				CLASS_NAMES[i] = CodeGenerator.internalizeClassName(tv.getClass());
			}
		}
		
		// XS_NUMERIC has no datatype entry, so its name comes from loading the class by name
		// instead.
		CLASS_NAMES[XS_NUMERIC] = CodeGenerator.internalizeClassName((xsNumericClass == null ? (xsNumericClass = classForName( "com.drabenix.xml.types.XSNumeric")) : xsNumericClass ));

		// Each of these lines loads a class once through classForName and caches it in the
		// matching static field; a missing class becomes a NoClassDefFoundError and aborts
		// initialization of this class.
		CLASS_NAMES[UNIQUE_ID] = CodeGenerator.internalizeClassName((uniqueIdClass == null ? (uniqueIdClass = classForName( "com.drabenix.xml.types.UniqueId")) : uniqueIdClass ));
		CLASS_NAMES[CHAR_STRING] = CodeGenerator.internalizeClassName((charStringClass == null ? (charStringClass = classForName( "com.drabenix.util.CharString")) : charStringClass ));
		CLASS_NAMES[QNAME] = CodeGenerator.internalizeClassName((qNameClass == null ? (qNameClass = classForName( "com.drabenix.util.xml.QName")) : qNameClass ));
		CLASS_NAMES[TYPE_ANNOTATION] = CodeGenerator.internalizeClassName((typeAnnotationClass == null ? (typeAnnotationClass = classForName( "com.drabenix.validation.TypeAnnotation")) : typeAnnotationClass ));
		CLASS_NAMES[ELEMENT_ANNOTATION] = CodeGenerator.internalizeClassName((elementAnnotationClass == null ? (elementAnnotationClass = classForName( "com.drabenix.validation.ElementAnnotation")) : elementAnnotationClass ));
		CLASS_NAMES[BINARY_OUTPUT] = CodeGenerator.internalizeClassName((rawOutputSequenceClass == null ? (rawOutputSequenceClass = classForName( "com.drabenix.xquery.io.RawOutputSequence")) : rawOutputSequenceClass ));
		// Taken ready-made from XQueryClassInstance rather than from a loaded class.
		CLASS_NAMES[DYNAMIC_CONTEXT] = XQueryClassInstance.DYNAMIC_CONTEXT_CLASSNAME;

		CLASS_NAMES[STRINGS] = CodeGenerator.internalizeClassName((stringsClass == null ? (stringsClass = classForName( "com.drabenix.xquery.dynamic.Strings")) : stringsClass ));
		CLASS_NAMES[NUMERICS] = CodeGenerator.internalizeClassName((numericsClass == null ? (numericsClass = classForName( "com.drabenix.xquery.dynamic.Numerics")) : numericsClass ));
		CLASS_NAMES[DATES] = CodeGenerator.internalizeClassName((datesClass == null ? (datesClass = classForName( "com.drabenix.xquery.dynamic.Dates")) : datesClass ));

		
		CLASS_NAMES[JAVA_STRING] = CodeGenerator.internalizeClassName((stringClass == null ? (stringClass = classForName( "java.lang.String")) : stringClass ));
		CLASS_NAMES[DYNAMIC_UTILITY] = CodeGenerator.internalizeClassName((dynamicUtilityClass == null ? (dynamicUtilityClass = classForName( "com.drabenix.xquery.dynamic.DynamicUtility")) : dynamicUtilityClass ));
		
		CLASS_NAMES[DYNAMIC_COMPARE] = CodeGenerator.internalizeClassName((dynamicComparisonClass == null ? (dynamicComparisonClass = classForName( "com.drabenix.xquery.dynamic.DynamicComparison")) : dynamicComparisonClass ));
		
		CLASS_NAMES[NODES] = CodeGenerator.internalizeClassName((nodesClass == null ? (nodesClass = classForName( "com.drabenix.xquery.dynamic.Nodes")) : nodesClass ));
		
		CLASS_NAMES[INTEGER] = CHAR_ARRAY_I;
		CLASS_NAMES[QNAME_TABLE] = CodeGenerator.internalizeClassName((qNameTableClass == null ? (qNameTableClass = classForName( "com.drabenix.util.xml.QNameTable")) : qNameTableClass ));
				
		CLASS_NAMES[OUTPUT_SEQUENCE] = CodeGenerator.internalizeClassName((outputSequenceClass == null ? (outputSequenceClass = classForName( "com.drabenix.xml.io.OutputSequence")) : outputSequenceClass));
		CLASS_NAMES[INPUT_SEQUENCE] = CodeGenerator.internalizeClassName((inputSequenceClass == null ? (inputSequenceClass = classForName( "com.drabenix.xquery.io.InputSequence")) : inputSequenceClass ));
		CLASS_NAMES[ITEM] = CodeGenerator.internalizeClassName((itemClass == null ? (itemClass = classForName( "com.drabenix.xml.types.Item")) : itemClass ));
		CLASS_NAMES[CHAR_ARRAY_REFERENCE] = CodeGenerator.internalizeClassName((charArrayReferenceClass == null ? (charArrayReferenceClass = classForName( "com.drabenix.util.CharArrayReference")) : charArrayReferenceClass ));
		CLASS_NAMES[TYPED_VALUE] = CodeGenerator.internalizeClassName((typedValueClass == null ? (typedValueClass = classForName( "com.drabenix.xml.types.TypedValue")) : typedValueClass ));

		CLASS_NAMES[METANODE] = CodeGenerator.internalizeClassName((metaNodeClass == null ? (metaNodeClass = classForName( "com.drabenix.xquery.common.MetaNode")) : metaNodeClass ));
		CLASS_NAMES[QUERIABLE] = CodeGenerator.internalizeClassName((queriableClass == null ? (queriableClass = classForName( "com.drabenix.xquery.Queriable")) : queriableClass ));
		CLASS_NAMES[SCHEMA_DEF] = CodeGenerator.internalizeClassName((schemaDefinitionClass == null ? (schemaDefinitionClass = classForName( "com.drabenix.xquery.common.SchemaDefinition")) : schemaDefinitionClass ));

		CLASS_NAMES[WRITEABLE] = CodeGenerator.internalizeClassName((writeableClass == null ? (writeableClass = classForName( "com.drabenix.xquery.Writeable")) : writeableClass ));

		CLASS_NAMES[INPUT_DECORATOR] = CodeGenerator.internalizeClassName((inputSequenceDecoratorClass == null ? (inputSequenceDecoratorClass = classForName( "com.drabenix.xquery.io.InputSequenceDecorator")) : inputSequenceDecoratorClass ));
		
		CLASS_NAMES[RESTRICTABLE] = CodeGenerator.internalizeClassName((restrictableClass == null ? (restrictableClass = classForName( "com.drabenix.xquery.io.pushdown.Restrictable")) : restrictableClass ));
		
		CLASS_NAMES[QUERY_RUNTIME] = CodeGenerator.internalizeClassName((queryRuntimeClass == null ? (queryRuntimeClass = classForName( "com.drabenix.xquery.QueryRuntime")) : queryRuntimeClass ));

		CLASS_NAMES[CHAR_ARRAY_REFERENCE] = CodeGenerator.internalizeClassName((charArrayReferenceClass == null ? (charArrayReferenceClass = classForName( "com.drabenix.util.CharArrayReference")) : charArrayReferenceClass ));

		CLASS_NAMES[WEB_SERVICE] = CodeGenerator.internalizeClassName((webServiceClass == null ? (webServiceClass = classForName( "com.drabenix.xquery.webservices.transport.WebService")) : webServiceClass ));
		CLASS_NAMES[WEB_SERVICE_REQUEST] = CodeGenerator.internalizeClassName((webServiceRequestClass == null ? (webServiceRequestClass = classForName( "com.drabenix.xquery.webservices.transport.WebServiceRequest")) : webServiceRequestClass ));
		CLASS_NAMES[RESULT_SEQUENCE] = CodeGenerator.internalizeClassName((resultSequenceClass == null ? (resultSequenceClass = classForName( "com.drabenix.xquery.webservices.ResultSequence")) : resultSequenceClass ));
}

	
	/** 
	 * Provides an absolute index for the OutputSequence.
	 */
	protected static final byte OUTPUT_INDEX = 2;

	/** 
	 * Provides an absolute index for the DynamicContext.
	 */
	public static final byte DYNAMIC_INDEX = 1;

	
	/** 
	 * Provides an absolute index for the trace switch.
	 */
	protected static final byte TRACE_INDEX = 3;


	// class DynamicContext
		/** 
	     * Provides the index (of the method name tables) of the get QName method of the dynamic context.
	     */
		protected static final int DC_GET_QNAME = 0 + ALL_CLASS_COUNT; 

		/** 
	     * Provides the index (of the method name tables) of the get name table method of the dynamic context.
	     */
		protected static final int DC_GET_QNAMES = 1 + ALL_CLASS_COUNT;

	// class QNameTable
		/** 
	     * Provides the index (of the method name tables) of the get method of the qname table.
	     */
		protected static final int QNAME_GET = 2 + ALL_CLASS_COUNT;

	// various Restrictable interfaces.
	
		protected static final int RESTRICT_CONST = 3 + ALL_CLASS_COUNT;
		/**
		 * Method identifiers continue past the class band, starting at ALL_CLASS_COUNT, so no
		 * method identifier equals a class identifier.
		 */
		protected static final int RESTRICT_VAR = 4 + ALL_CLASS_COUNT;

	// OutputSequence.
		protected static final int OUT_STORE_ELEMENT = 5 + ALL_CLASS_COUNT;

	// XSQName
		protected static final int XSQN_GET_URI = 6 + ALL_CLASS_COUNT;	
		protected static final int XSQN_GET_LOCAL = 7 + ALL_CLASS_COUNT;	
		protected static final int XSQN_GET_PREFIX = 8 + ALL_CLASS_COUNT;

		protected static final int QN_SET_URI = 9 + ALL_CLASS_COUNT;	
		protected static final int QN_SET_LOCAL = 10 + ALL_CLASS_COUNT;	
	
		protected static final int CAR_TO_STRING = 11 + ALL_CLASS_COUNT;
		protected static final int TV_ATTACH = 12 + ALL_CLASS_COUNT; 
		protected static final int TV_CANONICALIZE = ALL_CLASS_COUNT + 13; 
		public static final int INPUT_RESET = ALL_CLASS_COUNT + 14;
		protected static final int STRING_TO_CARRAY = ALL_CLASS_COUNT + 15;
		protected static final int UNUSED = ALL_CLASS_COUNT + 16;
		public static final int INPUT_NEXT = ALL_CLASS_COUNT + 17;
		protected static final int INPUT_CREATE = ALL_CLASS_COUNT + 18;
		protected static final int INPUT_LOAD = ALL_CLASS_COUNT + 19;
		protected static final int XSI_GET_INTEGER = ALL_CLASS_COUNT + 20;
		protected static final int XSI_ATTACH_INTEGER = ALL_CLASS_COUNT + 21;
		protected static final int OUT_STORE_SIMPLE = ALL_CLASS_COUNT + 22;
		protected static final int OUT_STORE_TEXT = ALL_CLASS_COUNT + 23;
		protected static final int OUT_STORE_PI = ALL_CLASS_COUNT + 24;
		protected static final int OUT_STORE_ATTRIBUTE = ALL_CLASS_COUNT + 25;
		protected static final int OUT_STORE_BINARY = ALL_CLASS_COUNT + 26;
		protected static final int OUT_STORE_CDATA = ALL_CLASS_COUNT + 27;
		protected static final int OUT_STORE_COMMENT = ALL_CLASS_COUNT + 28;
		protected static final int OUT_STORE_SPACE = ALL_CLASS_COUNT + 29;
		protected static final int OUT_STORE_XML_DECL = ALL_CLASS_COUNT + 30;
		protected static final int OUT_STORE_DOC_DECL = ALL_CLASS_COUNT + 31;
		
		protected static final int CHAR_STRING_SET = ALL_CLASS_COUNT + 32;


		protected static final int TV_GET_SOURCE = ALL_CLASS_COUNT + 33;

		protected static final int DC_GET_QUERIABLE = ALL_CLASS_COUNT + 34;
		protected static final int QUERIABLE_LOAD_DOC = ALL_CLASS_COUNT + 35;
		protected static final int INPUT_STORE_ALL = ALL_CLASS_COUNT + 36;
		
		protected static final int QUERIABLE_SCHEMA_DEF = ALL_CLASS_COUNT + 37;
		protected static final int SCHEMA_GET_METANODE = ALL_CLASS_COUNT + 38;
		protected static final int INPUT_END = ALL_CLASS_COUNT + 39;
		
		protected static final int DYNAMIC_WRITEABLE = ALL_CLASS_COUNT + 40;
		protected static final int GET_OUTPUT_SEQUENCE  = ALL_CLASS_COUNT + 41;
		protected static final int INSERTABLE_UNIQUEID  = ALL_CLASS_COUNT + 42;
		protected static final int OUTPUT_COMPLETE  = ALL_CLASS_COUNT + 43;
		protected static final int INPUT_METANODE  = ALL_CLASS_COUNT + 44;
		
		protected static final int WRITEABLE_DELETE  = 46 + ALL_CLASS_COUNT;		

		protected static final int BINARY_SETUP = ALL_CLASS_COUNT + 47;
		protected static final int QUERIABLE_LOAD_COLLECTION = ALL_CLASS_COUNT + 48;
		protected static final int INPUT_START = ALL_CLASS_COUNT + 49;
		public static final int INPUT_GET_VALUE = ALL_CLASS_COUNT + 50;
		protected static final int INPUT_STORE_BINARY = ALL_CLASS_COUNT + 51;
		protected static final int XSQN_SET_NAMESPACE = ALL_CLASS_COUNT + 52;
		
		
		protected static final int TV_CAST_FROM = ALL_CLASS_COUNT + 54;
		protected static final int INPUT_DECORATE = ALL_CLASS_COUNT + 55;
		protected static final int INPUT_HAS_NEXT = ALL_CLASS_COUNT + 56;
		protected static final int OUT_STORE_NAMESPACE = ALL_CLASS_COUNT + 57;
		protected static final int TV_EMPTY = ALL_CLASS_COUNT + 58;

		public static final int TV_IS_EMPTY = ALL_CLASS_COUNT + 59;
		protected static final int OUT_STORE_DOCUMENT = ALL_CLASS_COUNT + 60;
		protected static final int TV_ATTACH_CAR = ALL_CLASS_COUNT + 61;
		
		protected static final int WS_BIND_SINGLETON = ALL_CLASS_COUNT + 62;
		protected static final int WS_BIND_SEQUENCE = ALL_CLASS_COUNT + 63;
		protected static final int WS_BEGIN = ALL_CLASS_COUNT + 64;
		protected static final int WS_EXECUTE = ALL_CLASS_COUNT + 65;
		protected static final int WS_END = ALL_CLASS_COUNT + 66;
				
		
	// static methods
	
		protected static final int FIRST_STATIC_METHOD = ALL_CLASS_COUNT + 67;

		/**
		 * Static method identifiers begin one past FIRST_STATIC_METHOD; FIRST_STATIC_METHOD itself
		 * is never registered.
		 */
		protected static final int STRINGS_COMPARE = FIRST_STATIC_METHOD + 1;
		protected static final int NUMERICS_COMPARE = FIRST_STATIC_METHOD + 2;

		protected static final int DYNAMIC_PRETEXT = FIRST_STATIC_METHOD + 3;
		protected static final int DYNAMIC_PRENODE = FIRST_STATIC_METHOD + 4;
		
		protected static final int DATE_COMPARE = FIRST_STATIC_METHOD + 5;
		protected static final int YEAR_MONTH_DUR_COMPARE   = FIRST_STATIC_METHOD + 6;
		protected static final int DAY_TIME_DUR_COMPARE = FIRST_STATIC_METHOD + 7;
		protected static final int TIME_COMPARE = FIRST_STATIC_METHOD + 8;
		protected static final int DATE_TIME_COMPARE = FIRST_STATIC_METHOD + 9;
		protected static final int DYNAMIC_COMPARE_METHOD = FIRST_STATIC_METHOD + 10;
		
		protected static final int GDAY_EQUALS = FIRST_STATIC_METHOD + 11;
		protected static final int GYEAR_EQUALS = FIRST_STATIC_METHOD + 12;
		protected static final int GMONTHDAY_EQUALS = FIRST_STATIC_METHOD + 13;
		protected static final int GYEARMONTH_EQUALS = FIRST_STATIC_METHOD + 14;
		protected static final int GMONTH_EQUALS = FIRST_STATIC_METHOD + 15;
		
		protected static final int NODES_CHECK_SINGLE = FIRST_STATIC_METHOD + 16;
		
		/**
		 * CONST_METHODS and ARGSLOTS are sized by this count, and both are indexed by a method
		 * identifier minus ALL_CLASS_COUNT.
		 */
		private static final int METHOD_COUNT = FIRST_STATIC_METHOD + 17;
		public static final int CONSTANTS_COUNT =  METHOD_COUNT;

		/**
		 * Provides the argument slot size of each of the interface methods in CONST_INFO.
		 */
		protected static final byte[] ARGSLOTS = new byte[ METHOD_COUNT ];
		
		private static final CONST_INFO[] CONST_METHODS = new CONST_INFO[ METHOD_COUNT ];
	
		static {	

			// One descriptor object is shared by every registration below. Before each
			// CONST_INFO.add, argument types are appended with add, and returns builds the value
			// stored as that entry's descriptor; whatever state returns leaves behind is where the
			// next registration's argument list starts, so the order of these statements matters.
			MethodDescriptor descriptor;
			
			descriptor = new MethodDescriptor();
			descriptor.add('I');	
			// Both dynamic-context methods have an owner at or below LAST_CLASS and an identifier
			// below FIRST_STATIC_METHOD, so useMethod calls them with invokevirtual.
			CONST_INFO.add( DC_GET_QNAME, "getQName", descriptor, descriptor.returns( CLASS_NAMES[QNAME] ), DYNAMIC_CONTEXT );
			CONST_INFO.add( DC_GET_QNAMES, "getNameTable", descriptor, descriptor.returns( CLASS_NAMES[ QNAME_TABLE ]), DYNAMIC_CONTEXT );

				
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );
			CONST_INFO.add( QNAME_GET, "get", descriptor, descriptor.returns( CLASS_NAMES[QNAME] ), QNAME_TABLE );
			
			descriptor.add('I');	
			descriptor.add('I');	
			descriptor.add('I');	
			descriptor.add('I');	
			
			// RESTRICTABLE lies above LAST_CLASS, so CONST_INFO.add also records the argument slot
			// count that useMethod needs for invokeinterface.
			CONST_INFO.add(RESTRICT_VAR, "restrict", descriptor, descriptor.returns('V'), RESTRICTABLE);
			
			descriptor.add('I');	
			descriptor.add('I');	
			descriptor.add('I');	
			
			descriptor.add( CLASS_NAMES[TYPED_VALUE] );	// value to compare to.	

			// Same method name and owner as RESTRICT_VAR, registered under its own identifier with
			// the descriptor built from the arguments appended since.
			CONST_INFO.add(RESTRICT_CONST, "restrict", descriptor, descriptor.returns('V'), RESTRICTABLE);
		
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] ); // prefix
			descriptor.add( CLASS_NAMES[QNAME] ); // name

			descriptor.add('I');
			
			descriptor.add( CLASS_NAMES[ELEMENT_ANNOTATION] );
			descriptor.add('Z'); // isCopy.
			
			// OUTPUT_SEQUENCE is an interface-band owner, so ARGSLOTS receives the slot count
			// computed from this descriptor.
			CONST_INFO.add(OUT_STORE_ELEMENT, "storeElement", descriptor ,descriptor.returns('V'), OUTPUT_SEQUENCE);
			
			CONST_INFO.add( XSQN_GET_LOCAL, "getLocalName", descriptor,  descriptor.returns( CLASS_NAMES[CHAR_ARRAY_REFERENCE] ), 46);	
			CONST_INFO.add(XSQN_GET_URI, "getNamespaceURI", descriptor,  descriptor.returns( CLASS_NAMES[CHAR_ARRAY_REFERENCE] ), 46);
			CONST_INFO.add(XSQN_GET_PREFIX, "getPrefix", descriptor,  descriptor.returns( CLASS_NAMES[CHAR_ARRAY_REFERENCE] ), 46);
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );
			CONST_INFO.add( QN_SET_LOCAL, "setLocalName", descriptor, descriptor.returns( 'V' ), QNAME );	
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );
			CONST_INFO.add( QN_SET_URI, "setNamespace", descriptor, descriptor.returns( 'V' ), QNAME );	
			
			
			CONST_INFO.add( CAR_TO_STRING, "toString", descriptor,  descriptor.returns( CLASS_NAMES[JAVA_STRING] ), CHAR_ARRAY_REFERENCE );
			
			descriptor.add( CLASS_NAMES[JAVA_STRING] );
			CONST_INFO.add( TV_ATTACH, "attach", descriptor, descriptor.returns( 'V' ), TYPED_VALUE );	
			
			CONST_INFO.add(TV_CANONICALIZE, "canonicalize", descriptor,  descriptor.returns( CLASS_NAMES[TYPED_VALUE] ), TYPED_VALUE);
			
			
			descriptor.add( CLASS_NAMES[48] );	
			descriptor.add( CLASS_NAMES[48] );	
			// STRINGS_COMPARE lies past FIRST_STATIC_METHOD, so useMethod emits invokestatic for
			// it whatever band its owner is in.
			CONST_INFO.add( STRINGS_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), STRINGS );
			
			// XSNumeric is not a real type so we cannot look it up in the dataTypes table.
			// hence the following mess.
			descriptor.add(CodeGenerator.internalizeClassName(xsNumericClass == null ? (xsNumericClass = classForName( "com.drabenix.xml.types.XSNumeric")) : xsNumericClass ));
			descriptor.add(CodeGenerator.internalizeClassName(xsNumericClass == null ? (xsNumericClass = classForName( "com.drabenix.xml.types.XSNumeric")) : xsNumericClass ));
			// Also a static call, since NUMERICS_COMPARE lies past FIRST_STATIC_METHOD.
			CONST_INFO.add( NUMERICS_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), NUMERICS );
			
			// used many places	wrt to Char Arrays.
			CONST_INFO.add(STRING_TO_CARRAY, "toCharArray", descriptor,  descriptor.returns( 'C', 1 ), JAVA_STRING );
			CONST_INFO.add(INPUT_RESET, "reset", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );
			CONST_INFO.add(INPUT_NEXT, "next", descriptor,  descriptor.returns( 'Z' ), INPUT_SEQUENCE );

			descriptor.add('I');	
			descriptor.add('I');	
			descriptor.add('Z');	

			CONST_INFO.add(INPUT_CREATE, "create", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );

			descriptor.add('I');	
			descriptor.add('I');	
			descriptor.add('Z');	
			
			CONST_INFO.add(INPUT_LOAD, "load", descriptor,  descriptor.returns( CLASS_NAMES[INPUT_SEQUENCE] ), INPUT_SEQUENCE );
			
			descriptor.add('I');	
			// The owner identifier is the datatype constant itself, so useClass resolves it
			// through the class name the datatype loop stored at that index.
			CONST_INFO.add( XSI_ATTACH_INTEGER, "attachInteger", descriptor, descriptor.returns( 'V' ), TypedValue.XS_INTEGER );
			CONST_INFO.add( XSI_GET_INTEGER, "getIntegerValue", descriptor, descriptor.returns( 'I' ), TypedValue.XS_INTEGER );

			
			descriptor.add( CLASS_NAMES[TYPED_VALUE] );	
			CONST_INFO.add(OUT_STORE_SIMPLE, "storeTypedValue", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );

			// CharArrayReference
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');
			descriptor.add('Z');
			CONST_INFO.add(OUT_STORE_TEXT, "storeText", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );

			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add(CodeGenerator.internalizeClassName((docTypeMarkupClass == null ? (docTypeMarkupClass = classForName( "com.drabenix.parser.markup.DocTypeMarkup")) : docTypeMarkupClass)));
			descriptor.add('Z');
			CONST_INFO.add(OUT_STORE_DOC_DECL, "storeDocTypeDeclaration", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );

			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			CONST_INFO.add(OUT_STORE_XML_DECL, "storeXMLDeclaration", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');
			descriptor.add('Z');
			CONST_INFO.add(OUT_STORE_SPACE, "storeWhiteSpace", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );
			descriptor.add('Z');	
			CONST_INFO.add( OUT_STORE_PI, "storePI", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');	
			descriptor.add('Z');	
			CONST_INFO.add( OUT_STORE_COMMENT, "storeComment", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');	
			descriptor.add('Z');	
			CONST_INFO.add( OUT_STORE_CDATA, "storeCData", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
				
			descriptor.add( CodeGenerator.internalizeClassName((inputStreamClass == null ? (inputStreamClass = classForName( "java.io.InputStream")) : inputStreamClass)) );
			descriptor.add('I');
			descriptor.add('Z');	
			CONST_INFO.add( OUT_STORE_BINARY, "storeBinary", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );

			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[QNAME] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');
			descriptor.add( CLASS_NAMES[TYPE_ANNOTATION] );
			descriptor.add( CodeGenerator.internalizeClassName((attributeMarkupClass == null ? (attributeMarkupClass = classForName( "com.drabenix.parser.markup.AttributeMarkup")) : attributeMarkupClass)) );	
			descriptor.add('Z');
			CONST_INFO.add( OUT_STORE_ATTRIBUTE, "storeAttribute", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CodeGenerator.internalizeClassName((stringClass == null ? (stringClass = classForName( "java.lang.String")) : stringClass)) );	
			CONST_INFO.add( CHAR_STRING_SET, "set", descriptor, descriptor.returns( 'V' ), CHAR_STRING );	 
			
			CONST_INFO.add(TV_GET_SOURCE, "getArray", descriptor,  descriptor.returns( 'C', 1 ), TYPED_VALUE );
		
			descriptor.add('I');	
			CONST_INFO.add(DC_GET_QUERIABLE, "getQueriable", descriptor,  descriptor.returns( CLASS_NAMES[QUERIABLE] ), DYNAMIC_CONTEXT );

			descriptor.add( CLASS_NAMES[QUERY_RUNTIME] );	
			CONST_INFO.add(	QUERIABLE_LOAD_DOC, "loadDocument", descriptor,  descriptor.returns( CLASS_NAMES[INPUT_SEQUENCE]), QUERIABLE );

			descriptor.add( CLASS_NAMES[QUERY_RUNTIME] );	
			CONST_INFO.add(	QUERIABLE_LOAD_COLLECTION, "loadCollection", descriptor,  descriptor.returns( CLASS_NAMES[INPUT_SEQUENCE]), QUERIABLE );

			CONST_INFO.add(	INPUT_START, "start", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[OUTPUT_SEQUENCE] );	
			descriptor.add('I');	
			CONST_INFO.add(	INPUT_STORE_ALL, "storeAll", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );
			

			descriptor.add( CLASS_NAMES[BINARY_OUTPUT] );	
			CONST_INFO.add(	INPUT_STORE_BINARY, "storeAsBinary", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );
			
			CONST_INFO.add(	QUERIABLE_SCHEMA_DEF, "getSchemaDefinition", descriptor,  descriptor.returns( CLASS_NAMES[SCHEMA_DEF]), QUERIABLE );

			descriptor.add('I');	
			CONST_INFO.add(	SCHEMA_GET_METANODE, "getMetaNode", descriptor,  descriptor.returns( CLASS_NAMES[METANODE]), SCHEMA_DEF );
			
			CONST_INFO.add(	INPUT_END, "end", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );

			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			CONST_INFO.add(	DYNAMIC_WRITEABLE, "getWriteable", descriptor,  descriptor.returns( CLASS_NAMES[WRITEABLE]), DYNAMIC_CONTEXT );
			
			CONST_INFO.add(	GET_OUTPUT_SEQUENCE, "getOutputSequence", descriptor,  descriptor.returns( CLASS_NAMES[OUTPUT_SEQUENCE]), WRITEABLE );
			
			descriptor.add( CLASS_NAMES[48] );	
			CONST_INFO.add(	INSERTABLE_UNIQUEID, "getUniqueId", descriptor,  descriptor.returns( 'V' ), WRITEABLE );
			
			CONST_INFO.add(	OUTPUT_COMPLETE, "setComplete", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );

			descriptor.add('I');	
			
			descriptor.add('I');	
			CONST_INFO.add(	INPUT_METANODE, "includeMetaNode", descriptor,  descriptor.returns( 'V' ), INPUT_SEQUENCE );
			
			CONST_INFO.add(	WRITEABLE_DELETE, "delete", descriptor,  descriptor.returns( 'V' ), WRITEABLE );
			
			descriptor.add( CLASS_NAMES[QUERY_RUNTIME] );	
			descriptor.add( CLASS_NAMES[OUTPUT_SEQUENCE] );	
			descriptor.add('I');	
			descriptor.add( CLASS_NAMES[JAVA_STRING] );
			CONST_INFO.add(	BINARY_SETUP, "setup", descriptor,  descriptor.returns( CLASS_NAMES[BINARY_OUTPUT] ), BINARY_OUTPUT );		
			
			CONST_INFO.add(INPUT_GET_VALUE, "getTypedValue", descriptor, descriptor.returns( CLASS_NAMES[TYPED_VALUE]), ITEM );

			descriptor.add( CLASS_NAMES[JAVA_STRING] );	
			CONST_INFO.add( XSQN_SET_NAMESPACE, "setNamespaceURI", descriptor, descriptor.returns( 'V' ), 46 );			
			
			descriptor.add( CLASS_NAMES[TYPED_VALUE ] );	
			CONST_INFO.add( TV_CAST_FROM, "castFrom", descriptor, descriptor.returns( 'V' ), TYPED_VALUE );			
			CONST_INFO.add( TV_EMPTY, "makeEmpty", descriptor, descriptor.returns( 'V' ), TYPED_VALUE );			
			CONST_INFO.add( TV_IS_EMPTY, "isEmpty", descriptor, descriptor.returns( 'Z' ), TYPED_VALUE );			
			
			descriptor.add( CLASS_NAMES[INPUT_SEQUENCE] );	
			CONST_INFO.add( INPUT_DECORATE, "decorate", descriptor, descriptor.returns('V'), INPUT_DECORATOR );
			
			descriptor.add( CLASS_NAMES[OUTPUT_SEQUENCE] );
			descriptor.add('I');
			descriptor.add('I');
			CONST_INFO.add( DYNAMIC_PRETEXT, "preText", descriptor, descriptor.returns('V'), DYNAMIC_UTILITY);
			
			descriptor.add( CLASS_NAMES[OUTPUT_SEQUENCE] );
			descriptor.add('I');
			descriptor.add('I');
			CONST_INFO.add( DYNAMIC_PRENODE, "preNode", descriptor, descriptor.returns('V'), DYNAMIC_UTILITY);
		
			CONST_INFO.add( INPUT_HAS_NEXT, "hasNext", descriptor, descriptor.returns('Z'), INPUT_SEQUENCE);
			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			descriptor.add('I');
			descriptor.add( CodeGenerator.internalizeClassName((attributeMarkupClass == null ? (attributeMarkupClass = classForName( "com.drabenix.parser.markup.AttributeMarkup")) : attributeMarkupClass)) );
			descriptor.add('Z');
			CONST_INFO.add( OUT_STORE_NAMESPACE, "storeNamespace", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			descriptor.add( CLASS_NAMES[TYPED_VALUE] );
			descriptor.add( CLASS_NAMES[TYPED_VALUE] );
			// Registered as a static method because DYNAMIC_COMPARE_METHOD lies past
			// FIRST_STATIC_METHOD.
			CONST_INFO.add( DYNAMIC_COMPARE_METHOD, "dynamicCompare", descriptor, descriptor.returns( 'I' ), DYNAMIC_COMPARE );
			
			// Dates.
			
			descriptor.add( CLASS_NAMES[TypedValue.XS_DATE] );	
			descriptor.add( CLASS_NAMES[TypedValue.XS_DATE] );	
			// The five date comparisons share the name compare on DATES and differ only in their
			// descriptors, so each needs its own identifier.
			CONST_INFO.add( DATE_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), DATES );
			
			descriptor.add( CLASS_NAMES[TypedValue.XS_DATE_TIME] );	
			descriptor.add( CLASS_NAMES[TypedValue.XS_DATE_TIME] );	
			CONST_INFO.add( DATE_TIME_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), DATES );
			
			descriptor.add( CLASS_NAMES[TypedValue.XS_TIME] );	
			descriptor.add( CLASS_NAMES[TypedValue.XS_TIME] );	
			CONST_INFO.add( TIME_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), DATES );
			
			descriptor.add( CLASS_NAMES[TypedValue.XDT_DAY_TIME_DURATION] );	
			descriptor.add( CLASS_NAMES[TypedValue.XDT_DAY_TIME_DURATION] );	
			CONST_INFO.add( DAY_TIME_DUR_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), DATES );
			
			descriptor.add( CLASS_NAMES[TypedValue.XDT_YEAR_MONTH_DURATION] );	
			descriptor.add( CLASS_NAMES[TypedValue.XDT_YEAR_MONTH_DURATION] );	
			CONST_INFO.add( YEAR_MONTH_DUR_COMPARE, "compare", descriptor, descriptor.returns( 'I' ), DATES );
			
			descriptor.add( CLASS_NAMES[23] );	
			descriptor.add( CLASS_NAMES[23] );	
			CONST_INFO.add( GDAY_EQUALS, "equals", descriptor, descriptor.returns( 'Z' ), DATES );
			
			descriptor.add( CLASS_NAMES[24] );	
			descriptor.add( CLASS_NAMES[24] );	
			CONST_INFO.add( GMONTH_EQUALS, "equals", descriptor, descriptor.returns( 'Z' ), DATES );

			descriptor.add( CLASS_NAMES[26] );	
			descriptor.add( CLASS_NAMES[26] );	
			CONST_INFO.add( GYEAR_EQUALS, "equals", descriptor, descriptor.returns( 'Z' ), DATES );

			descriptor.add( CLASS_NAMES[25] );	
			descriptor.add( CLASS_NAMES[25] );	
			CONST_INFO.add( GMONTHDAY_EQUALS, "equals", descriptor, descriptor.returns( 'Z' ), DATES );

			descriptor.add( CLASS_NAMES[27] );	
			descriptor.add( CLASS_NAMES[27] );	
			CONST_INFO.add( GYEARMONTH_EQUALS, "equals", descriptor, descriptor.returns( 'Z' ), DATES );

			
			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			CONST_INFO.add( OUT_STORE_DOCUMENT, "storeDocument", descriptor,  descriptor.returns( 'V' ), OUTPUT_SEQUENCE );
			
			// Nodes
			descriptor.add( CLASS_NAMES[INPUT_SEQUENCE] );	
			descriptor.add( 'Z' );
			CONST_INFO.add( NODES_CHECK_SINGLE, "checkSingle", descriptor, descriptor.returns( 'V' ), NODES );

			descriptor.add( CLASS_NAMES[CHAR_ARRAY_REFERENCE] );	
			CONST_INFO.add( TV_ATTACH_CAR, "attach", descriptor, descriptor.returns( 'V' ), TYPED_VALUE );		

			// web services stuff.
			descriptor.add( CLASS_NAMES[WEB_SERVICE_REQUEST] );
			descriptor.add( CLASS_NAMES[QNAME] );
			descriptor.add( CLASS_NAMES[TYPED_VALUE] );
			// The two bind entries share name and owner and differ in their last argument: a
			// single TypedValue here, an InputSequence in WS_BIND_SEQUENCE.
			CONST_INFO.add( WS_BIND_SINGLETON, "bind", descriptor, descriptor.returns('V'), WEB_SERVICE );
			
			descriptor.add( CLASS_NAMES[WEB_SERVICE_REQUEST] );
			descriptor.add( CLASS_NAMES[QNAME] );
			descriptor.add( CLASS_NAMES[INPUT_SEQUENCE] );
			CONST_INFO.add( WS_BIND_SEQUENCE, "bind", descriptor, descriptor.returns('V'), WEB_SERVICE );
			
			descriptor.add( CLASS_NAMES[QUERY_RUNTIME] );
			CONST_INFO.add( WS_BEGIN, "begin", descriptor, descriptor.returns( CLASS_NAMES[WEB_SERVICE_REQUEST] ), WEB_SERVICE );
			
			descriptor.add( CLASS_NAMES[WEB_SERVICE_REQUEST] );
			descriptor.add( CLASS_NAMES[RESULT_SEQUENCE] );
			CONST_INFO.add( WS_EXECUTE, "execute", descriptor, descriptor.returns('V'), WEB_SERVICE );
			
			descriptor.add( CLASS_NAMES[WEB_SERVICE_REQUEST] );
			CONST_INFO.add( WS_END, "end", descriptor, descriptor.returns('V'), WEB_SERVICE );
			
			// end ArgSlotSize block.

		}
		
		/**
		 * Byte lengths of the arrays useMethod returns: five for invokeinterface, three for
		 * invokestatic or invokevirtual.
		 */
		protected static final int SIZE_INTERFACE_CALL = 5;
		protected static final int SIZE_METHOD_CALL = 3;
		
		/**
		 * Initial capacity of m_backPatches and the step it grows by when full, so capacities run
		 * 4, 8, 12 and so on.
		 */
		private static final int DEFAULT_PATCH_COUNT = 4;

		/**
		 * Room reserved after a deferred branch opcode. Two bytes cover a short offset, and seven
		 * cover the largest form patch writes: an inverted branch's two-byte offset followed by
		 * goto_w and its four-byte offset. The array is all zeros, which the JVM executes as nop,
		 * so bytes a patch does not overwrite do nothing.
		 */
		private static final byte[] WORST_CASE_BRANCH = new byte[7];

		/**
		 * Internal name of OutputSequenceWrapper, resolved once at class load for use by
		 * subclasses.
		 */
		protected static final CharArrayReference OUTPUT_SEQUENCE_WRAPPER = CodeGenerator.internalizeClassName((outputSequenceWrapperClass == null ? (outputSequenceWrapperClass = classForName( "com.drabenix.xquery.framework.OutputSequenceWrapper")) : outputSequenceWrapperClass)) ;

	
	/**
	 * m_startIndex and m_positionIndex start at -1, the value takeControl and
	 * isVariableInitialized read as not yet set; m_lexical stays null.
	 */
	protected AbstractPhysicalStep() {
		m_startIndex = -1;
		m_positionIndex = -1;
		m_setsEntryPoint = false;
	}

	/**
	 * Same initial state as the no-argument constructor, plus the lexical form, which must not be
	 * null.
	 */
	protected AbstractPhysicalStep( final CharArrayReference lexical ) {
		assert lexical != null : "AbstractPhysicalStep(): lexical is null.";
		m_startIndex = -1;
		m_positionIndex = -1;
		m_lexical = lexical;
		m_setsEntryPoint = false;
	}

	/**
	 * Physical steps are never logical, and subclasses cannot change that.
	 */
	public final boolean isLogical() {
		return false;
	}
	
	/**
	 * Default for steps that do not report a disposition.
	 */
	public char getDisposition() {
		return Disposition.UNRECOGNIZED;
	}
		
	/**
	 *	The most that can be determined at design time is a source.
	 */
		
	public Source getOrigin() {
		// Base steps have no known origin, so addOrigins adds nothing for them unless a subclass
		// overrides this.
		return null;
	}
	
	/**
	 *	Some operations need to know the origin of source data.
	 */
		
	public void addOrigins( final ArrayList origins ) {

		// Adds this step's origin to origins at most once, using contains to skip duplicates. A
		// null origin adds nothing, and MULTI_SOURCED only trips an assertion.
		Source source = getOrigin();
		if ( source != null ) {
			if ( source != Source.MULTI_SOURCED ) {
				// make sure we do not have it already.
				if ( ! origins.contains( source ) ) {
					origins.add( source );
				}
			} else {
				assert false : "AbstractPhysicalStep::addOrigins - not implemented.";
			}
		}
	}
		
	/**
	 * -1 means no queriable is associated with this step.
	 */
	public int getQueriableIndex() {
		return -1;
	}
		
	/**
	 * No rewriting at this level; the step itself is the optimized form.
	 */
	public PhysicalStep optimize() {
		return this;
	}	

	public CharArrayReference getLexicalForm() {
		return m_lexical;
	}
	
	public final int getStepIndex() {
		return m_index;
	}

	public final void setStepIndex( final int index ) {
		m_index = index;
	}

	/**
	 *	Returns the index of the first instruction of this step.
	 *  Does not include the preamble.
	 *
	 */ 
		
	public final int getStartIndex() {
		return m_startIndex;
	}

	/**
	 *	Returns the index of the last instruction of this step.
	 *
	 */ 
	
	public final int getEndIndex() {
		return m_endIndex;
	}
		
	/**
	 *	Returns the index of the instruction, if any, that the next step branches to.
	 *
	 */ 
	
	public int getIterationPoint() {
		// -1 means this step has no iteration point.
		return -1;
	}
		
	/**
	 *	Completes the branch instruction at the end of the code so that it jumps back
	 *  to the entry point of this step, or records it for back patching if the entry
	 *  point is not known yet.
	 *
	 *	@param code the current step and all code.
	 */
	
	public void takeControl( final ByteCodeOutputStream code ) {

		// Index of the last byte written, which the caller must have left as the bare opcode of a
		// branch with no offset yet. JVM branch offsets are counted from the opcode's own
		// position, so this index is the base for the offset below.
		int breakIndex = code.size() - 1;

		if ( m_startIndex >= 0 ) { // we can jump or branch to the entry point.

			// Negative for a backward jump. For example, an entry point at 10 and a branch opcode
			// at 50 give -40, which fits in a short and is simply appended as the two offset
			// bytes.
			int backOffset = m_startIndex - breakIndex;
			short offset = (short) backOffset;
			if ( offset == backOffset ) { // fits in a short. Just complete the existing opcode.
				code.appendShort( offset );
			} else {
				// The offset needs more than 16 bits, so the plain branch cannot reach it. For
				// example, an entry at 0 and an opcode at 40000 give -40000.
				int lastInstruction = code.peek( breakIndex );
				// An unconditional goto can be swapped for goto_w, whose four-byte offset is
				// counted from the same opcode position, so backOffset is used unchanged.
				if ( lastInstruction == (byte) 167 ) { // if last instruction is a jump we can change it to goto_w.
					byte[] bytes = { ((byte)200) };
					code.replaceChunk( breakIndex, 1, bytes, 0 );
					code.appendInteger( backOffset );
				} else { // it is a conditional branch we need to invert the conditional
					// and follow it with a goto_w.
				
					// we might be out of guarantee range. Use goto_w
					if ((lastInstruction == (byte) 198) || (lastInstruction == (byte) 199)) { // ifnull, ifnonnull
						// ifnull and ifnonnull form a pair whose even member comes first, so
						// flipping the low bit turns one into the other, which the odd/even rule
						// below would get wrong.
						lastInstruction = lastInstruction ^ 1;
					} else {
						// The other conditional branches come in opposite pairs with the odd
						// opcode first, such as ifeq and ifne, so an odd opcode moves up one and
						// an even one moves down one.
						int inverse = 1 & lastInstruction;
						inverse = 1 == inverse ? 1 : -1;
						lastInstruction += inverse;
					}
					byte[] replaceBytes = { (byte) lastInstruction };
					code.replaceChunk( breakIndex, 1, replaceBytes, 0 );
					// Offset 8 skips the three bytes of this inverted branch and the five of the
					// goto_w, so the inverted test jumps over the long jump whenever the original
					// condition would not have branched.
					code.appendShort(8); // branch past the goto_w
					code.write( -56 ); // op code for goto_w.
					// With an entry at 0 and the original opcode at 40000, the goto_w sits at
					// 40003 and carries -40003.
					backOffset -= 3; // the goto_w follows the 3 bytes of the inverted branch.
					code.appendInteger( backOffset );
				}
			}
		}  else { // we cannot jump to the start yet.

			// The entry point comes later, so the opcode position is saved for patch and room for
			// the largest form is reserved.
			if ( m_backPatches == null ) {
				m_backPatches = new int[ DEFAULT_PATCH_COUNT ];
			} else {
				// Full array: grow by DEFAULT_PATCH_COUNT, copying the positions already recorded.
				if ( m_backPatches.length == m_patchCount ) {
					int[] temp = new int[ m_patchCount + DEFAULT_PATCH_COUNT ];
					System.arraycopy( m_backPatches, 0, temp, 0, m_patchCount );
					m_backPatches = temp;
				}
			}
			m_backPatches[ m_patchCount++ ] = breakIndex;
			// Reserves seven bytes after the opcode so that patch can later write either a short
			// offset or the widened form in place, without moving any code.
			code.write( WORST_CASE_BRANCH );
		}
	}

	/**
	 *	Returns the series of instructions that where added before render() and
	 *  there for just before the entry point.
	 *
	 *	@param cache
	 *	@param code the current step without preamble.
	 */
	
	public ByteCodeOutputStream preamble( final CompilerCache cache, final ByteCodeOutputStream code ) {
		// With tracking on, resets the position counter to zero. It uses m_positionIndex, which
		// setEntryPoint assigns, so it depends on setEntryPoint having run for this step.
		if ( m_trackPosition ) {
			code.write( 3 ); // iconst_0
			CodeGenerator.iStore( code, m_positionIndex );
		}
		return code;
	}
	
	/**
	 *	Called to make this step track its position.
	 *	This can be called before the entry point is set.
 	 */ 
		
	public void trackPosition() {
		// Takes effect only if called before setEntryPoint, which allocates the counter slot and
		// emits its code only when this flag is already set.
		m_trackPosition = true;
	}		
	
	public ByteCodeOutputStream pushPosition( final ByteCodeOutputStream code ) {
		// Loads the position counter onto the stack; valid only after setEntryPoint has allocated
		// the slot with tracking on.
		assert m_positionIndex > 0 : "AbstractPhysicalStep::pushPosition(): m_positionIndex not initialized.";
		return CodeGenerator.iLoad( code, m_positionIndex );
	} 
	
	/**
	 *	Sets the entry point of this step at the current end of the code.
	 *
	 *	@param compilerCache
	 *	@param instructions the current body of code.
	 */
	
	public final void setEntryPoint( final ByteCodeOutputStream instructions, final CompilerCache compilerCache ) {
		assert m_startIndex == -1 : "AbstractPhysicalStep::setEntryPoint(): setEntryPoint called twice, use m_setsEntryPoint to suppress.";
			
		if ( m_trackPosition ) {
			
			// Allocates a fresh local slot for the counter and zeroes it before the entry point,
			// so branches back to the entry do not reset it.
			m_positionIndex = compilerCache.useFreeLocalIndex();
			
			instructions.write( 3 ); // iconst_0
			CodeGenerator.iStore( instructions, m_positionIndex );
		}
			
		// Everything emitted after this index, including the increment below, runs again whenever
		// control branches back here.
		m_startIndex = instructions.size();

		// increment the position at each entry.
		if ( m_trackPosition ) {
			// The counter therefore reads 1 on the first pass, 2 on the second and so on; three
			// entries give positions 1, 2 and 3.
			instructions.increment( m_positionIndex, 1 );	
		}
	}

	public ByteCodeOutputStream install( final CompilerCache cache, final ByteCodeOutputStream code ) {

		// Steps that set m_setsEntryPoint must call setEntryPoint themselves during render, since
		// nothing else sets m_startIndex.
		if ( ! m_setsEntryPoint ) {
			setEntryPoint( code, cache );
		}

		// render must append the step's body and return the stream; that stream's size minus one
		// becomes m_endIndex.
		m_endIndex = render( cache, code ).size() - 1;

		// Deferred branches can only be completed now, after render, because in either entry-point
		// mode m_startIndex is known by this time.
		if ( m_backPatches != null ) {
			for ( int i = 0; i < m_patchCount; i++ ) {
				int patchLocation = m_backPatches[i];
				patch( patchLocation, code );
			}
			return code;
		} 
		return code;
	}

	/**
	 * Subclasses emit their own code here, appending to instructions after the entry point, and
	 * return the stream they wrote to.
	 */
	protected abstract ByteCodeOutputStream render( final CompilerCache cache, final ByteCodeOutputStream instructions );

	public boolean isProvider() {
		return false;
	}

	public void notifyRemoved() {
	}
	
	/**
	 * Local slots start at -1 in this class, so any non-negative slot counts as assigned.
	 */
	protected final static boolean isVariableInitialized( final short slot ) {
		return slot >= 0;
	}
	
	/**
	 *	Emits the instructions to throw an exception.
 	 */ 
	
	public static void exception( final String code, final CompilerCache compilerCache, final ByteCodeOutputStream instructions, final CharSequence lexical ) {
		assert code != null : "AbstractPhysicalStep::exception(): code is null.";
		assert compilerCache != null : "AbstractPhysicalStep::exception(): compilerCache is null.";
		assert instructions != null : "AbstractPhysicalStep::exception(): byteCodeOutputStream is null.";
		
		ConstantPool pool = compilerCache.getConstantPool();
		assert pool != null : "AbstractPhysicalStep::exception(): constantPool is null.";

		// Adds the error class and the method named by Error.DYNAMIC_EXCEPTION_1 to the constant
		// pool, then pushes the error code and lexical form as string constants, calls the method
		// statically and throws the reference it returns.
		short errorClass = pool.addClass( com.drabenix.xquery.common.Error.CLASS );
		short dynamicException = pool.addMethodRef( errorClass, com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_1 );
			
		// Debug rendering is given the code size before the throw sequence is appended.
		if ( Debug.DEBUG ) {
			Debug.render( compilerCache, instructions, instructions.size() );
		}
			
		CodeGenerator.pushConstant( pool.addString( code ), instructions );
		CodeGenerator.pushConstant( pool.addString( lexical ), instructions );
		instructions.invokeStatic( dynamicException );
		// athrow consumes the reference left by the static call, so that method must return a
		// Throwable for the generated code to verify.
		instructions.write( -65 ); // athrow.
	}
		
	/**
	 *	Emits the instructions to throw an exception.
 	 */ 
	
	public static void exception( final String code, final CompilerCache compilerCache, final ByteCodeOutputStream instructions, final CharSequence argument1, final CharSequence argument2 ) {
		assert code != null : "AbstractPhysicalStep::exception(): code is null.";
		assert compilerCache != null : "AbstractPhysicalStep::exception(): compilerCache is null.";
		assert instructions != null : "AbstractPhysicalStep::exception(): byteCodeOutputStream is null.";
		
		ConstantPool pool = compilerCache.getConstantPool();
		assert pool != null : "AbstractPhysicalStep::exception(): constantPool is null.";

		short errorClass = pool.addClass( com.drabenix.xquery.common.Error.CLASS );
		// Same sequence as the one-argument form, but with Error.DYNAMIC_EXCEPTION_2 and three
		// string constants pushed in order: code, argument1, argument2.
		short dynamicException = pool.addMethodRef( errorClass, com.drabenix.xquery.common.Error.DYNAMIC_EXCEPTION_2 );
			
		if ( Debug.DEBUG ) {
			Debug.render( compilerCache, instructions, instructions.size() );
		}
					
		CodeGenerator.pushConstant( pool.addString( code ), instructions );
		CodeGenerator.pushConstant( pool.addString( argument1 ), instructions );
		CodeGenerator.pushConstant( pool.addString( argument2 ), instructions );
		instructions.invokeStatic( dynamicException );
		instructions.write( -65 ); // athrow.
	}
	
	private final void patch( final int patchLocation, final ByteCodeOutputStream code ) {

		// Completes a branch recorded by takeControl, whose opcode sits at patchLocation followed
		// by seven reserved bytes. Because the entry point was set later, the offset is positive:
		// an opcode at 40 and an entry at 100 give 60, written as the bytes 0 and 60 just after
		// the opcode.
		int backOffset = m_startIndex - patchLocation;
			
		short offset = (short) backOffset;
		
		if ( offset == backOffset ) { // it will fit.
			// replace after
			byte[] bytes = { (byte)( offset >> 8 ), (byte) ( offset & 255 ) };
			code.replaceChunk( patchLocation + 1, 2, bytes, 0 );
		} else { // we might be out of guarantee range. Use goto_w
		
			// Widening follows the same rules as takeControl, but builds the whole replacement at
			// once and writes it over the opcode and the reserved bytes.
			int lastInstruction = code.peek( patchLocation );
			byte[] replaceBytes;
				
			if ( lastInstruction == (byte) 167 ) { // if last instruction is a jump we can change it to goto_w.
				// A goto becomes goto_w with a four-byte big-endian offset, using five of the
				// eight bytes; the remaining reserved bytes keep their zeros.
				replaceBytes = new byte[] { 
						((byte)200),
						(byte) ( backOffset >>> 24 ),
						(byte) ( ( backOffset >>> 16 ) & 255 ),
						(byte) ( ( backOffset >>> 8 ) & 255 ),
						(byte) ( backOffset & 255 )  
				};
			} else { // it is a conditional branch we need to invert the conditional
				// and follow it with a goto_w.
			
				if ((lastInstruction == (byte) 198) || (lastInstruction == (byte) 199)) { // ifnull, ifnonnull
					lastInstruction = lastInstruction ^ 1;
				} else {
					int inverse = 1 & lastInstruction;
					inverse = 1 == inverse ? 1 : -1;
					lastInstruction += inverse;
				}

					// The goto_w begins three bytes after the opcode, so for an opcode at 40 and
					// an entry at 40040 its offset is 39997.
					backOffset -= 3; // remove the 3 bytes for the reinverted branch.
				replaceBytes = new byte[] {
						(byte) lastInstruction,
						(byte)0,
						(byte)8, // branch past the goto_w
						(byte)200, // op code for goto_w.
						(byte) ( backOffset >>> 24 ),
						(byte) ( ( backOffset >>> 16 ) & 255 ),
						(byte) ( ( backOffset >>> 8 ) & 255 ),
						(byte) ( backOffset & 255 )
				};
			}
				// In the conditional case the eight bytes cover the opcode and all seven reserved
				// bytes.
				code.replaceChunk( patchLocation, replaceBytes.length, replaceBytes, 0 );
		}
	}
	
	/**
	 * Registers the class name for classIdentifier with the cache and returns the constant-pool
	 * index the cache gives back.
	 */
	protected static short useClass( final CompilerCache cache, int classIdentifier) {
		assert CLASS_NAMES[ classIdentifier ] != null : "CLASS_NAMES[" + classIdentifier + "] is null.";
		return cache.addClass( classIdentifier, CLASS_NAMES[ classIdentifier ] );
	}
	
	/**
	 * @param methodIdentifier The index in the common constant table;
	 * @param cache
	 * @return the Apropriate call instruction in a <code>byte[]</code>.
	 */
	public static byte[] useMethod( final int methodIdentifier, final CompilerCache cache) {
			
		// Method identifiers are offset by ALL_CLASS_COUNT, so subtracting it gives the slot
		// CONST_INFO.add filled; an identifier never registered there yields null here and fails
		// on the next line.
		CONST_INFO info = CONST_METHODS[ methodIdentifier - ALL_CLASS_COUNT ];
	
		short classIndex = useClass( cache, info.classIdentifier );
		// The final flag marks owners above LAST_CLASS as interfaces when the method reference is
		// created.
		short methodIndex = cache.addMethod( methodIdentifier, classIndex, info.name, info.descriptor, info.classIdentifier > LAST_CLASS );	
		
		byte[] retval;
		
		// Identifiers at or past FIRST_STATIC_METHOD, such as STRINGS_COMPARE, always produce
		// invokestatic; the owner's band is then not consulted for the opcode.
		if ( methodIdentifier >= FIRST_STATIC_METHOD ) {
			retval = new byte[] { ((byte)184) ,0,0 }; // invokestatic
			ConstantPool.appendShort( methodIndex, 1, retval );
		} else {
			// An owner above LAST_CLASS, such as INPUT_SEQUENCE for INPUT_NEXT, gives
			// invokeinterface, whose count byte comes from ARGSLOTS and whose last byte must be
			// zero.
			if ( info.classIdentifier > LAST_CLASS ) {
				retval = new byte[] { ((byte)185),0,0,0,0 }; // invokeinterface
				ConstantPool.appendShort( methodIndex, 1, retval );
				retval[3] = ARGSLOTS[ methodIdentifier - ALL_CLASS_COUNT ];
				assert retval[3] > 0 : "PhysicalStep::useMethod - The static initializer for this method must set ARGSLOTS[...].";
				retval[4] = 0;
			}
			else {
			// An owner at or below LAST_CLASS, such as QNAME for QN_SET_LOCAL, gives invokevirtual
			// with the two-byte method index.
			retval = new byte[] { ((byte)182) ,0,0 }; // invokevirtual
			ConstantPool.appendShort( methodIndex, 1, retval );
			}
		}
		return retval;
	}
		
	/**
	 * Emits nothing at this level.
	 */
	protected void getField( final short classIndex, final CharString name, final CharString desc, final ByteArrayOutputStream buffer, final ConstantPool pool ) {
	}
	
	/**
	 * Nothing to clean up at this level.
	 */
	public void cleanUp( final CompilerCache cache, final ByteCodeOutputStream code ) {
		return;
	}

	
	/**
	 * One registered method: its name, the descriptor value produced by returns, and the class
	 * identifier of its owner.
	 */
	private static final class CONST_INFO {
		
		CharArrayReference name;
		CharArrayReference descriptor;
		int classIdentifier;
		
		private CONST_INFO( final CharArrayReference n, final CharArrayReference d, final int c ) {
			name = n;
			descriptor = d;
			classIdentifier = c;
		}

		private static void add( int methodID, final String method, final MethodDescriptor descriptor, final CharArrayReference returns, final int classID ) {
	
			// Converts the public method identifier to its table slot, matching the subtraction in
			// useMethod.
			methodID -= ALL_CLASS_COUNT;
			
			assert null == CONST_METHODS[methodID] : "PhysicalStep::CONST_INFO::add - This method should be called only once for each index (" + methodID + ").";
				
			// Slot counts are recorded only for interface-band owners, exactly the ones useMethod
			// reads them for. countArgSlots runs after the caller has evaluated returns, so it
			// sees the descriptor as returns left it.
			if ( classID > LAST_CLASS ) {
				ARGSLOTS[methodID] = descriptor.countArgSlots();
			}
			
			// The name is stored as a CharString, and the value returned by returns is stored as
			// the descriptor.
			CONST_METHODS[methodID] = new CONST_INFO( new CharString( method ), returns, classID );

		}
	}

	/** utility method to convert strings to classes */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			// A missing runtime class is rethrown as an Error so it can escape the static
			// initializers, which cannot throw checked exceptions.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
