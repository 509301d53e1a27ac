package com.drabenix.xml.types;

import java.math.BigDecimal;

/**
 * Helpers for the integer division steps of date and duration arithmetic.
 */
public final class Arithmetic
{
    /**
     * This constructor is private; the class is static only.
     */
    private Arithmetic()
    {
    }

    /**
     * Returns dividend - divisor * quotient.
     * @param dividend the dividend
     * @param divisor the divisor
     * @param quotient the quotient already computed
     * @return BigDecimal the remainder
     */
    public static BigDecimal modulo(BigDecimal dividend, BigDecimal divisor, BigDecimal quotient)
    {
        // Only the dividend is asserted. A null divisor or quotient fails on the next line
        // instead.
        assert dividend != null : "Arithmetic::modulo(): dividend is null.";
        // The quotient must already be truncated. For example, 17, 5 and 3 give 17 - 5 * 3 = 2.
        return dividend.subtract(divisor.multiply(quotient));
    }

    /**
     * Returns dividend - divisor * quotient as an int.
     * @param dividend the dividend
     * @param divisor the divisor
     * @param quotient the quotient already computed
     * @return int the remainder
     */
    public static int moduloInt(BigDecimal dividend, BigDecimal divisor, BigDecimal quotient)
    {
        // intValue drops any fraction and keeps only the low 32 bits when the value is out of int
        // range.
        return modulo(dividend, divisor, quotient).intValue();
    }
}
