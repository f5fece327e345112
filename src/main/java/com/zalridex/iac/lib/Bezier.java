/*
 * Approximates one cubic Bezier curve by a polyline and maps fractions of its arc length back onto
 * the curve. SetPoints stores a copy of the four control points in m_Data and clears m_Points.
 * CreateLinearApprox then pushes the start point, the points found by recursive halving in
 * AddPointsRecursive, and the end point; size and get read that list. UpdateLengths samples m_Data
 * into a cumulative length table, which GetPointFromUniformParam builds lazily when SetPoints was
 * told not to. GetBezierPoint, SplitBezier and lerp are static helpers that touch no instance
 * state.
 */
package com.zalridex.iac.lib;

import android.util.FloatMath;

import java.util.Vector;

public class Bezier
{
    /**
     * Mutable 2D point: the copy constructor and clone make new objects, while copy overwrites
     * this one in place, which SplitBezier relies on to fill curves the caller supplies.
     */
    public static class FloatPoint
    {
        public float x,y;
        
        public FloatPoint()
        {
            x=0f;
            y=0f;
        }
        public FloatPoint(float _x, float _y)
        {
            x=_x;
            y=_y;
        }
        public FloatPoint(FloatPoint pt)
        {
            x=pt.x;
            y=pt.y;
        }
        public void copy(FloatPoint pt)
        {
            x=pt.x;
            y=pt.y;
        }
        public FloatPoint clone()
        {
            return new FloatPoint(x,y);
        }       
    }
    
    private Vector<FloatPoint> m_Points;
    /**
     * Segments shorter than this count as degenerate and are left out of the flatness tests.
     */
    static double LEN_THRESHOLD = 0.000001;
    /**
     * A joint counts as straight when the cosine between adjacent control segments is within this
     * of -1, about 2.6 degrees from a straight line.
     */
    static float angle_threshold = 0.001f;
    /**
     * m_Lengths[i] holds the summed chord length up to sample i/99; index 0 keeps the 0 from array
     * creation, and m_LengthsUpdated records whether the table matches m_Data.
     */
    private float[] m_Lengths;
    private boolean m_LengthsUpdated;
    
    /**
     * The four-argument constructor copies each point, so a curve never shares point objects with
     * its caller.
     */
    public static class CubicBezier
    {
        public FloatPoint p1,p2,p3,p4;
        
        public CubicBezier()
        {
            this.p1 = new FloatPoint();
            this.p2 = new FloatPoint();
            this.p3 = new FloatPoint();
            this.p4 = new FloatPoint();
        }
        
        public CubicBezier(FloatPoint p1, FloatPoint p2, FloatPoint p3, FloatPoint p4)
        {
            this.p1 = new FloatPoint(p1);
            this.p2 = new FloatPoint(p2);
            this.p3 = new FloatPoint(p3);
            this.p4 = new FloatPoint(p4);
        }
        
        public CubicBezier clone()
        {
            return new CubicBezier(p1,p2,p3,p4);
        }
    }
    
    public Bezier()
    {
        m_Points = new Vector<FloatPoint>();
    }
    
    void Push(FloatPoint pt)
    {     
        // Stores a clone so later copy calls on the source point cannot alter a stored vertex.
        m_Points.add(pt.clone());
    }
    
    void CreateLinearApprox(CubicBezier curve) 
    {
        // Marks the length table stale; SetPoints or the first uniform lookup rebuilds it from
        // m_Data.
        m_LengthsUpdated = false;
        
        FloatPoint p1 = curve.p1;
        FloatPoint p4 = curve.p4;
        
        Push(p1);
        AddPointsRecursive(curve);
        Push(p4);
    }
    
    float dot(FloatPoint a, FloatPoint b)
    {
        return a.x*b.x + a.y*b.y;
    }
    
