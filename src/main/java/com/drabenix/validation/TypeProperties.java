package com.drabenix.validation;

/**
 *      Properties of the built-in types by type id.
 */
public final class TypeProperties
{
    /**
     *      Returns whether values of two built-in types can be compared for
     *      equality: both belong to the same primitive type family (strings,
     *      untyped and URIs count as strings, durations as one family).
     *
     *      @param typeA the first type id
     *      @param typeB the second type id
     *      @return whether they are comparable
     */
    public static boolean areComparable(int typeA, int typeB)
    {
        // Equal ids are comparable even when their family is 0 or the id is out of range.
        if (typeA == typeB)
        {
            return true;
        }
        int familyA = family(typeA);
        // Family 0 matches nothing, so an unknown id is comparable only with itself.
        return familyA != 0 && familyA == family(typeB);
    }

    /**
     *      Returns the primitive family of a type id, 0 if unknown.
     */
    private static int family(int type)
    {
        // Negative ids, and ids of 59 or more, have family 0.
        return (type >= 0 && type < FAMILIES.length) ? FAMILIES[type] : 0;
    }

    /**
     * Families: 1 string-like, 2 numeric, 3 duration, 4 boolean, and one
     * family of its own for each other primitive (by its type id + 100).
     */
    private static final int[] FAMILIES = new int[59];

    static
    {
        // Every id listed here must be below 59, the table size. An id listed in two arrays keeps
        // the family assigned last.
        int[] strings = { 4, 10, 21, 29, 30, 34, 36, 37, 39, 43, 48, 50 };
        int[] numerics = { 13, 17, 18, 22, 32, 33, 35, 38, 41, 42, 45, 47, 51, 52, 53, 54 };
        int[] durations = { 16, 19, 55 };
        for (int i = 0; i < strings.length; i++)
        {
            FAMILIES[strings[i]] = 1;
        }
        for (int i = 0; i < numerics.length; i++)
        {
            FAMILIES[numerics[i]] = 2;
        }
        for (int i = 0; i < durations.length; i++)
        {
            FAMILIES[durations[i]] = 3;
        }
        FAMILIES[12] = 4;
        int[] others = { 11, 14, 15, 23, 24, 25, 26, 27, 28, 44, 46, 49 };
        for (int i = 0; i < others.length; i++)
        {
            // Adding 100 keeps each of these apart from families 1 to 4 and from one another.
            FAMILIES[others[i]] = 100 + others[i];
        }
    }

    private TypeProperties()
    {
    }
}
