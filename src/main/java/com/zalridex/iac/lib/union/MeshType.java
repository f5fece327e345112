/*
 * Bit flags naming per-mesh data channels such as positions, normals, tangents, texture sets,
 * animation, color and pivot. Every value is a distinct power of two.
 */
package com.zalridex.iac.lib.union;

public class MeshType
{
	/**
	 * With distinct bits, several channels can be OR'd into one mask, for example VERTEX | NORMAL
	 * | TEXTURE1 gives 11.
	 */
	public final static int VERTEX = 1;
	public final static int NORMAL = 2;
	public final static int TANGENT = 4;
	public final static int TEXTURE1 = 8;
	public final static int TEXTURE2 = 16;
	public final static int TEXTURE3 = 32;
	public final static int TEXTURE4 = 64;
	public final static int ANIMATION = 128;
	public final static int COLOR = 256;
	public final static int ANIMATION_ROTATION_ONLY = 512;
	public final static int PIVOT = 1024;
}
