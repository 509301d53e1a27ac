/*
 * Generates JVM bytecode that passes a parameter or argument value to a Java method on the class
 * implementing its XQuery type, with the result written into a local variable that later steps
 * reload. A constructor either resolves the implementing class from the argument's sequence type
 * or takes it explicitly. Node types resolve to the InputSequence interface; other types are
 * looked up in TYPE_TABLE by basic type code. The return type is reduced to a basic type code.
 * render(CompilerCache, ByteCodeOutputStream) must run before push, because it allocates the local
 * slot that push loads. Implementing classes are loaded reflectively and cached in static fields
 * shared by all instances, and a second render writes the Accessor as an XML element for
 * debugging.
 */
package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.MethodDescriptor;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * An Accessor provides values for parameters and arguments,
 * either as XQuery atomic types, e.g, integer, date, string,
 * decimal, etc., or through the InputSequence interface. The
 * value is stored in a local variable and an Accessor always
 * reports itself as a Singleton.
 *
 */
public class Accessor extends AbstractProvider {

   protected BeginCall m_beginCall;
   /**
    * Set by both constructors and read only during bytecode rendering, where its singleton state
    * decides whether the value is unwrapped first and where it is cast to Argument for the reset.
    */
   protected Provider m_provider;
   /**
    * Class that declares the method named by m_implementation; the value on the operand stack
    * becomes the receiver of that call, and the class's constant pool entry also serves the
    * checkcast.
    */
   protected Class m_implementor;
   protected String m_implementation;
   /**
    * Chooses invokeinterface over invokevirtual for the same method reference, so it must match
    * whether m_implementor is a Java interface; the first constructor sets it only when the
    * implementor is exactly InputSequence.
    */
   protected boolean m_isInterface;
   /**
    * Basic type code used as the index into AbstractPhysicalStep.CLASS_NAMES and as the key when
    * asking the compiler cache for a local instance.
    */
   protected int m_returnType;
   /**
    * Local variable slot assigned by bytecode rendering; it stays zero until then, which push
    * rejects by assertion, and each further render call overwrites it.
    */
   protected short m_localIndex;

   /**
    * Local name of the element rendered for an Accessor.
    */
   private static final CharArrayReference LOCAL_NAME =
      new CharString("accessor");

   /**
    * Name of the attribute that holds the implementation name
    * when the Accessor is rendered.
    */
   private static final String VALUE = "value";

