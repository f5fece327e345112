/*
 * Integer codes classing a token as unknown, function or block.
 */
package com.zalridex.iac.lib.union;

public class TokenType
{
	public final static int UNKNOWN = 0;
	public final static int FUNCTION = 1;
	public final static int BLOCK = 2;
}
