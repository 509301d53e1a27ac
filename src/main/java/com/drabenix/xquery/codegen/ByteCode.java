/*
 * Names JVM opcode numbers and two fixed class-file strings as constants, so the code generator
 * and ByteCodeOutputStream write instructions by name instead of raw numbers.
 */
package com.drabenix.xquery.codegen;

/**
 * JVM opcodes and the constant names the code generator writes. Some opcodes are spelled in
 * more than one way because the steps use each spelling.
 */
public interface ByteCode {

	/**
	 * The name of a constructor.
	 */
	public static final String INIT = "<init>";

	/**
	 * The descriptor of a method without arguments and result.
	 */
	public static final String EMPTY_SIGNATURE = "()V";

	public static final int ACONST_NULL = 1;
	public static final int ICONST_0 = 3;
	public static final int iconst_0 = ICONST_0;
	public static final int ICONST_1 = 4;
	public static final int iconst_1 = ICONST_1;
	public static final int SASTORE = 86;
	public static final int POP = 87;
	public static final int pop = POP;
	public static final int POP2 = 88;
	public static final int pop2 = POP2;
	public static final int DUP = 89;
	public static final int dup = DUP;
	public static final int _DUP = DUP;
	public static final int DUP_X1 = 90;
	public static final int dup_x1 = DUP_X1;
	public static final int DUP_X2 = 91;
	public static final int DUP2 = 92;
	public static final int dup2 = DUP2;
	public static final int SWAP = 95;
	public static final int swap = SWAP;
	public static final int ISUB = 100;
	public static final int IINC = 132;
	/**
	 * The conditional branches here and below take a signed 16-bit offset counted from the opcode
	 * byte, which ByteCodeOutputStream reserves with leap() and fills with land().
	 */
	public static final int IFEQ = 153;
	public static final int ifeq = IFEQ;
	public static final int IFNE = 154;
	public static final int ifne = IFNE;
	public static final int IFLT = 155;
	public static final int iflt = IFLT;
	public static final int IFGE = 156;
	public static final int ifge = IFGE;
	public static final int IFGT = 157;
	public static final int ifgt = IFGT;
	public static final int IFLE = 158;
	public static final int ifle = IFLE;
	public static final int IF_ICMPEQ = 159;
	public static final int IF_ICMPNE = 160;
	public static final int GOTO = 167;
	/**
	 * Prefixed with an underscore because goto is a reserved word in Java and cannot name a field.
	 */
	public static final int _goto = GOTO;
	public static final int GETSTATIC = 178;
	public static final int INVOKEVIRTUAL = 182;
	public static final int INVOKE_VIRTUAL = INVOKEVIRTUAL;
	public static final int INVOKESPECIAL = 183;
	public static final int INVOKE_SPECIAL = INVOKESPECIAL;
	public static final int INVOKESTATIC = 184;
	/**
	 * Followed by a two-byte constant-pool index, a count byte of argument words plus one for the
	 * receiver, and a zero byte, as invokeInterface writes it.
	 */
	public static final int INVOKEINTERFACE = 185;
	public static final int NEW = 187;
	public static final int NEWARRAY = 188;
	public static final int CHECKCAST = 192;
	/**
	 * Prefix that widens the next instruction's operands; increment() uses it when the local index
	 * exceeds 255 or the delta does not fit in a signed byte.
	 */
	public static final int WIDE = 196;
	public static final int IFNULL = 198;
}
