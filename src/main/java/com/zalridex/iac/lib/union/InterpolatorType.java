/*
 * Integer codes naming the interpolation modes: linear, Bezier and hold.
 */
package com.zalridex.iac.lib.union;

public class InterpolatorType
{
	public final static int LINEAR = 0;
	public final static int BEZIER = 1;
	public final static int HOLD = 2;
}