   /**
    * Maps basic type codes to the classes that implement them.
    */
   private static final Class[] TYPE_TABLE = {
      null,
      Accessor.xsAnyTypeClass == null ?
         (Accessor.xsAnyTypeClass = loadClass("com.drabenix.xml.types.XSAnyType")) :
         Accessor.xsAnyTypeClass,
      Accessor.xsAnySimpleTypeClass == null ?
         (Accessor.xsAnySimpleTypeClass = loadClass("com.drabenix.xml.types.XSAnySimpleType")) :
         Accessor.xsAnySimpleTypeClass,
      Accessor.xsAnyAtomicTypeClass == null ?
         (Accessor.xsAnyAtomicTypeClass = loadClass("com.drabenix.xml.types.XSAnyAtomicType")) :
         Accessor.xsAnyAtomicTypeClass,
      Accessor.xsUntypedAtomicClass == null ?
         (Accessor.xsUntypedAtomicClass = loadClass("com.drabenix.xml.types.XSUntypedAtomic")) :
         Accessor.xsUntypedAtomicClass,
      null, null, null, null, null,
      Accessor.xsAnyUriClass == null ?
         (Accessor.xsAnyUriClass = loadClass("com.drabenix.xml.types.XSAnyURI")) :
         Accessor.xsAnyUriClass,
      Accessor.xsBase64BinaryClass == null ?
         (Accessor.xsBase64BinaryClass = loadClass("com.drabenix.xml.types.XSBase64Binary")) :
         Accessor.xsBase64BinaryClass,
      Accessor.xsBooleanClass == null ?
         (Accessor.xsBooleanClass = loadClass("com.drabenix.xml.types.XSBoolean")) :
         Accessor.xsBooleanClass,
      Accessor.xsByteClass == null ?
         (Accessor.xsByteClass = loadClass("com.drabenix.xml.types.XSByte")) :
         Accessor.xsByteClass,
      Accessor.xsDateClass == null ?
         (Accessor.xsDateClass = loadClass("com.drabenix.xml.types.XSDate")) :
         Accessor.xsDateClass,
      Accessor.xsDateTimeClass == null ?
         (Accessor.xsDateTimeClass = loadClass("com.drabenix.xml.types.XSDateTime")) :
         Accessor.xsDateTimeClass,
      Accessor.xsDayTimeDurationClass == null ?
         (Accessor.xsDayTimeDurationClass = loadClass("com.drabenix.xml.types.XSDayTimeDuration")) :
         Accessor.xsDayTimeDurationClass,
      Accessor.xsDecimalClass == null ?
         (Accessor.xsDecimalClass = loadClass("com.drabenix.xml.types.XSDecimal")) :
         Accessor.xsDecimalClass,
      Accessor.xsDoubleClass == null ?
         (Accessor.xsDoubleClass = loadClass("com.drabenix.xml.types.XSDouble")) :
         Accessor.xsDoubleClass,
      Accessor.xsDurationClass == null ?
         (Accessor.xsDurationClass = loadClass("com.drabenix.xml.types.XSDuration")) :
         Accessor.xsDurationClass,
      Accessor.xsEntitiesClass == null ?
         (Accessor.xsEntitiesClass = loadClass("com.drabenix.xml.types.XSEntities")) :
         Accessor.xsEntitiesClass,
      Accessor.xsEntityClass == null ?
         (Accessor.xsEntityClass = loadClass("com.drabenix.xml.types.XSEntity")) :
         Accessor.xsEntityClass,
      Accessor.xsFloatClass == null ?
         (Accessor.xsFloatClass = loadClass("com.drabenix.xml.types.XSFloat")) :
         Accessor.xsFloatClass,
      Accessor.xsGDayClass == null ?
         (Accessor.xsGDayClass = loadClass("com.drabenix.xml.types.XSGDay")) :
         Accessor.xsGDayClass,
      Accessor.xsGMonthClass == null ?
         (Accessor.xsGMonthClass = loadClass("com.drabenix.xml.types.XSGMonth")) :
         Accessor.xsGMonthClass,
      Accessor.xsGMonthDayClass == null ?
         (Accessor.xsGMonthDayClass = loadClass("com.drabenix.xml.types.XSGMonthDay")) :
         Accessor.xsGMonthDayClass,
      Accessor.xsGYearClass == null ?
         (Accessor.xsGYearClass = loadClass("com.drabenix.xml.types.XSGYear")) :
         Accessor.xsGYearClass,
      Accessor.xsGYearMonthClass == null ?
         (Accessor.xsGYearMonthClass = loadClass("com.drabenix.xml.types.XSGYearMonth")) :
         Accessor.xsGYearMonthClass,
      Accessor.xsHexBinaryClass == null ?
         (Accessor.xsHexBinaryClass = loadClass("com.drabenix.xml.types.XSHexBinary")) :
         Accessor.xsHexBinaryClass,
      Accessor.xsIdClass == null ?
         (Accessor.xsIdClass = loadClass("com.drabenix.xml.types.XSId")) :
         Accessor.xsIdClass,
      Accessor.xsIdRefClass == null ?
         (Accessor.xsIdRefClass = loadClass("com.drabenix.xml.types.XSIdRef")) :
         Accessor.xsIdRefClass,
      Accessor.xsIdRefsClass == null ?
         (Accessor.xsIdRefsClass = loadClass("com.drabenix.xml.types.XSIdRefs")) :
         Accessor.xsIdRefsClass,
      Accessor.xsIntClass == null ?
         (Accessor.xsIntClass = loadClass("com.drabenix.xml.types.XSInt")) :
         Accessor.xsIntClass,
      Accessor.xsIntegerClass == null ?
         (Accessor.xsIntegerClass = loadClass("com.drabenix.xml.types.XSInteger")) :
         Accessor.xsIntegerClass,
      Accessor.xsLanguageClass == null ?
         (Accessor.xsLanguageClass = loadClass("com.drabenix.xml.types.XSLanguage")) :
         Accessor.xsLanguageClass,
      Accessor.xsLongClass == null ?
         (Accessor.xsLongClass = loadClass("com.drabenix.xml.types.XSLong")) :
         Accessor.xsLongClass,
      Accessor.xsNameClass == null ?
         (Accessor.xsNameClass = loadClass("com.drabenix.xml.types.XSName")) :
         Accessor.xsNameClass,
      Accessor.xsNcNameClass == null ?
         (Accessor.xsNcNameClass = loadClass("com.drabenix.xml.types.XSNCName")) :
         Accessor.xsNcNameClass,
      Accessor.xsNegativeIntegerClass == null ?
         (Accessor.xsNegativeIntegerClass = loadClass("com.drabenix.xml.types.XSNegativeInteger")) :
         Accessor.xsNegativeIntegerClass,
      Accessor.xsNmTokenClass == null ?
         (Accessor.xsNmTokenClass = loadClass("com.drabenix.xml.types.XSNMToken")) :
         Accessor.xsNmTokenClass,
      Accessor.xsNmTokensClass == null ?
         (Accessor.xsNmTokensClass = loadClass("com.drabenix.xml.types.XSNMTokens")) :
         Accessor.xsNmTokensClass,
      Accessor.xsNonNegativeIntegerClass == null ?
         (Accessor.xsNonNegativeIntegerClass = loadClass("com.drabenix.xml.types.XSNonNegativeInteger")) :
         Accessor.xsNonNegativeIntegerClass,
      Accessor.xsNonPositiveIntegerClass == null ?
         (Accessor.xsNonPositiveIntegerClass = loadClass("com.drabenix.xml.types.XSNonPositiveInteger")) :
         Accessor.xsNonPositiveIntegerClass,
      Accessor.xsNormalizedStringClass == null ?
         (Accessor.xsNormalizedStringClass = loadClass("com.drabenix.xml.types.XSNormalizedString")) :
         Accessor.xsNormalizedStringClass,
      Accessor.xsNotationClass == null ?
         (Accessor.xsNotationClass = loadClass("com.drabenix.xml.types.XSNotation")) :
         Accessor.xsNotationClass,
      Accessor.xsPositiveIntegerClass == null ?
         (Accessor.xsPositiveIntegerClass = loadClass("com.drabenix.xml.types.XSPositiveInteger")) :
         Accessor.xsPositiveIntegerClass,
      Accessor.xsQNameClass == null ?
         (Accessor.xsQNameClass = loadClass("com.drabenix.xml.types.XSQName")) :
         Accessor.xsQNameClass,
      Accessor.xsShortClass == null ?
         (Accessor.xsShortClass = loadClass("com.drabenix.xml.types.XSShort")) :
         Accessor.xsShortClass,
      Accessor.xsStringClass == null ?
         (Accessor.xsStringClass = loadClass("com.drabenix.xml.types.XSString")) :
         Accessor.xsStringClass,
      Accessor.xsTimeClass == null ?
         (Accessor.xsTimeClass = loadClass("com.drabenix.xml.types.XSTime")) :
         Accessor.xsTimeClass,
      Accessor.xsTokenClass == null ?
         (Accessor.xsTokenClass = loadClass("com.drabenix.xml.types.XSToken")) :
         Accessor.xsTokenClass,
      Accessor.xsUnsignedByteClass == null ?
         (Accessor.xsUnsignedByteClass = loadClass("com.drabenix.xml.types.XSUnsignedByte")) :
         Accessor.xsUnsignedByteClass,
      Accessor.xsUnsignedIntClass == null ?
         (Accessor.xsUnsignedIntClass = loadClass("com.drabenix.xml.types.XSUnsignedInt")) :
         Accessor.xsUnsignedIntClass,
      Accessor.xsUnsignedLongClass == null ?
         (Accessor.xsUnsignedLongClass = loadClass("com.drabenix.xml.types.XSUnsignedLong")) :
         Accessor.xsUnsignedLongClass,
      Accessor.xsUnsignedShortClass == null ?
         (Accessor.xsUnsignedShortClass = loadClass("com.drabenix.xml.types.XSUnsignedShort")) :
         Accessor.xsUnsignedShortClass,
      Accessor.xsYearMonthDurationClass == null ?
         (Accessor.xsYearMonthDurationClass = loadClass("com.drabenix.xml.types.XSYearMonthDuration")) :
         Accessor.xsYearMonthDurationClass,
      null
   };

