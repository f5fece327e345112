/*
 * Integer codes for the shader stages: vertex, pixel, geometry, hull, domain and compute.
 */
package com.zalridex.iac.lib.union;

public class ShaderType
{
	public final static int VERTEX = 0;
	public final static int PIXEL = 1;
	public final static int GEOMETRY = 2;
	public final static int HULL = 3;
	public final static int DOMAIN = 4;
	public final static int COMPUTE = 5;
}
