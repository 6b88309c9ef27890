/*
 * Base screen that inflates a shared layout holding a WebView and a close button. Subclasses call
 * super.onCreate first and only then wire the button and load mUrl. The window background is
 * painted black, and on API 35 and above the decor view is padded by the system-bar insets. At
 * destroy, background drawables are detached, views are removed and the WebView is destroyed.
 */
package com.zenvetia.manual;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class BaseManualActivity extends Activity{
	
	/**
	 * These fields are null until onCreate has run, so a subclass must use them only after calling
	 * super.onCreate.
	 */
	protected WebView 		mWebView	=	null;
	protected ImageButton 	mCloseBtn	=	null;
	protected String		mUrl		=	null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    { 	     
    	super.onCreate(savedInstanceState);
    	    	
    	// Lets the screen follow the device sensor in any rotation.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
        setContentView(R.layout.help); 
        
        // 將安卓15的背景設為黑色        
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        // From API 35 apps draw edge to edge. The listener pads the decor view by the bar insets
        // so content stays clear of the bars, and returning CONSUMED stops children from applying
        // the same insets a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {            
            getWindow().setNavigationBarColor(Color.BLACK);
            getWindow().setStatusBarColor(Color.BLACK);
                        //將介面顯示向內縮
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), ((v, windowInsets) -> {
				Insets innerPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
                return WindowInsetsCompat.CONSUMED;
			}));
		}
        
		mWebView	=	(WebView)findViewById(R.id.ime_help_view);
		mCloseBtn	=	(ImageButton) findViewById(R.id.help_close_button);		    
    }
    
    @Override
    public void onPause() {    	
        super.onPause();
        mCloseBtn.invalidate();
    }
    
    @Override
     public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Sets the sensor orientation again after each configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
    @Override
    protected void onDestroy()
    {
    	// Runs before super.onDestroy, while the layout is still reachable. Clearing drawable
    	// callbacks and removing views breaks the references from drawables back to this Activity.
    	unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();
                
        // By this point removeAllViews has already taken the WebView out of its parent, so
        // destroy() runs on a detached view.
        if(mWebView	!=	null){
        	mWebView.destroy();
        	mWebView	=	null;
        }
    }
    
    /**
     * Walks the tree depth first. Children are removed only after the loop ends, so getChildCount
     * stays constant while the loop indexes them.
     */
    private void unbindDrawables(View view){
    	if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    	}
    	
    	if (view instanceof ViewGroup) {
    		
	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    	
	        ((ViewGroup) view).removeAllViews();
    	}
    }

}
