/*
 * Integer codes for the property a transform animates; zero means none.
 */
package com.zalridex.iac.lib.union;

public class TransformType
{
	public final static int NONE = 0;
	public final static int POSITION = 1;
	public final static int ROTATION = 2;
	public final static int SCALE = 3;
	public final static int OPACITY = 4;
	public final static int ZORDER = 5;
}
