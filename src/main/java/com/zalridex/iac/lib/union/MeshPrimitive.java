/*
 * Bit values for mesh primitive kinds; each is a distinct power of two.
 */
package com.zalridex.iac.lib.union;

public class MeshPrimitive
{
	public final static int TRIANGLELIST = 1;
	public final static int LINELIST = 2;
	public final static int POINTLIST = 4;
	public final static int TRIANGLESTRIP = 8;


}
