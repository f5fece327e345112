/*
 * Declares one public static int, hox, starting at zero.
 */
package com.zalridex.iac.lib;

public class TestJava {
	public static int hox=0;
}
