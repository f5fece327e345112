/*
 * Integer codes for shape kinds; zero marks an undefined shape.
 */
package com.zalridex.iac.lib.union;

public class ShapeType
{
	public final static int UNDEFINED = 0;
	public final static int RECTANGLE = 1;
	public final static int CIRCLE = 2;
}
