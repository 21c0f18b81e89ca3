/*
 * Releases references held by a view tree so it can be collected once a screen is torn down. Both
 * public entry points resolve a root view, clear it, then walk ViewGroups depth-first, clearing
 * each child before its own children and removing all children from each group last. For each
 * view, listeners, the touch delegate, drawable callbacks, image drawable, background, animation,
 * content description and tag are cleared, and WebViews are destroyed. Most steps swallow their
 * own exceptions, so one failing setter does not stop the rest.
 */
package com.simple.apps.photo.night.vision.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class ViewUnbindHelper {

    /** 
     * Unbind the view references in specified ViewGroup	
     *  example:
     *  @Override
        public void onDestroyView() {
        super.onDestroyView();
        ViewUnbindHelper.unbindReferences(rootView.layout);
    }

	 */
    public static void unbindReferences(View v)
    {	try{
    		// A null root is ignored, and any exception escaping the walk is swallowed, leaving
    		// the remaining views as they were.
    		if(v != null)
    		{
    			unbindViewReferences(v);
    			if(v instanceof ViewGroup)
    				unbindViewGroupReferences((ViewGroup)v);
    		}
    	}catch(Exception e){}
    }
    
    /**
     * Unbind the view references in a activity with specified view id
     * @param activity
     * @param viewId
     */
    public static void unbindReferences(Activity activity, int viewId)
    {	try{
    		// If the id is not in the activity's layout the result is null and nothing happens.
    		View v = activity.findViewById(viewId);
    		if(v != null)
    		{
    			unbindViewReferences(v);
    			if(v instanceof ViewGroup)
    				unbindViewGroupReferences((ViewGroup)v);
    		}
    	}catch(Exception e){}
    }
    
    private static void unbindViewGroupReferences(ViewGroup container)
    {	
    	// The count is read once; children are removed only after the loop, so the indices stay
    	// valid throughout.
    	int nrOfChildren = container.getChildCount();
    	for(int i=0; i < nrOfChildren; i++)
    	{
    		View v = container.getChildAt(i);
    		unbindViewReferences(v);
    		if(v instanceof ViewGroup)
    			unbindViewGroupReferences((ViewGroup)v);
    	}
    	try{
    		// Removal comes after the children are processed so that the walk reaches every child.
    		container.removeAllViews();
    	}
    	catch(Exception mayHappen) {}

    }
    
    private static void unbindViewReferences(View v)
    {
    	// set all listeners to null
    	try{
    		v.setOnClickListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setOnCreateContextMenuListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setOnFocusChangeListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setOnKeyListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setOnLongClickListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setOnClickListener(null);
    		}catch(Exception mayHappen){}
    	try{
    		v.setTouchDelegate(null);
    		}catch(Exception mayHappen){}
    	
    	// set background callback to null
    	Drawable d = v.getBackground();
    	// Clearing the callback stops the background drawable from referring back to the view.
    	if(d != null)
    		try {
    			d.setCallback(null);
    		}catch (Exception mayHappen) {}
    	// destroy image view specific items
    	if (v instanceof ImageView)
    	{
    		ImageView iv = (ImageView)v;
    		d = iv.getDrawable();
    		// Unlike the listener steps, these image calls are not in their own try, so an
    		// exception here ends the walk at the public method's catch.
    		if(d != null)
    			d.setCallback(null);
    		iv.setImageDrawable(null);
    	}
    	// destroy web view specific items
		else if (v instanceof WebView)
		{
			WebView wv = (WebView)v;
			wv.destroyDrawingCache();
			// After destroy the WebView cannot be used again, so this helper suits only views that
			// are being discarded.
			wv.destroy();
		}
		try {
			// Passing null removes the background drawable, so the view no longer refers to it.
			v.setBackgroundDrawable(null);
		}catch (Exception ok) {}
		try {
			v.setAnimation(null);
		}catch (Exception ok) {}
		try {
			v.setContentDescription(null);
		}catch (Exception ok) {}
		try {
			v.setTag(null);
		}catch (Exception ok) {}
    }
}