   static Class accessorClass;

   /**
    * Loaded on first use by either constructor or intuitImplementor and then reused; the first
    * constructor compares it by identity with the resolved implementor.
    */
   static Class inputSequenceClass;
   /**
    * Loaded the first time bytecode rendering meets a non-singleton provider, and used only for
    * the isAssignableFrom test on the implementor.
    */
   static Class typedValueClass;

   // See TYPE_TABLE.
   static Class xsAnyTypeClass;
   /**
    * TYPE_TABLE has 57 slots indexed by basic type code. Slots 0, 5 through 9 and 56 hold null, 1
    * to 4 hold the any and untyped types, and 10 to 55 hold the named types alphabetically, so
    * code 12 yields XSBoolean and 48 yields XSString. These fields are assigned while TYPE_TABLE's
    * initializer runs. Because they are declared after it without initializers, Java's textual
    * initialization order keeps the loaded classes; an explicit initializer on any of them would
    * overwrite its value afterwards.
    */
   static Class xsAnySimpleTypeClass;
   static Class xsAnyAtomicTypeClass;
   static Class xsUntypedAtomicClass;
   static Class xsAnyUriClass;
   static Class xsBase64BinaryClass;
   static Class xsBooleanClass;
   static Class xsByteClass;
   static Class xsDateClass;
   static Class xsDateTimeClass;
   static Class xsDayTimeDurationClass;
   static Class xsDecimalClass;
   static Class xsDoubleClass;
   static Class xsDurationClass;
   static Class xsEntitiesClass;
   static Class xsEntityClass;
   static Class xsFloatClass;
   static Class xsGDayClass;
   static Class xsGMonthClass;
   static Class xsGMonthDayClass;
   static Class xsGYearClass;
   static Class xsGYearMonthClass;
   static Class xsHexBinaryClass;
   static Class xsIdClass;
   static Class xsIdRefClass;
   static Class xsIdRefsClass;
   static Class xsIntClass;
   static Class xsIntegerClass;
   static Class xsLanguageClass;
   static Class xsLongClass;
   static Class xsNameClass;
   static Class xsNcNameClass;
   static Class xsNegativeIntegerClass;
   static Class xsNmTokenClass;
   static Class xsNmTokensClass;
   static Class xsNonNegativeIntegerClass;
   static Class xsNonPositiveIntegerClass;
   static Class xsNormalizedStringClass;
   static Class xsNotationClass;
   static Class xsPositiveIntegerClass;
   static Class xsQNameClass;
   static Class xsShortClass;
   static Class xsStringClass;
   static Class xsTimeClass;
   static Class xsTokenClass;
   static Class xsUnsignedByteClass;
   static Class xsUnsignedIntClass;
   static Class xsUnsignedLongClass;
   static Class xsUnsignedShortClass;
   static Class xsYearMonthDurationClass;

