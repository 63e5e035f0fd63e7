/*
 * A GridView that hands only press and release touches to the standard handling, so taps still
 * reach it while drags are ignored.
 */
package com.bribetor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class NoScrollGridView extends GridView
{
  public NoScrollGridView(Context context)
  {
	    super(context);
  }

  public NoScrollGridView(Context context, AttributeSet attrs)
  {
	    super(context, attrs);
  }
  
  
	@Override
	public boolean onTouchEvent(MotionEvent ev){
	    switch(ev.getAction()){  
	    case MotionEvent.ACTION_DOWN:  
	         return   super.onTouchEvent(ev); 
	    case MotionEvent.ACTION_UP:     
		             return   super.onTouchEvent(ev); 
	       }  
	        // Moves and all other actions are reported unhandled, so no scrolling starts.
	        return   false; 
	}   
}
