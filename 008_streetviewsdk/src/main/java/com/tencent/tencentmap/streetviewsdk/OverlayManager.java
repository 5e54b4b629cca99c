/*
 * Holds the overlays drawn on the panorama and routes drawing, touch and tap events to them,
 * skipping any overlay whose type (1, 2 or 3) has its visibility flag cleared. Every access to the
 * list synchronizes on the list itself, so add, clear, draw and dispatch may run on different
 * threads. Drawing goes in insertion order while touch and tap go in reverse, so the overlay added
 * last paints on top and is offered input first.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class OverlayManager {
	
    private ArrayList<Overlay> overlays = new ArrayList<Overlay>();  
    
    /**
     * Public flags read on every draw and dispatch; clearing one hides and disables every overlay
     * of that type without removing it from the list.
     */
    public boolean typeOneVisible = true;
    public boolean typeTwoVisible = true;
    public boolean typeThreeVisible = true;
    
    public final void clearOverlays(){
    	synchronized (overlays) {
			 overlays.clear();
		}
    	
    }

   // 同一类型的Overlay只添加一次
   public final void addOverlay(Overlay overlay){
	   synchronized (overlays) {
		   	boolean hasOverlay = false;
	        for(Overlay lay :overlays){	        	
	            // Duplicates are judged by runtime class name, so a second instance of the same
	            // class is dropped even if it carries different data; clearOverlays must run first
	            // to replace one.
	            if(lay.getClass().getName().equals(overlay.getClass().getName())){
	                hasOverlay = true;
	                break;
	            }
	        }    
	        if(!hasOverlay){
	        	overlays.add(overlay);
	        }
	        
		}
       
    }


  public final void drawOverlays(GL10 gl, RenderParams renderParams) {
	  synchronized (overlays) {
		  for(Overlay overlay :overlays){
			  // The empty branches skip hidden types, so only overlays that pass all three checks
			  // are drawn.
			  if(!typeOneVisible && overlay.overLayType == 1){
				  
			  }else if(!typeTwoVisible && overlay.overLayType == 2){
				  
			  }else if(!typeThreeVisible && overlay.overLayType == 3){
				  
			  }else{
				  overlay.draw(gl, renderParams);
			  }
		  }
		  
		}
		
    }

  public final boolean dispatchTouch(MotionEvent event ){
	  synchronized (overlays) {
		  int count = overlays.size(); 
		  // Walks from the last added overlay back to the first and stops at the first visible one
		  // that consumes the event, returning true; false means none took it.
		  for(int i = count -1 ;i >=0;i--){
			  Overlay overlay = overlays.get(i);
			  boolean ready = true;
			  if(!typeOneVisible && overlay.overLayType == 1){
				  ready = false;
			  }else if(!typeTwoVisible && overlay.overLayType == 2){
				  ready = false;
			  }else if(!typeThreeVisible && overlay.overLayType == 3){
				  ready = false;
			  }
			  if(ready){
				  if(overlay.onTouch(event )){
					  return true;
				  }
			  }
			  
			  
		  }
		  return false;
	}
      
  }
    
  /**
   * Uses the same reverse-order, first-consumer-wins rule as dispatchTouch, applied to a tap at
   * screen coordinates x and y.
   */
  public final boolean dispatchTap(float x , float y){
	  synchronized (overlays) {
		  int count = overlays.size(); 
		  for(int i = count -1 ;i >=0;i--){
			  Overlay overlay = overlays.get(i);
			  boolean ready = true;
			  if(!typeOneVisible && overlay.overLayType == 1){
				  ready = false;
			  }else if(!typeTwoVisible && overlay.overLayType == 2){
				  ready = false;
			  }else if(!typeThreeVisible && overlay.overLayType == 3){
				  ready = false;
			  }
			  if(ready){
				  if(overlay.onTap(x,y)){
					  return true;
				  }
			  }
			  
			  
		  }
		  return false;
		}
      
  }
    
    
  
    
   
}
