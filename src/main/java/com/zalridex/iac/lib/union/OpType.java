/*
 * Integer codes for comparison operators, from equality through greater-or-equal.
 */
package com.zalridex.iac.lib.union;

public class OpType
{
	public final static int EQUAL = 0;
	public final static int SMALLER = 1;
	public final static int SMALLER_EQUAL = 2;
	public final static int GREATER = 3;
	public final static int GREATER_EQUAL = 4;
}
