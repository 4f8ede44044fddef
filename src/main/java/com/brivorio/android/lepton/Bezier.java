/*
 * Builds easing curves from cubic Bézier control points between the fixed end points (0,0) and
 * (1,1). Each curve is stored as 101 y values sampled at equal steps of x, and eval interpolates
 * linearly between them. The static block registers five named presets in bezierCurves when the
 * class loads, and setBezierCurve adds a curve or replaces one by name.
 */
package com.brivorio.android.lepton;

import java.util.Hashtable;

/**
 * Bezier curves parameters.
 * 
 * Sample Bezier curve gets set with 100 points per curve for fast execution.
 * Value at point Bezier.eval((float)x) = y, where x changes from 0 to 1.
 */
public class Bezier {
    static final int BezierNPoints = 100;
    public static Hashtable bezierCurves = new Hashtable();
    private float step;
    private float value[];
    
    static {
    	setBezierCurve("linear", 0.0f, 0.0f, 1.0f, 1.0f);
    	setBezierCurve("ease", 0.25f, 0.1f, 0.25f, 1.0f);
    	setBezierCurve("ease-in", 0.42f, 0.0f, 1.0f, 1.0f);
    	setBezierCurve("ease-out", 0.0f, 0.0f, 0.58f, 1.0f);
    	setBezierCurve("ease-in-out", 0.42f, 0.0f, 0.58f, 1.0f);
    }
    
    Bezier(float P1x, float P1y, float P2x, float P2y){
    	float a0,a1,a2,tstep,t;
        int i;
        float threshold;
        step = 1.0f/BezierNPoints;
        this.value = new float[BezierNPoints+1];
        this.value[0] = 0.0f;
        tstep = 0.0001f;
        // Steps t by 0.0001 and records y each time x passes the next threshold of 0.01. With
        // 10000 steps for 100 thresholds, each entry lands close to its x.
        for (t=tstep,i=1,threshold=step; t<=1; t+=tstep){
        	float t2 = 1.0f-t;
        	a0=3.0f*t*t2*t2;
        	a1=3.0f*t*t*t2;
        	a2=t*t*t;
        	float xValue = a0*P1x + a1*P2x + a2;
        	if (xValue >= threshold){
        		this.value[i++] = a0*P1y + a1*P2y + a2;
        		threshold += step;
        	}
        }
        // If float drift stops the loop before every entry is filled, the rest become 1, the
        // curve's end value.
        for (; i<this.value.length; i++) {
            this.value[i] = 1.0f;
        }
    }
    
    public float eval(float x){
    	if (x<0) return 0.0f;
    	else if (x>=1) return 1.0f;
    	else {
    		// With x=0.257 and step 0.01, i is 25 and f is about 0.7, so the result is
    		// 0.3*value[25]+0.7*value[26].
    		int i = (int) Math.floor(x/this.step);
	    	float f = x/this.step-i;
	    	float v2 = (i<this.value.length-1) ? this.value[i+1] : 1.0f;
	    	return (this.value[i]*(1.0f-f) + v2*f);
    	}
    }
    
    static public void setBezierCurve(String name, float P1x, float P1y, float P2x, float P2y){
    	if (P1x<0.0) {
    		UI.printError("X1 parameter of setBezierCurve must be zero or positive. Zero assumed.");
    		P1x = 0.0f;
        }
    	Bezier bezier = new Bezier(P1x,P1y,P2x,P2y);
    	// Putting a name that is already registered replaces the earlier curve.
    	bezierCurves.put(name, bezier);
    }
    
}