    /**
     * Appends interior points in parameter order: a piece whose control polygon is nearly straight
     * adds its t=0.5 point, otherwise it is halved and the left half is handled before the right,
     * so output stays ordered between the p1 and p4 pushed by CreateLinearApprox.
     */
    void AddPointsRecursive(CubicBezier curve) 
    {
        FloatPoint p1 = curve.p1;
        FloatPoint p2 = curve.p2;
        FloatPoint p3 = curve.p3;
        FloatPoint p4 = curve.p4;
                
        // d runs from p2 back to p1 and seg2 from p3 back to p2, so at a straight joint seg1 and
        // the negated seg2 point opposite ways and their dot product nears -|seg1||seg2|.
        FloatPoint d = new FloatPoint(p1.x-p2.x, p1.y-p2.y);
        float d_len = FloatMath.sqrt(d.x*d.x+d.y*d.y);

        FloatPoint seg1 = d;
        FloatPoint seg2 = new FloatPoint(p2.x-p3.x, p2.y-p3.y);
        FloatPoint seg2i = new FloatPoint(-seg2.x, -seg2.y);
        float seg2_len = FloatMath.sqrt(seg2.x*seg2.x+seg2.y*seg2.y);
        // seg3 runs from p3 to p4 and seg2 from p3 to p2, so a straight joint at p3 again gives a
        // dot near -|seg2||seg3|.
        FloatPoint seg3 = new FloatPoint(p4.x-p3.x, p4.y-p3.y);
        float seg3_len = FloatMath.sqrt(seg3.x*seg3.x + seg3.y*seg3.y);
        
        boolean divide = false;
    
        if (seg2_len > LEN_THRESHOLD) {
            if (d_len > LEN_THRESHOLD) {
                float dot12 = dot(seg1, seg2i);     
                // Example: p1=(0,0), p2=(1,0), p3=(2,0) give seg1=(-1,0), seg2i=(1,0) and dot -1,
                // which is not above -0.999, so this joint forces no split; a right-angle corner
                // gives 0 and forces one.
                if (dot12 > -(1.0 - angle_threshold)*d_len*seg2_len)
                    divide = true;
            }
            if (!divide && seg3_len > LEN_THRESHOLD) {
                float dot23 = dot(seg3, seg2);
                if (dot23 > -(1.0-angle_threshold)*seg3_len*seg2_len)
                    divide = true;
            }
    
        } else if (d_len > LEN_THRESHOLD && seg3_len > LEN_THRESHOLD) {
            // With the middle segment degenerate (p2 close to p3), the two outer segments are
            // compared directly around that shared point.
            float dot13 = dot(seg1, seg3);
            if (dot13 > -(1.0-angle_threshold)*d_len*seg3_len)
                divide = true;
        }
    
        if (divide) {
            CubicBezier div_curve1 = new CubicBezier();
            CubicBezier div_curve2 = new CubicBezier();
            // Halving at 0.5 yields two curves that together trace the same path.
            SplitBezier(curve, 0.5f, div_curve1, div_curve2);
            AddPointsRecursive(div_curve1);
            AddPointsRecursive(div_curve2);
        } else {
            // Only the midpoint of a flat piece is pushed, so split points never appear in
            // m_Points; the polyline is p1, the midpoints of the leaf pieces, then p4.
            FloatPoint pt=GetBezierPoint(curve, 0.5f);
            Push(pt);
        }
        
    }
    
    /**
     * Samples the exact curve in m_Data, not m_Points, at t=i/99 for 100 samples and keeps running
     * chord sums; m_Data must already be set by SetPoints.
     */
    void UpdateLengths()
    {
        int cnt=100;
        m_Lengths=new float[cnt];
        
        float accum=0;
        FloatPoint a=GetPointFromParam(0);
        
        for(int i=1;i<cnt;++i)
        {
            FloatPoint b=GetPointFromParam((float)i/(float)(cnt-1));
            float dx=b.x-a.x;
            float dy=b.y-a.y;
            accum+=FloatMath.sqrt(dx*dx+dy*dy);
            m_Lengths[i]=accum;
            a=b;
        }
        
        m_LengthsUpdated=true;
    }
    
    FloatPoint GetPointFromParam(float t)
    {   
        return GetBezierPoint(m_Data,t);
    }
    
    /**
     * Turns u, a fraction of the total length, into a parameter t by finding the first table entry
     * at or above u times the total, then interpolating from the sample before it.
     */
    public FloatPoint GetPointFromUniformParam(float u)
    {
        if(!m_LengthsUpdated) UpdateLengths();
        int cnt=m_Lengths.length;
        float len=u*m_Lengths[cnt-1];
        int indx=-1;
        
        for(int i=0;i<cnt-1;++i)
        {           
            if(m_Lengths[i]>=len)
            {
                indx=i;
                break;
            }
        }
        
        float t=1f;
        
        // If no entry before the last reaches len (u at or above 1), indx stays -1 and t stays 1,
        // the end of the curve.
        if(indx>-1)
        {
            if(m_Lengths[indx]==len)
            {               
                // An exact hit uses that sample's parameter; u=0 matches index 0 (length 0) and
                // gives t=0.
                t=(float)indx/(cnt-1);
            }
            else
            {
                // Example: with m_Lengths[10]=5, m_Lengths[11]=6 and len=5.5, indx is 11 and
                // t=(10+0.5)/99, about 0.106.
                t=((float)(indx-1)+(len-m_Lengths[indx-1])/(m_Lengths[indx]-m_Lengths[indx-1]))/(cnt-1);
            }
        }
        
        return GetBezierPoint(m_Data,t);
    }
    
