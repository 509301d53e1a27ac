/*
 * Answers static type questions over integer type ids, which index arrays sized by NAMES.length.
 * The static initializer builds all the tables once: a byte matrix of cast, maybe-cast and derived
 * bits, a lowest-common-ancestor matrix, an ordered-type bit set, QName/id maps and a node-kind
 * ancestor matrix. The public predicates are lookups into those tables. Its steps run in a fixed
 * order: derived bits must exist before they are copied down or read through conformDataType.
 * Separate helpers compare SequenceType occurrence indicators and walk SchemaComponent base
 * chains.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.error.TypeException;

import java.util.HashMap;

public class AnalysisTools
	implements DataTypes
{

	/**
	 * Returns true when the actual type's cardinality might break the explicit indicator. For
	 * example, explicit ONE_OR_MORE with an optional actual type needs a run-time check.
	 */
	public static boolean occurrenceRequiresCheck
		(
		SequenceType actualType,
		SequenceType explicitType
		)
	{
		assert actualType != null : "FunctionDefinition::occurrenceRequiresCheck(): actualType is null.";
		assert explicitType != null : "FunctionDefinition::occurrenceRequiresCheck(): explicitType is null.";

		// Check for trivial cases.
		boolean result = false;
		int explicitOccurrence = explicitType.getOccurrenceIndicator();
		switch (explicitOccurrence)
			{
		// Any count satisfies zero-or-more, so no check is ever needed.
		case SequenceType.ZERO_OR_MORE:
			result = false;
			break;

		case SequenceType.ONE_OR_MORE:
			result = actualType.isOptional();
			break;

		case SequenceType.ZERO_OR_ONE:
			result = actualType.mayBeMultiple();
			break;

		// An actual type with any other indicator might produce zero or several items.
		case SequenceType.EXACTLY_ONE:
			result = actualType.getOccurrenceIndicator() != SequenceType.EXACTLY_ONE;
			break;

		// An unrecognized indicator is treated as needing a check.
		default:
			result = true;
			break;
			}

		return result;
	}




	/**
	 * True only for a source of basic type 1 matched against an item type whose component is
	 * complex. A null component gives false.
	 */
	public static boolean isDynamicCheckRequired
		(
		SequenceType sourceType,
		SequenceType matchType
		)
	{
		assert sourceType != null : "AnalysisTools::isDynamicCheckRequird(): sourceType is null.";
		assert matchType != null : "AnalysisTools::isDynamicCheckRequired(): matchType is null.";

		// For a source of basic type 1, a check is needed when the target type component has class id 3.
		boolean result = false;
		if (sourceType.getBasicType() == 1)
		{
			SchemaComponent targetType = matchType.getItemType().getTypeComponent();
			result =
			    targetType != null
			    && targetType.getClassId() == SchemaComponent.COMPLEX_TYPE;
		}

		return result;
	}




	public static final boolean isUntyped(int typeId)
	{
		return
			typeId == 4
			|| typeId == 2
			|| typeId == 1
			|| typeId == 3;
	}




	/**
	 * Includes every id that conforms to XS_DECIMAL, so derived ids count, plus double and float.
	 */
	public static final boolean isNumeric(int typeId)
	{
		return conformDataType(typeId, TypedValue.XS_DECIMAL)
			|| typeId == TypedValue.XS_DOUBLE
			|| typeId == TypedValue.XS_FLOAT;
	}


	/**
	 * Reads the node-kind matrix filled at the end of the static initializer. Both arguments must
	 * be below NodeTypes.NAMES.length, or the array access throws.
	 */
	public static final int lowestCommonNodeAncestor(
		int stepAxis1,
		int stepAxis2)
	{
		return LOWEST_COMMON_NODE_ANCESTORS[stepAxis1][stepAxis2];
	}




	/**
	 * Reads the matrix built by initializeLowestCommonAncestors; pairs it never wrote hold 0.
	 */
	public static final int lowestCommonAncestor(
		int type1Index,
		int type2Index)
	{
		return LOWEST_COMMON_ANCESTORS[type1Index][type2Index];
	}




	/**
	 * Steps both components up their base chains in turn. The first component on either chain that
	 * the other one derives from is returned. If either chain runs out first, the result falls back to
	 * XS_ANY_TYPE.
	 */
	public static final SchemaComponent lowestCommonAncestor
		(
		SchemaComponent component1,
		SchemaComponent component2
		)
	{
		SchemaComponent firstComponent = component1;
		SchemaComponent secondComponent = component2;

		while (firstComponent != null && secondComponent != null)
		{
			// The identity test comes first, so two equal components return immediately without
			// derivation checks.
			if (secondComponent == firstComponent || secondComponent.isDerivedFrom(firstComponent))
			{
				return firstComponent;
			}
			if (firstComponent.isDerivedFrom(secondComponent))
			{
				return secondComponent;
			}
			// Both chains climb one level per pass, so at each depth derivation is tested in both
			// directions before moving up.
			firstComponent = firstComponent.getBase();
			secondComponent = secondComponent.getBase();
		}

		return BasicTypes.XS_ANY_TYPE;
	}




	/**
	 * Inclusive because each initialized row sets its own diagonal DERIVED bit. Id 4 conforms to
	 * every base except 44 without consulting the table, so conformDataType(4, 48) is true, while
	 * (4, 44) falls to subClassOf.
	 */
	public static final boolean conformDataType(int derivedTypeId, int baseTypeId)
	{
		// NOTE: derivation checking is inclusive here.
		return (derivedTypeId == 4 && baseTypeId != 44) || subClassOf(derivedTypeId, baseTypeId);

	}



	/**
	 *  Checks if <code>derivedTypeId</code> derives from <code>baseTypeId</code>.
	 *
	 * @param    derivedTypeId            the derived subType.
	 * @param    baseTypeId            the baseType.
	 */
	public static boolean subClassOf(
		int derivedTypeId,
		int baseTypeId)
	{
		// Rows of ids never passed to initializeClassRelationsRow are all zero, so they derive
		// from nothing, not even themselves.
		return (CLASS_RELATIONS[derivedTypeId][baseTypeId] & DERIVED_MASK) != 0;
	}


	/**
	 * Return true if <code>fromTypeId</code> can be cast to <code>toTypeId</code>.
	 *
	 * @param    fromTypeId            from type
	 * @param    toTypeId            to type
	 * @return    <code>true</code> if the cast is valid.
	 */

	public static final boolean castable(
		int fromTypeId,
		int toTypeId)
	{
		// The CAST bit comes from a row's castables list, its own diagonal, or an upcast added by
		// initializeDerivedTypes.
		return (CLASS_RELATIONS[fromTypeId][toTypeId] & CAST_MASK) != 0;
	}


	/**
	 * Return true if <code>fromTypeId</code> may be cast to <code>toTypeId</code>
	 * (in this case, a run-time test may be required.)
	 *
	 * @param    fromTypeId            from type
	 * @param    toTypeId            to type
	 * @return    <code>true</code> if the cast is valid.
	 */
	public static final boolean mayBeCastable(
		int fromTypeId,
		int toTypeId)
	{
		// MAYBE bits come from initializeClassRelationsMaybes and from downcasts added by
		// initializeDerivedTypes.
		return (CLASS_RELATIONS[fromTypeId][toTypeId] & MAYBE_CAST_MASK) != 0;
	}
	
	/**
	 * Return true if <code>fromTypeId</code> is in no way castable to
	 * <code>toTypeId</code> -- ie. the two are completely different.
	 *
	 * @param    fromTypeId            from type
	 * @param    toTypeId            to type
	 * @return    <code>true</code> if the cast is neither valid nor possibly valid.
	 */
	public static final boolean notCastable(
		int fromTypeId,
		int toTypeId)
	{
		// True only when neither cast bit is set, which includes every pair involving an
		// uninitialized id.
		return (CLASS_RELATIONS[fromTypeId][toTypeId] & (MAYBE_CAST_MASK | CAST_MASK)) == 0;
	}


	public static SequenceType atomicSequenceType(
		int castTypeId)
	{
		// Id 2 is replaced by 4 before the atomic type is looked up, so both ids yield the same
		// sequence type.
		if (castTypeId == 2)
		{
			// Type 2 is treated as type 4.
			castTypeId = 4;
		}

		return new SequenceType(
			BaseAtomicType.getBaseAtomicType(castTypeId),
			-4);
	}




	/**
	 * Index 0 is always null because the static initializer skips it; ids without a NAMES entry
	 * are null too.
	 */
	public static final QName qNameFromType(int typeID)
	{
		assert TYPEID_TO_QNAME[typeID] != null : "AnalysisTools::qNameFromType: No QName found for type <"
					+ typeID
					+ ">";
		return TYPEID_TO_QNAME[typeID];
	}




	/**
	 * Both the prefixed QName and a namespace-free QName with the same local name are registered,
	 * so either form resolves. An unknown name is logged at level 2 and yields id 4 instead of
	 * failing the lookup.
	 */
	public static final int typeFromQName(
		StaticContext staticContext,
		QName name)
		throws TLException
	{
		// Each value is a one-element int array holding the id; both keys for a type share the
		// same array.
		int[] registeredType = (int[]) QNAME_TO_TYPEID.get(name);
		if (registeredType == null)
		{
			staticContext.log
				(2, TypeException.unknownType(name.toString()));
			return 4;
		}
		else
		{
			return registeredType[0];
		}
	}




	public final static boolean isOrdered(
		int typeId)
	{
		return ORDERED.test(typeId);
	}


	/**
	 * Copies every DERIVED bit of the base row into the derived row, then marks the base itself.
	 * The closure is transitive only if the base row was built first. Example: row 43 from 48
	 * picks up 0, 1, 2, 3 and 48 from row 48, then adds 43 on the diagonal.
	 */
	private static final void initializeClassRelationsDerived(int derivedTypeId, int baseTypeId)
	{
		for (int i = 0; i < NAMES.length; ++i)
		{
			if ((CLASS_RELATIONS[baseTypeId][i] & DERIVED_MASK) != 0)
			{
				CLASS_RELATIONS[derivedTypeId][i] |= DERIVED_MASK;
			}
		}
		CLASS_RELATIONS[derivedTypeId][baseTypeId] |= DERIVED_MASK;
	}




	/**
	 * Marks the listed cast targets, inherits derivation from derivedFrom, and then sets both bits
	 * on the diagonal so every built id casts to and derives from itself.
	 */
	private static final void initializeClassRelationsRow(int typeId, byte[] castables, int derivedFrom)
	{
		for (int i = 0; i < castables.length; ++i)
		{
			CLASS_RELATIONS[typeId][castables[i]] |= CAST_MASK;
		}
		initializeClassRelationsDerived(typeId, derivedFrom);
		CLASS_RELATIONS[typeId][typeId] |= (CAST_MASK | DERIVED_MASK);
	}




	/**
	 * The assertion requires that a maybe list never names a target the row already marked
	 * castable.
	 */
	private static final void initializeClassRelationsMaybes(int typeId, int[] maybes)
	{
		for (int i = 0; i < maybes.length; ++i)
			{
			int maybesType = maybes[i];
			// A pair is never both castable and maybe-castable.
			assert (CLASS_RELATIONS[typeId][maybesType] & CAST_MASK) == 0;
			CLASS_RELATIONS[typeId][maybesType] |= MAYBE_CAST_MASK;
			}
	}




	/**
	 * All rows are built before any maybe lists and before initializeDerivedTypes, because that
	 * method reads derived bits through conformDataType.
	 */
	private static final void initializeClassRelations()
	{
		byte[] stringCastables;
		byte[] numericCastables;
		byte[] commonCastables;
		byte[] castables;

		// The chain 1, 2, 3, 4 is built base-first, each id deriving from the one before, with 1
		// deriving from 0.
		initializeClassRelationsRow(1, new byte[0], 0);
		initializeClassRelationsRow(2, new byte[] {1, 48}, 1);
		initializeClassRelationsRow(3, new byte[] {1, 2, 48}, 2);
		initializeClassRelationsRow(4, new byte[] {1, 2, 3, 48}, 3);

		// Every string-group row shares one castables array and derives from an earlier row in
		// this group.
		stringCastables = new byte[] {1, 2, 3, 4};
		initializeClassRelationsRow(48, stringCastables, 3);
		initializeClassRelationsRow(43, stringCastables, 48);
		initializeClassRelationsRow(50, stringCastables, 43);
		initializeClassRelationsRow(34, stringCastables, 50);
		initializeClassRelationsRow(36, stringCastables, 50);
		initializeClassRelationsRow(39, stringCastables, 50);
		initializeClassRelationsRow(37, stringCastables, 36);
		initializeClassRelationsRow(29, stringCastables, 37);
		initializeClassRelationsRow(30, stringCastables, 37);
		initializeClassRelationsRow(21, stringCastables, 37);
		initializeClassRelationsRow(58, stringCastables, 48);
		initializeClassRelationsRow(57, stringCastables, 58);

		// The numeric group follows the same pattern: each row's base is either 3 or a row built
		// just above it.
		numericCastables = new byte[]
			{1, 2, 3, 48, 43, 50, 39, 22, 18, 12};

		initializeClassRelationsRow(22, numericCastables, 3);
		initializeClassRelationsRow(18, numericCastables, 3);
		initializeClassRelationsRow(17, numericCastables, 3);
		initializeClassRelationsRow(33, numericCastables, 17);
		initializeClassRelationsRow(42, numericCastables, 33);
		initializeClassRelationsRow(38, numericCastables, 42);
		initializeClassRelationsRow(35, numericCastables, 33);
		initializeClassRelationsRow(32, numericCastables, 35);
		initializeClassRelationsRow(47, numericCastables, 32);
		initializeClassRelationsRow(13, numericCastables, 47);
		initializeClassRelationsRow(41, numericCastables, 33);
		initializeClassRelationsRow(45, numericCastables, 41);
		initializeClassRelationsRow(53, numericCastables, 41);
		initializeClassRelationsRow(52, numericCastables, 53);
		initializeClassRelationsRow(54, numericCastables, 52);
		initializeClassRelationsRow(51, numericCastables, 54);

		// Ids 19, 55 and 16 are castable into one another; 55 and 16 derive from 19.
		castables = new byte[] {1, 2, 3, 48, 55, 16};
		initializeClassRelationsRow(19, castables, 3);
		castables = new byte[] {1, 2, 3, 48, 19};
		initializeClassRelationsRow(55, castables, 19);
		initializeClassRelationsRow(16, castables, 19);
		castables = new byte[] {1, 2, 3, 48, 49, 14, 27, 26, 25, 23, 24};
		initializeClassRelationsRow(15, castables, 3);
		castables = new byte[] {1, 2, 3, 48, 15};
		initializeClassRelationsRow(49, castables, 3);
		castables = new byte[] {1, 2, 3, 48, 15, 27, 26, 25, 23, 24};
		initializeClassRelationsRow(14, castables, 3);

		commonCastables = new byte[]
			{1, 2, 3, 48};
		initializeClassRelationsRow(27, commonCastables, 3);
		initializeClassRelationsRow(26, commonCastables, 3);
		initializeClassRelationsRow(25, commonCastables, 3);
		initializeClassRelationsRow(23, commonCastables, 3);
		initializeClassRelationsRow(24, commonCastables, 3);

		castables = new byte[]
			{1, 2, 3, 48, 22, 18, 17, 33, 42, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45};
		initializeClassRelationsRow(12, castables, 3);

		initializeClassRelationsRow(11, commonCastables, 3);
		initializeClassRelationsRow(28, commonCastables, 3);
		initializeClassRelationsRow(10, commonCastables, 3);
		initializeClassRelationsRow(46, commonCastables, 3);

		// Id 44 gets no castables beyond itself.
		initializeClassRelationsRow(44, new byte[0], 3);


		/* ************ MAYBE CAST TYPES ************ */
		int[] stringMaybes = new int[]
					{
					22, 18, 17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45, 19, 55, 16, 15, 49, 14,
					27, 26, 25, 23, 24, 12, 11, 28, 10, 46
					};

		// The seven rows below get MAYBE bits for the ids in stringMaybes; the assertion would
		// fire if any had been listed as castable above.
		initializeClassRelationsMaybes(2, stringMaybes);
		// Row 2 also gets maybe-casts to 4 and 3, which sit above it in the derivation chain.
		initializeClassRelationsMaybes(2, new int[]{4, 3});
		initializeClassRelationsMaybes(3, stringMaybes);
		initializeClassRelationsMaybes(4, stringMaybes);
		initializeClassRelationsMaybes(48, stringMaybes);
		initializeClassRelationsMaybes(43, stringMaybes);
		initializeClassRelationsMaybes(50, stringMaybes);

		int[] maybes = new int[]
					{22, 18, 11, 28};
		initializeClassRelationsMaybes(34, maybes);
		initializeClassRelationsMaybes(36, maybes);
		initializeClassRelationsMaybes(37, maybes);
		initializeClassRelationsMaybes(29, maybes);
		initializeClassRelationsMaybes(30, maybes);
		initializeClassRelationsMaybes(31, maybes);
		initializeClassRelationsMaybes(21, maybes);
		initializeClassRelationsMaybes(20, maybes);
		initializeClassRelationsMaybes(39, stringMaybes);
		initializeClassRelationsMaybes(40, stringMaybes);
		
		int[] decimalMaybes =
			new int[]
				{17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45};
		initializeClassRelationsMaybes(22, decimalMaybes);
		initializeClassRelationsMaybes(18, decimalMaybes);

		int[] signSensitiveMaybes
			= new int[]
			{35, 32, 47, 13};
		int[] nonPosMaybes
			= new int[]
			{41, 53, 52, 54, 51};
		// Row 42 receives both the sign-sensitive and the nonPosMaybes lists.
		initializeClassRelationsMaybes(42, signSensitiveMaybes);
		initializeClassRelationsMaybes(42, nonPosMaybes);
		initializeClassRelationsMaybes(38, signSensitiveMaybes);

		int[] nonNegMaybes
			= new int[]
			{42};
		initializeClassRelationsMaybes(41, signSensitiveMaybes);
		initializeClassRelationsMaybes(41, nonNegMaybes);

		initializeClassRelationsMaybes(45, signSensitiveMaybes);

		initializeClassRelationsMaybes(53, signSensitiveMaybes);
		initializeClassRelationsMaybes(53, nonNegMaybes);

		initializeClassRelationsMaybes(52, signSensitiveMaybes);
		initializeClassRelationsMaybes(52, nonNegMaybes);

		initializeClassRelationsMaybes(54, signSensitiveMaybes);
		initializeClassRelationsMaybes(54, nonNegMaybes);

		initializeClassRelationsMaybes(51, signSensitiveMaybes);
		initializeClassRelationsMaybes(51, nonNegMaybes);

		initializeClassRelationsMaybes(11, new int[]{12});
		initializeClassRelationsMaybes(28, decimalMaybes);
		initializeClassRelationsMaybes(28, new int[]{22, 18, 12});

		// String type derivation.
		int[] stringTypes
			= new int[]
			{48, 43, 50, 34, 36, 37, 29, 30, 21, 39, 58, 57};

		// The derived bits for this group were set by the row calls above, which conformDataType
		// needs here.
		initializeDerivedTypes(stringTypes);

		// Decimal type derivation.
		int[] decimalTypes =
			{17, 33, 42, 38, 35, 32, 47, 13, 41, 53, 52, 54, 51, 45};

		initializeDerivedTypes(decimalTypes);

	}




	/**
	 * For each ordered pair in the group where mayCastType conforms to derivedType, the cast
	 * toward the conforming id is marked MAYBE and the reverse is marked CAST. Example: 43
	 * conforms to 48, so [48][43] gains MAYBE and [43][48] gains CAST. The assertions require
	 * neither cell already held the opposite bit.
	 */
	private static final void initializeDerivedTypes(int[] sourceNodes)
	{
		for (int i = 0; i < sourceNodes.length; ++i)
		{
			int derivedType = sourceNodes[i];

			for (int j = 0; j < sourceNodes.length; ++j)
			{
				int mayCastType = sourceNodes[j];
				if (mayCastType != derivedType
					&& conformDataType(mayCastType, derivedType))
				{
					CLASS_RELATIONS[derivedType][mayCastType] |= MAYBE_CAST_MASK;
					assert (CLASS_RELATIONS[derivedType][mayCastType] & CAST_MASK) == 0;

					CLASS_RELATIONS[mayCastType][derivedType] |= CAST_MASK;
					assert (CLASS_RELATIONS[mayCastType][derivedType] & MAYBE_CAST_MASK) == 0;
				}
			}
		}
	}




	/**
	 * Makes one sample TypedValue per named id from 2 upward. For each pair, both symmetric cells
	 * are filled with the id whose sample has the closest shared Java class. Id 4 paired with any
	 * other id yields the other id. Ids without a sample stay 0, except that pairing with 1 gives
	 * 1.
	 */
	private static final void initializeLowestCommonAncestors()
	{
		TypedValue[] values = new TypedValue[NAMES.length];
		// Starting at 2 leaves values[0] and values[1] null, so id 1 is handled only by the null
		// branches.
		for (int i = 2; i < values.length; ++i)
		{
			if (NAMES[i] != null)
			{
				values[i] = TypedValueFactory.typedValueFor(i);
			}
		}

		for (int type1Index = 1; type1Index < values.length; ++type1Index)
		{
			TypedValue type1Value = values[type1Index];

			if (type1Value != null)
			{
				LOWEST_COMMON_ANCESTORS[type1Index][1] = 1;

				for (int type2Index = 1; type2Index <= type1Index; ++type2Index)
				{
					int resultTypeId;

					if (type1Index == type2Index)
					{
						LOWEST_COMMON_ANCESTORS[type1Index][type2Index] = type1Index;
					}
					else
					{
						// Id 4 acts as an identity here. Example: the pair (4, 2) stores 2 in both
						// cells.
						if (type1Index == 4)
						{
							LOWEST_COMMON_ANCESTORS[type1Index][type2Index] = type2Index;
							LOWEST_COMMON_ANCESTORS[type2Index][type1Index] = type2Index;
						}
						else if (type2Index == 4)
						{
							LOWEST_COMMON_ANCESTORS[type1Index][type2Index] = type1Index;
							LOWEST_COMMON_ANCESTORS[type2Index][type1Index] = type1Index;
						}
						else
						{
							TypedValue type2Value = values[type2Index];

							if (type2Value != null)
							{
								Class testClass = type1Value.getClass();
								Class testSubClass = type2Value.getClass();

								// Terminates because Object is assignable from every class.
								while (!testClass.isAssignableFrom(testSubClass))
								{
									testClass = testClass.getSuperclass();
								}

								// Linear scan for an id whose sample has exactly this class. If
								// several ids share it, the lowest id wins.
								for (resultTypeId = 2;
										(resultTypeId < values.length)
											&& (values[resultTypeId] == null
													|| values[resultTypeId].getClass() != testClass);
										++resultTypeId)
								{
									;
								}

								// No id owns the shared class. XSList gives 0; otherwise the class
								// must be XSNumeric, giving 18 if either side's sample is an
								// XSDouble, else 22.
								if (resultTypeId == values.length)
								{
									if (testClass == (xsListClass == null ? (xsListClass = classForName("com.drabenix.xml.types.XSList")) : xsListClass))
									{
										resultTypeId = 0;
									}
									else
									{
										assert testClass == (xsNumericClass == null ? (xsNumericClass = classForName("com.drabenix.xml.types.XSNumeric")) : xsNumericClass) : ("class ("
									+ testClass.getName()
									+ ") is not XSNumeric");

										Class type1Class = type1Value.getClass();

										if ((type1Class == (xsDoubleClass == null ? (xsDoubleClass = classForName("com.drabenix.xml.types.XSDouble")) : xsDoubleClass))
												|| (testSubClass == (xsDoubleClass == null ? (xsDoubleClass = classForName("com.drabenix.xml.types.XSDouble")) : xsDoubleClass)))
										{
											resultTypeId = 18;
										}
										else
										{
											assert ((type1Class == ((xsFloatClass == null ? (xsFloatClass = classForName("com.drabenix.xml.types.XSFloat")) : xsFloatClass)))
													|| (testSubClass == (xsFloatClass == null ? (xsFloatClass = classForName("com.drabenix.xml.types.XSFloat")) : xsFloatClass)));
											resultTypeId = 22;
										}
									}
								}

								LOWEST_COMMON_ANCESTORS[type1Index][type2Index] = resultTypeId;
								LOWEST_COMMON_ANCESTORS[type2Index][type1Index] = resultTypeId;
							}
							else
							{
								// Only id 1 gets an entry from this branch, and that cell was
								// already written above.
								if (type2Index == 1)
								{
									LOWEST_COMMON_ANCESTORS[type1Index][1] = 1;
									LOWEST_COMMON_ANCESTORS[1][type1Index] = 1;
								}
							}
						}
					}
				}
			}
			else
			{
				// Id 1 has no sample, so only its diagonal is written, with 1.
				if (type1Index == 1)
				{
					for (int type2Index = 1; type2Index <= type1Index; ++type2Index)
					{
						LOWEST_COMMON_ANCESTORS[type1Index][type2Index] = type1Index;
					}
				}
			}
		}
	}

	/**
	 * Each cell combines CAST_MASK, MAYBE_CAST_MASK and DERIVED_MASK; cells never touched stay 0.
	 */
	private static final byte[][] CLASS_RELATIONS = new byte[NAMES.length][NAMES.length];
	private static final int[][] LOWEST_COMMON_ANCESTORS = new int[NAMES.length][NAMES.length];
	private static final BitVector ORDERED = new BitVector(NAMES.length);

	private static final QName[] TYPEID_TO_QNAME = new QName[NAMES.length];
	/**
	 * Keys are QNames and values are one-element int arrays, filled only in the static
	 * initializer.
	 */
	private static final HashMap QNAME_TO_TYPEID;
	private static final byte[][] LOWEST_COMMON_NODE_ANCESTORS = new byte[NodeTypes.NAMES.length][NodeTypes.NAMES.length];

	/**
	 * The three masks are separate bits, so one byte holds all three relations for a pair.
	 */
	private static final byte CAST_MASK = 1;
	private static final byte MAYBE_CAST_MASK = 2;
	private static final byte DERIVED_MASK = 4;

	/**
	 * Static initializer
	 */
	static
	{
		// The table fields are declared above this block, so they exist before it fills them. The
		// ordered loop below needs CLASS_RELATIONS already built, because isNumeric and
		// conformDataType read it.
		initializeClassRelations();
		initializeLowestCommonAncestors();

		for (int i = 1; i < NAMES.length; ++i)
		{
			// Ids that are numeric or conform to 48 are ordered; the six set calls below add ids
			// outside those groups.
			if (isNumeric(i) || conformDataType(i, 48))
			{
				ORDERED.set(i);
			}
		}
		ORDERED.set(12);
		ORDERED.set(14);
		ORDERED.set(49);
		ORDERED.set(15);
		ORDERED.set(55);
		ORDERED.set(16);


		for (int i = 0; i < NAMES.length; ++i)
		{
			CharArrayReference typeName = NAMES[i];

			if (i != 0 && typeName != null)
			{
				// Each NAMES entry must be "prefix:local" with an XS or XDT prefix; index 0 is
				// skipped.
				int indexOfColon = typeName.indexOf(':');
				assert indexOfColon != -1 : "AnalysisTools::TYPEID_TO_QNAME<static init>: No ':' found in name.";
				CharArrayReference prefix = typeName.getSubSequence(0, indexOfColon);

				CharArrayReference namespace = null;
				if (prefix.equals(Namespaces.XS_PREFIX))
				{
					namespace = Namespaces.XS_URI;
				}
				else if (prefix.equals(Namespaces.XDT_PREFIX))
				{
					namespace = Namespaces.XDT_URI;
				}

				assert namespace != null : "AnalysisTools::TYPENAME_TO_TYPEID<static init>: No prefix match.";

				QName name = new QName(namespace, typeName.getSubSequence(indexOfColon + 1, typeName.length()));
				TYPEID_TO_QNAME[i] = name;
			}
		}

		QNAME_TO_TYPEID = new HashMap(TYPEID_TO_QNAME.length);
		for (int i = 0; i < TYPEID_TO_QNAME.length; ++i)
		{
			QName typeQName = TYPEID_TO_QNAME[i];
			if (typeQName != null)
			{
				int[] intHolder = {i};
				QNAME_TO_TYPEID.put(typeQName, intHolder);
				// If two ids share a local name, the later id overwrites the namespace-free key.
				QName withoutPrefix = new QName(null, typeQName.getLocalName());
				QNAME_TO_TYPEID.put(withoutPrefix, intHolder);
			}
		}

		// initialize the lowest common node ancestor matrix.
		for (int stepAxis1 = 0; stepAxis1 < NodeTypes.NAMES.length; ++stepAxis1)
		{
			// Only the lower triangle is computed, and each result is mirrored. A pair involving
			// 15 or 16 gives 15 and any other distinct pair gives 17; for example, (16, 3) gives
			// 15 and (3, 2) gives 17.
			for (int stepAxis2 = 0; stepAxis2 <= stepAxis1; ++stepAxis2)
			{
				if (stepAxis1 == stepAxis2)
				{
					LOWEST_COMMON_NODE_ANCESTORS[stepAxis1][stepAxis2] = (byte) stepAxis1;
				}
				else
				{
					int lowestCommonAncestor =
						(stepAxis1 == 15
							|| stepAxis2 == 15
							|| stepAxis1 == 16
							|| stepAxis2 == 16)
							? 15
							: 17;
					LOWEST_COMMON_NODE_ANCESTORS[stepAxis1][stepAxis2] = (byte) lowestCommonAncestor;
					LOWEST_COMMON_NODE_ANCESTORS[stepAxis2][stepAxis1] = (byte) lowestCommonAncestor;
				}
			}
		}

	}

	/**
	 * These are filled lazily by the conditional expressions in initializeLowestCommonAncestors on
	 * first use.
	 */
	static Class xsListClass;
	static Class xsNumericClass;
	static Class xsDoubleClass;
	static Class xsFloatClass;
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries its
	 * message, so a missing class fails class initialization.
	 */
	static Class classForName(String className)
		{
		try
			{
			return Class.forName(className);
			}
		catch(ClassNotFoundException e)
			{
			throw new NoClassDefFoundError(e.getMessage());
			}
		}

}
