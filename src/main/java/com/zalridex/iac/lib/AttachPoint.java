/*
 * Holds scale, rotation and translation matrices for a point on a parent sprite and composes them
 * with a matrix passed in. It then calls iterate on each attached sprite so they can read the
 * result from m_Transform.
 */
package com.zalridex.iac.lib;

import android.opengl.Matrix;

import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AttachPoint {
	
	public float[] m_Scale=new float[16];
	
	public float[] m_Rotation=new float[16];
	
	public float[] m_Translation=new float[16];
	
	public float[] m_Transform=new float[16];
			
	public List<Sprite> m_Objects=new ArrayList<Sprite>();
			
	public Sprite m_Parent;
			
	public AttachPoint()
	{
		Matrix.setIdentityM(m_Scale, 0);
		Matrix.setIdentityM(m_Rotation, 0);
		Matrix.setIdentityM(m_Translation, 0);
		
	}
	
	public void dispose()
	{
		m_Objects.clear();
		m_Parent=null;		
	}
	
	public void update(float matrix[])
	{
			
		System.arraycopy(m_Scale, 0, m_Transform, 0, m_Scale.length);			
		Util.multiplyMM(m_Transform, 0, m_Rotation, 0, m_Transform, 0);			
		Util.multiplyMM(m_Transform, 0, m_Translation, 0, m_Transform, 0);
		// The incoming matrix is applied last, after scale, rotation and translation.
		Util.multiplyMM(m_Transform, 0, matrix, 0, m_Transform, 0);
		
		int cnt=m_Objects.size();		
		for(int i=0;i<cnt;i++)
		{
			Sprite obj=m_Objects.get(i);
			obj.iterate(this);
		}
	}
	
	public void load(ByteBuffer bb)
	{
		Util.load_float(bb, m_Scale, 16);
		Util.load_float(bb, m_Rotation, 16);
		Util.load_float(bb, m_Translation, 16);
		// Needs m_Parent set before load. Only the translation x and y at indices 12 and 13 are
		// scaled.
		m_Translation[12]*=m_Parent.Projector.m_Scale;
		m_Translation[13]*=m_Parent.Projector.m_Scale;
	}
}