   /**
    * Creates an Accessor whose implementor is derived from the
    * argument type.
    *
    * @param lexical the lexical value in the query.
    * @param provider the Provider this Accessor is paired with.
    * @param implementation the name of the java method that provides access.
    * @param argumentType the type of the argument.
    * @param returnType the return type provided by the implementation.
    */
   public Accessor(CharArrayReference lexical, Provider provider,
      String implementation, SequenceType argumentType,
      SequenceType returnType) {

      // Only this constructor passes lexical text to AbstractProvider.
      super(lexical);

      // These checks run only with assertions enabled; without them a null argumentType or
      // returnType fails with a NullPointerException in the intuit helpers instead.
      assert provider != null :
         "Accessor(): provider is null.";

      assert implementation != null :
         "Accessor(): implementation is null.";

      assert argumentType != null :
         "Accessor(): argumentType is null.";

      assert returnType != null :
         "Accessor(): returnType is null.";

      m_provider = provider;
      // A node argument gives InputSequence whatever its item type; an atomic argument with basic
      // type code 14, for example, gives XSDate.
      m_implementor = intuitImplementor(argumentType);
      // The identity test is true only for node arguments, which are then called through
      // invokeinterface with the extra operand bytes that opcode needs.
      m_isInterface = m_implementor == (inputSequenceClass == null ?
         (inputSequenceClass = loadClass("com.drabenix.xquery.io.InputSequence")) :
         inputSequenceClass);
      m_implementation = implementation;
      // The return type must be neither a node nor the generic item type, which intuitReturnType
      // checks by assertion.
      m_returnType = intuitReturnType(returnType);
   }

   /**
    * Creates an Accessor with an explicitly given implementor.
    * @param provider Provider
    * @param implementor Class
    * @param implementation String
    * @param isInterface boolean
    * @param returnType SequenceType
    */
   public Accessor(Provider provider, Class implementor, String implementation,
      boolean isInterface, SequenceType returnType) {

      assert provider != null :
         "Accessor(): provider is null.";

      assert implementation != null :
         "Accessor(): implementation is null.";

      assert implementor != null :
         "Accessor(): implementor is null.";

      assert returnType != null :
         "Accessor(): returnType is null.";

      // The caller supplies implementor and isInterface directly, so unlike the first constructor
      // no TYPE_TABLE lookup or InputSequence comparison takes place.
      m_provider = provider;
      m_implementor = implementor;
      m_implementation = implementation;
      m_isInterface = isInterface;
      m_returnType = intuitReturnType(returnType);
   }