    /**
     * The exact curve, kept beside the polyline so length sampling and uniform lookups evaluate
     * the true curve.
     */
    private CubicBezier m_Data;
    /**
     * m_Points is cleared first because CreateLinearApprox only appends; passing true builds the
     * length table now, false defers it to the first GetPointFromUniformParam.
     */
    public void SetPoints(FloatPoint p1, FloatPoint p2, FloatPoint p3, FloatPoint p4, boolean UpdateLengths)
    {
        m_Points.clear();
        
        m_Data=new CubicBezier(p1,p2,p3,p4);
        
        CreateLinearApprox(m_Data);
        if(UpdateLengths) UpdateLengths();
    }
    
    public void SetPoints(CubicBezier b, boolean UpdateLengths)
    {
        m_Points.clear();
        
        // clone copies the points, so later changes to b's points leave the stored curve alone.
        m_Data = b.clone();
        
        CreateLinearApprox(m_Data);
        if(UpdateLengths) UpdateLengths();
    }
    
    public int size()
    {
        return m_Points.size();
    }
    
    public FloatPoint get(int i)
    {
        // Returns the stored point itself, so a caller changing it alters the polyline.
        return m_Points.get(i);
    }
    
    /**
     * Bernstein form of a cubic; the four weights sum to 1, e.g. at t=0.5 they are 1/8, 3/8, 3/8
     * and 1/8.
     */
    public static FloatPoint GetBezierPoint(CubicBezier curve, float t) 
    {
        float one_minus_t = 1.0f - t;
        float one_minus_t_sq = one_minus_t*one_minus_t;
        float one_minus_t_cube = one_minus_t_sq*one_minus_t;
    
        float t_sq = t*t;
        float t_cube = t_sq * t;
    
        float coeff1 = one_minus_t_cube;
        float coeff2 = 3 * one_minus_t_sq * t;
        float coeff3 = 3 * one_minus_t * t * t;
        float coeff4 = t_cube;
    
        float x = curve.p1.x   * coeff1 + 
                  curve.p2.x * coeff2 + 
                  curve.p3.x * coeff3 + 
                  curve.p4.x   * coeff4;
    
        float y = curve.p1.y   * coeff1 + 
                  curve.p2.y * coeff2 + 
                  curve.p3.y * coeff3 + 
                  curve.p4.y   * coeff4;
    
        return new FloatPoint(x, y);
    }
    
    static FloatPoint lerp(FloatPoint a, FloatPoint b, float tt)
    {
        return new FloatPoint((1-tt)*a.x + b.x*tt, (1-tt)*a.y + b.y*tt);
    }
    
    /**
     * De Casteljau subdivision: p1234 is the curve point at t, and each half gets its own new
     * control points. Results are written through copy into the points curve1 and curve2 already
     * hold, so none of them may be null, as the no-argument constructor ensures.
     */
    public static void SplitBezier(CubicBezier curve, float t, CubicBezier curve1, CubicBezier curve2)
    {
        FloatPoint p12 = lerp(curve.p1,curve.p2,t);
        FloatPoint p23 = lerp(curve.p2,curve.p3,t);
        FloatPoint p34 = lerp(curve.p3,curve.p4,t);
    
        FloatPoint p123 = lerp(p12,p23,t);
        FloatPoint p234 = lerp(p23,p34,t);
    
        FloatPoint p1234 = lerp(p123,p234,t);
    
        curve1.p1.copy(curve.p1);
        curve1.p2.copy(p12);
        curve1.p3.copy(p123);
        curve1.p4.copy(p1234);
    
        curve2.p1.copy(p1234);
        curve2.p2.copy(p234);
        curve2.p3.copy(p34);
        curve2.p4.copy(curve.p4);
    }
}
