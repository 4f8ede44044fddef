/*
 * Turns raw touch events into camera control and measurement gestures. Every piece of state is
 * static and shared. touchStart, touchMove and touchEnd parse pixel coordinates, scale them to
 * 0..1 of the framebuffer and store the first two pointers. They also update the finger count and
 * the tap timing. handleTouches later reads that state and decides what to do. One finger rotates
 * or pans, two fingers zoom and re-centre, a double tap toggles zoom, and a still two-finger hold
 * starts a depth measurement. The event methods and handleTouches are synchronized on the class so
 * they never interleave.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class TouchController {
	private static String TAG = "Lepton";
	
    /**
     * Gesture kinds that handleTouches assigns to TOUCH_MODE; it returns to NONE once every finger
     * lifts or a gesture is ended.
     */
    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_ROTATE = 1;
    private static final int TOUCH_MODE_ZOOM = 2;
    private static final int TOUCH_MODE_MOVE = 3;
    private static final int TOUCH_MODE_MEASURE = 4;
    private static int TOUCH_MODE;

    /**
     * Two single-finger taps whose start times are closer than this, in Lepton.getTime units,
     * count as a double tap.
     */
    private static final double DOUBLE_TAP_TIME = 0.4;
    private static boolean DOUBLE_TAP = false;
    /**
     * Start times of the two most recent single-finger touches, shifted along on each new one.
     */
    private static double firstTapTime = 0;
    private static double secondTapTime = 0;

	/**
	 * Rotation added for a drag across the full normalized width (theta) or height (phi), before
	 * field-of-view scaling.
	 */
	private static final float STEP_THETA = 180f;
    private static final float STEP_PHI = 120f;
    
    /**
     * Set by endGesture and consumed by handleTouches, which then resets as if all fingers had
     * lifted.
     */
    private static boolean GESTURE_ENDED;
    
    public static boolean HANDLE_TOUCH_ON_ANIMATION = false;
    
    private static boolean ZOOM_MODE_ENABLED = true;
    private static boolean ROTATE_MODE_ENABLED = true;
    private static boolean PAN_MODE_ENABLED = true;
    private static boolean MEASURE_MODE_ENABLED = true;
    
    /**
     * Normalized positions at touchStart; touchMove leaves them untouched, so they serve as the
     * baseline for measure stillness and pinch ratio.
     */
    public static float[] initx = new float[2];
    public static float[] inity = new float[2];

    public static float[] touchx = new float[2];
    public static float[] touchy = new float[2];
    /**
     * Last positions seen by handleTouches; -1 marks that no previous sample exists yet.
     */
    private static float[] prevx = new float[2];
    private static float[] prevy = new float[2];
    
    public static int touchCount = 0;
    private static int prevTouchCount = 0;
    
    /**
     * True while a two-finger hold is being timed to see whether it starts measuring.
     */
    private static boolean detectMeasureGestureMode = false;
    private static boolean HIDE_MEASURE_ON_NEXT_TOUCH = false;
    private static double startTwoFingerTapTime = 0;
    /**
     * Stillness limit per finger, as |dx|+|dy| in normalized units, checked once the hold outlasts
     * MEASURE_TAP_TIMEOUT.
     */
    private static final float MEASURE_TAP_TOLERANCE = 0.03f;
    private static final float MEASURE_TAP_TIMEOUT = 0.5f;
	
	/**
	 * Re-enables all four gesture kinds and clears the finger count.
	 */
	public static void initialize() {
	    MEASURE_MODE_ENABLED = true;
	    ZOOM_MODE_ENABLED = true;
	    PAN_MODE_ENABLED = true;
	    ROTATE_MODE_ENABLED = true;
	    touchCount = 0;
	}

    public static boolean isMeasuring() {
    	return TOUCH_MODE == TOUCH_MODE_MEASURE;
    }
    
    
    
    private static void endGesture(){
    	GESTURE_ENDED = true;
    }
    
	/**
	 * args[0] is skipped and x,y pixel pairs follow, so a length of 5 gives touchCount 2; only the
	 * first two pointers are stored.
	 */
	public static synchronized void touchStart( String[] args ) {
		if(LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		touchCount = (args.length - 1)/2;	
		
        for (int i = 0, j = 1; j < args.length; i++, j += 2){
        	float x = Float.parseFloat(args[j]);
        	float y = Float.parseFloat(args[j+1]);
        	if(UI.USE_SCALED_DENSITY){
        		x *= Lepton.scaledDensity;
        		y *= Lepton.scaledDensity;
        	}
        	if(i < 2) {
            	initx[i] = TouchController.touchx[i] = x/LeptonRenderer.framebufferWidth;
            	inity[i] = TouchController.touchy[i] = y/LeptonRenderer.framebufferHeight;
            }
        }
        
        // Only single-finger starts feed double-tap timing.
        if(touchCount == 1) {
            firstTapTime = secondTapTime;
            secondTapTime = Lepton.getTime();
        }
        
        // A quick second tap leaves the scene stable here; a slow tap or any multi-finger touch
        // marks it unstable.
        if ((secondTapTime - firstTapTime) > DOUBLE_TAP_TIME || touchCount > 1) {
            UI.setSceneStable(false);
            if(LeptonView.CAMERA!=null) LeptonView.CAMERA.resetNonStableCount();
		}
        
        // A touch inside the outer 5% of width on either side lets a running script continue.
        if (LeptonScript.isRunning() && !LeptonRenderer.VR_EMULATION) {
            // touches near the left/right screen edges don't pause the script
            if(touchx[0]<0.05f || touchx[0]>0.95f) {
                return;
            }
            if(touchCount>1 && (touchx[1]<0.05f || touchx[1]>0.95f)) {
                return;
            }
        	LeptonScript.pauseScript(true);
        }
        
        if(touchCount==1) {
            LeptonVRImage.handleTouch(touchx[0],touchy[0],true);
        }
        
	}

	/**
	 * Refreshes positions and count only; initx/inity keep the start positions.
	 */
	public static synchronized void touchMove( String[] args ) {
		if(LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		UI.setSceneStable(false);
		if(LeptonView.CAMERA!=null) LeptonView.CAMERA.resetNonStableCount();
		
		touchCount = (args.length-1)/2;
		int i,j;
		
        for (i = 0, j = 1; j < args.length; i++, j += 2){
        	float x = Float.parseFloat(args[j]);
        	float y = Float.parseFloat(args[j+1]);        	
        	if(UI.USE_SCALED_DENSITY){
        		x *= Lepton.scaledDensity;
        		y *= Lepton.scaledDensity;
        	}
        	if(i < 2) {
	        	touchx[i] = x/LeptonRenderer.framebufferWidth;
	        	touchy[i] = y/LeptonRenderer.framebufferHeight;   
	        }
        }
	}
	
	public static synchronized void touchEnd( String[] args ) {
		if(LeptonRenderer.RENDERING_PAUSED) {
			return;
		}
		LeptonRenderer.touchEventCount++;
		// The count is decremented rather than parsed from args.
		touchCount--;
		
		// Measured from the earlier tap's start: taps at 10.00 and 10.25 released at 10.35 give
		// 0.35 < 0.4, a double tap.
		if((Lepton.getTime()-firstTapTime)<DOUBLE_TAP_TIME) {
	        DOUBLE_TAP = true;            
	    }
        
        if (LeptonScript.isRunning() && !LeptonRenderer.VR_EMULATION) {
        	// The script resumes only when the last finger lifts.
        	if(touchCount==0) {
                LeptonScript.continueScript(true);
            }
        }
        
        if(touchCount==0) {
            LeptonVRImage.handleTouch(0,0,false);
        }        
	}
	
	/**
	 * Applies the state gathered by the event methods; prevTouchCount lets it detect changes in
	 * finger count between calls.
	 */
	public static synchronized void handleTouches() {
        
        if(LeptonRenderer.RENDERING_PAUSED) {
            return;
        }
		// While a script runs, touches are ignored unless HANDLE_TOUCH_ON_ANIMATION is set.
		if(LeptonScript.isRunning() && !HANDLE_TOUCH_ON_ANIMATION) {
			return;
		}
		
		// a two-finger hold that barely moves for a while starts measuring
		if (MEASURE_MODE_ENABLED && !Lepton.ARMode() && !Lepton.ARCoreMode()) {
		    // Once the timeout passes, the check runs a single time: both fingers within 0.03 of
		    // their start begins measuring, and either way detection stops. Any finger count other
		    // than two cancels it.
		    if (detectMeasureGestureMode) {
    	        if (touchCount == 2) {
    	            if ((Lepton.getTime() - startTwoFingerTapTime) > MEASURE_TAP_TIMEOUT) {
    	                float move0 = Math.abs(touchx[0]-initx[0]) + Math.abs(touchy[0]-inity[0]);
    	                float move1 = Math.abs(touchx[1]-initx[1]) + Math.abs(touchy[1]-inity[1]);
    	                if ((move0 < MEASURE_TAP_TOLERANCE) && (move1 < MEASURE_TAP_TOLERANCE)) {
    	                    DepthMap.initMeasure(initx[0], inity[0], initx[1], inity[1]);
    	                    TOUCH_MODE = TOUCH_MODE_MEASURE;
    	                }
    	                detectMeasureGestureMode = false;
    	            }
    	        }
    	        else {
    	            detectMeasureGestureMode = false;
    	        }
    	    } else {
    	        // Timing starts only on the transition into two fingers, not while two are held.
    	        if (touchCount == 2 && prevTouchCount < 2) {
    	            startTwoFingerTapTime = Lepton.getTime();
    	            detectMeasureGestureMode = true;
    	        }
    	    }
		}
		
	    // A double tap resets an already zoomed camera, otherwise it asks the renderer to zoom in.
	    if (DOUBLE_TAP) {
	        if (ZOOM_MODE_ENABLED) {
	        	if(LeptonView.CAMERA.isZoomed()) {
	                LeptonView.CAMERA.reset();
	        	} else {
	                LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = true;	                
	        	}
	        }
	        DOUBLE_TAP = false;
        }
		
        // Resetting prev to -1 makes the next drag take a fresh baseline instead of jumping from
        // the old position.
        if (touchCount == 0 || GESTURE_ENDED) {
            prevx[1] = prevx[0] = -1;
            prevy[1] = prevy[0] = -1;
            if (TOUCH_MODE == TOUCH_MODE_ZOOM) {
    			LeptonView.CAMERA.stopSmoothPan();
            }
            else if (TOUCH_MODE == TOUCH_MODE_MEASURE) {
                HIDE_MEASURE_ON_NEXT_TOUCH = true;
           		LeptonView.CAMERA.stopSmoothPan();
            }
        	TOUCH_MODE = TOUCH_MODE_NONE;
        	prevTouchCount = touchCount;
        	GESTURE_ENDED = false;
        	return;
        }
        else if (TOUCH_MODE == TOUCH_MODE_MEASURE) {
            return;
        }
        else if (touchCount > 0 && HIDE_MEASURE_ON_NEXT_TOUCH) {
            UI.fireEvent("hideMeasure");
            HIDE_MEASURE_ON_NEXT_TOUCH = false;
        }
        
        if(touchCount>0) UI.setSceneStable(false);
        
        if (touchCount == 1) {
            GESTURE_ENDED = false;
            // After a pinch, the remaining finger does nothing until all lift, so releasing one
            // finger does not rotate.
            if (TOUCH_MODE == TOUCH_MODE_ZOOM) return;
            
            boolean ARMode = Lepton.ARMode();
            boolean ARCoreMode = Lepton.ARCoreMode();
        	float dx = 0;
            float dy = 0;
            // An unchanged x does nothing; a -1 prev only records the baseline.
            if (touchx[0] == prevx[0]) {
            }
            else if (prevx[0] != -1f) {
            		if (ROTATE_MODE_ENABLED) {
            		    // Smaller fields of view rotate more slowly: fov at half of maxFOV gives
            		    // 0.5^0.25 ≈ 0.84, so about 151 per full-width drag.
            		    float fov_exponent_factor = (float)Math.pow(LeptonView.CAMERA.fov/LeptonView.CAMERA.maxFOV, 0.25);
                		float step_theta = STEP_THETA * fov_exponent_factor;
                		
                    	if(LeptonRenderer.VR_EMULATION_ORI) {
                    		// The drag vector is rotated by PSI_RAD so the rotation follows the
                    		// emulated screen orientation.
                    		double dTheta = -( ( (touchx[0] - prevx[0]) * Math.cos(LeptonVREmulation.PSI_RAD) ) +
                    		( (touchy[0] - prevy[0]) * Math.sin(LeptonVREmulation.PSI_RAD) ) );
                    		LeptonView.CAMERA.addDesiredTheta(step_theta*dTheta);
                    	} else if (!ARMode && !ARCoreMode) {
                		    dx = touchx[0] - prevx[0];
                		    LeptonView.CAMERA.addDesiredTheta(step_theta*dx);
                    	}
            		} else if (PAN_MODE_ENABLED && !LeptonRenderer.VR_EMULATION) { 
                    	if (!ARMode && !ARCoreMode) {
                    		LeptonView.CAMERA.addDesiredCXCY(touchx[0]-prevx[0],0);
                    	}

            		}
            	// The raw delta is kept for the AR forwarding below, whichever branch ran.
            	dx = touchx[0] - prevx[0];
            }
            prevx[0] = touchx[0];      
            
            if (touchy[0] == prevy[0]); 
            else if (prevy[0] != -1f) {
        		if (ROTATE_MODE_ENABLED) {
        		    if(LeptonRenderer.VR_EMULATION_ORI) {
        		        // vertical drag does not rotate under VR orientation emulation
        		    }
        		    else {
            		    float fov_exponent_factor = (float)Math.pow(LeptonView.CAMERA.fov/LeptonView.CAMERA.maxFOV, 0.25);
                		float step_phi = STEP_PHI * fov_exponent_factor;
                        if (!ARMode && !ARCoreMode) {
                            dy = touchy[0] - prevy[0];
                            // Phi changes opposite to the vertical drag.
                            LeptonView.CAMERA.addDesiredPhi(-step_phi * dy);
                        }
        		    }
            	} else if (PAN_MODE_ENABLED && !LeptonRenderer.VR_EMULATION) {
                	if (!ARMode && !ARCoreMode) {
                		// The vertical pan offset is negated in the same way as phi.
                		LeptonView.CAMERA.addDesiredCXCY(0,-(touchy[0]-prevy[0]));
                	}
            	}
        		dy = touchy[0] - prevy[0];
            }
            prevy[0] = touchy[0];			
                                            
            // AR modes receive the raw normalized deltas instead of camera angle changes.
            if(ARMode && (dx!=0 || dy!=0)) {
                Lepton.tango.dXdY(dx, dy);
            }
            if(ARCoreMode && (dx!=0 || dy!=0)) {
            	Lepton.arcore.dXdY(dx, dy);
            }
            
            if (ROTATE_MODE_ENABLED) {
            	TOUCH_MODE = TOUCH_MODE_ROTATE;
            }
        } else if (touchCount == 2) {
            GESTURE_ENDED = false;
            // The first two-finger sample only records positions.
            if (prevx[1] == -1f || prevy[1] == -1f); 
            else {
            		float dist = (float)Math.sqrt((touchx[0]-touchx[1])*(touchx[0]-touchx[1])+
            										         (touchy[0]-touchy[1])*(touchy[0]-touchy[1]));
            		
            		if (ZOOM_MODE_ENABLED) {
                        float dist0 = (float)Math.sqrt((initx[0]-initx[1])*(initx[0]-initx[1])+
                                (inity[0]-inity[1])*(inity[0]-inity[1]));
            		    // Zoom engages only once separation leaves 0.8..1.2 of the start: 0.30
            		    // growing to 0.37 is 1.23, so setDesiredFOV gets 0.37, the current
            		    // distance itself.
            		    if ((dist/dist0)>1.2 || (dist/dist0)<0.8) {
            		        LeptonView.CAMERA.setDesiredFOV(dist);
            		    }
              		}
                	
                	if(!LeptonRenderer.VR_EMULATION) {
                        // The midpoint between the fingers is passed on as the desired centre,
                        // with panning allowed or not.
                        float fingerMiddleX = (touchx[0]+touchx[1])/2;
                        float fingerMiddleY = (touchy[0]+touchy[1])/2;
                        LeptonView.CAMERA.adjustDesiredCXCY(fingerMiddleX, fingerMiddleY, PAN_MODE_ENABLED);
                	}
            }
            prevx[0] = touchx[0]; prevy[0] = touchy[0];
            prevx[1] = touchx[1]; prevy[1] = touchy[1];
            
            if (ZOOM_MODE_ENABLED) {
            	TOUCH_MODE = TOUCH_MODE_ZOOM;
            }
            // Smooth panning starts for the pinch unless that mode is already on; lifting the
            // fingers stops it above.
            if (!LeptonView.SMOOTH_PAN_MODE)
            	LeptonView.CAMERA.startSmoothPan();
        }
        // Recorded so the measure detection can spot a new two-finger start.
        prevTouchCount = touchCount;
	}
	
	/**
	 * Reads args[1..4] as rotate, pan, zoom and measure; any value other than exactly "true"
	 * disables that mode.
	 */
	public static void setModes(String[] args) {
		ROTATE_MODE_ENABLED = args[1].equals("true");
		PAN_MODE_ENABLED = args[2].equals("true");
		ZOOM_MODE_ENABLED = args[3].equals("true");
		MEASURE_MODE_ENABLED = args[4].equals("true");
        Log.d(TAG, "Set touch modes ROTATE_MODE_ENABLED=" + ROTATE_MODE_ENABLED +
                                        " PAN_MODE_ENABLED=" + PAN_MODE_ENABLED +
                                        " ZOOM_MODE_ENABLED=" + ZOOM_MODE_ENABLED +
                                        " MEASURE_MODE_ENABLED=" + MEASURE_MODE_ENABLED);
	}
}