   /**
    * Serialize the Accessor (xml) for debugging.
    *
    * @param nameTable a QNameTable provided by the executing environment.
    * @param outputSequence an OutputSequence provided by the executing environment.
    * @param depth the nesting level of the expression in the plan.
    * @exception TLException
    */
   public void render(QNameTable nameTable, OutputSequence outputSequence,
      int depth) throws TLException {

      assert nameTable != null :
         "Bind::render(): nameTable is null.";

      assert outputSequence != null :
         "Bind::render(): outputSequence is null.";

      // Opens an element whose name combines the Physical namespace with the local name accessor,
      // resolved through the caller's name table, at the plan depth given.
      outputSequence.storeElement(Physical.NAMESPACE_PREFIX,
         nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth,
         null, false);

      // The attribute sits one level deeper than its element and carries the Java method name that
      // bytecode rendering invokes.
      outputSequence.storeAttribute(null, nameTable.get(null, VALUE),
         new CharString(m_implementation), depth + 1,
         null, null, true);
   }

   /**
    * Return the amount of stack used for bytecode.
    */
   public final short getStackUsage() {
      // A fixed figure, independent of whether render takes the interface path or the unwrapping
      // path for a non-singleton provider.
      return 2;
   }

   /**
    * Return the net change of the stack caused by the bytecode.
    */
   public final short getStackNetUsage() {
      return -1;
   }

   /**
    * Render bytecode for the Accessor. The value on the stack is
    * optionally cast to the implementor, then passed to the
    * implementation method together with the local instance that
    * receives the result.
    * @param compilerCache
    * @return ByteCodeOutputStream
    */
   protected ByteCodeOutputStream render(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {

      assert compilerCache != null :
         "Accessor::render(): compilerCache is null.";

      assert byteCodeOutputStream != null :
         "Accessor::render(): byteCodeOutputStream is null.";

      // Kept in a field because push, called later and possibly more than once, must reload the
      // same local that the implementation method fills.
      m_localIndex = compilerCache.getLocalInstance(m_returnType, true);

      ConstantPool constantPool = compilerCache.getConstantPool();

      assert constantPool != null :
         "Accessor::render(): constantPool is null.";

      assert m_implementor != null :
         "Accessor::render(): m_implementor is null.";

      // The descriptor lists one parameter, the class for m_returnType, and a void return, so the
      // implementation must accept exactly that object and write its result into it rather than
      // return a value.
      MethodDescriptor methodDescriptor = new MethodDescriptor();
      methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[m_returnType]);

      // The same class index serves the optional checkcast below and the method reference, so the
      // cast target and the call's owner class are always the same.
      short classIndex = constantPool.addClass(CodeGenerator.
         internalizeClassName(m_implementor));

      // Interface hosts are called through invokeinterface.
      short methodIndex = m_isInterface ?
         constantPool.addInterfaceMethodRef(classIndex, m_implementation,
            methodDescriptor.returns('V')) :
         constantPool.addMethodRef(classIndex, m_implementation,
            methodDescriptor.returns('V'));

      // Only a non-singleton provider whose implementor is a TypedValue subtype gets the
      // INPUT_GET_VALUE call followed by a checkcast to the implementor. That gives the verifier
      // the receiver type the method reference expects. Singleton providers and other implementors
      // use the stack value as it stands.
      boolean isSingleton = m_provider.isSingleton();

      if (!isSingleton && (typedValueClass == null ?
      (typedValueClass = loadClass("com.drabenix.xml.types.TypedValue")) :
      typedValueClass).isAssignableFrom(m_implementor)) {

         byteCodeOutputStream.write(AbstractPhysicalStep.useMethod(
            AbstractPhysicalStep.INPUT_GET_VALUE, compilerCache));
         // checkcast
         byteCodeOutputStream.write(-64);
         // The two-byte operand of checkcast is the constant pool index of the implementor class.
         byteCodeOutputStream.appendShort(classIndex);
      }

      // Stack trace with value V on top: aload pushes local L, giving V L; dup_x1 gives L V L; the
      // invoke then pops V as receiver and L as argument, leaving L on the stack as the Accessor's
      // result.
      CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
      // dup_x1
      byteCodeOutputStream.write(90);
      // invokeinterface or invokevirtual
      byteCodeOutputStream.write(m_isInterface ? -71 : -74);
      // The two-byte operand is the constant pool index of the method or interface method
      // reference built above.
      byteCodeOutputStream.appendShort(methodIndex);

      if (m_isInterface) {
         // invokeinterface needs two more bytes: the argument slot count, 2 here for the receiver
         // plus one parameter, and a zero byte; 0x200 writes them as 0x02 then 0x00, and
         // invokevirtual takes neither.
         byteCodeOutputStream.appendShort(0x200);
      }

      ((Argument) m_provider).resetProvider(compilerCache, byteCodeOutputStream);

      // The reset just before this casts m_provider to Argument, so bytecode rendering needs an
      // Argument provider; any other Provider throws ClassCastException at that point.
      return byteCodeOutputStream;
   }

   /**
    * An Accessor is always a Singleton and hence needs no support
    * for save/restore/reset.
    *
    * @return boolean
    */
   public final boolean isSingleton() {
      // This describes the Accessor only; its paired provider may still be non-singleton, which
      // bytecode rendering checks separately.
      return true;
   }

   /**
    * Render bytecode that loads the local variable holding the
    * value. The value needs to be set beforehand via
    * render(CompilerCache, ByteCodeOutputStream) above.
    *
    * @param compilerCache CompilerCache
    * @param byteCodeOutputStream {@link ByteCodeOutputStream}
    */
   public final void push(CompilerCache compilerCache,
      ByteCodeOutputStream byteCodeOutputStream) {

      assert byteCodeOutputStream != null :
         "Accessor::push(): byteCodeOutputStream is null.";

      // A zero index means bytecode rendering has not yet run for this Accessor; with assertions
      // off, slot 0 would be loaded instead.
      assert m_localIndex > 0 :
         "Accessor::push(): local value not initialized.";

      // Only the filled local is loaded, so repeated pushes reuse the stored value without
      // invoking the implementation method again.
      CodeGenerator.aLoad(byteCodeOutputStream, m_localIndex);
   }

   /**
    * Returns the basic return type of this Accessor.
    *
    * @return the type.
    */
   public final int getType() {
      // This is the same code that selected the local instance and the descriptor parameter class
      // in bytecode rendering.
      return m_returnType;
   }

   /**
    * Returns the basic type that corresponds to the given
    * return type.
    *
    * @param returnType
    * @return int
    */
   protected static int intuitReturnType(SequenceType returnType) {

      // Nodes and the generic item type have no single basic class, so only atomic item types are
      // accepted; the check runs only with assertions enabled, and a null returnType already fails
      // on the first dereference.
      assert !returnType.isNode() &&
         returnType.getItemType() != Item.ITEM :
         "Accessor::intuitReturnType(): returnType is not basic.";

      assert returnType != null &&
         returnType.getItemType() != null :
         "Accessor::intuitReturnType(): returnType incomplete.";

      // The item type's basic code is returned unchanged and later indexes CLASS_NAMES, so it must
      // lie within that array's range.
      return returnType.getItemType().getBasicType();
   }

   /**
    * Returns the class that implements the argument type: the
    * InputSequence interface for nodes, otherwise the class from
    * TYPE_TABLE.
    *
    * @return Class
    */
   protected static Class intuitImplementor(SequenceType argumentType) {

      Class implementorClass;

      // The node test comes first, so node types never reach the TYPE_TABLE lookup.
      if (argumentType.isNode()) {
         implementorClass = inputSequenceClass == null ?
            (inputSequenceClass = loadClass("com.drabenix.xquery.io.InputSequence")) :
            inputSequenceClass;
      }
      else {
         // Codes 0, 5 to 9 and 56 yield null, which the implementor assertion in bytecode
         // rendering rejects, and any code above 56 or below 0 throws
         // ArrayIndexOutOfBoundsException.
         implementorClass =
            Accessor.TYPE_TABLE[argumentType.getItemType().getBasicType()];
      }

      return implementorClass;
   }

   /**
    * Translate a Class name into a Class object. This method
    * converts ClassNotFoundException to NoClassDefFoundError.
    *
    * @param name
    * @return Class
    */
   static Class loadClass(String name) {

      Class loadedClass;

      try {
         // Class.forName resolves the name through this class's loader and initializes the loaded
         // class.
         loadedClass = Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         // Converting to an unchecked Error lets the static TYPE_TABLE initializer and the
         // constructors call this method without a throws clause; a missing class during
         // TYPE_TABLE setup therefore aborts the initialization of Accessor itself.
         throw new NoClassDefFoundError(e.getMessage());
      }

      return loadedClass;
   }
}
