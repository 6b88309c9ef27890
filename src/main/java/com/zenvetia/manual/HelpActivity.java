/*
 * Help screen that builds the manual URL from the device locale's country and loads it into the
 * inherited WebView; the close button finishes the Activity. CN selects the simplified-Chinese
 * page, and every other country, including TW and HK, gets the traditional page.
 */
package com.zenvetia.manual;

import android.os.Bundle;
import android.view.View;

import com.zenvetia.ppbasicsupport.PPLog;

public class HelpActivity extends BaseManualActivity{
	private static final String TAG = "HelpActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 	     
    	super.onCreate(savedInstanceState);
    	    	
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){    	
            	finish();
            }
        });      
        
        mUrl		=	"https://ftp.manual-host.example/public/Download/manual/freewriter";
        String sCountry =getResources().getConfiguration().locale.getCountry();
        
		// compareToIgnoreCase returning 0 is case-insensitive equality. A locale with no country
		// returns "", which falls through to the final branch.
		if(sCountry.compareToIgnoreCase("CN") == 0)
		{
			//Chinese
		    mUrl = mUrl + "/Handwriting_CHS.htm";
		}
		else if(sCountry.compareToIgnoreCase("TW") == 0 || sCountry.compareToIgnoreCase("HK") == 0)
		{
			//Chinese
		    mUrl = mUrl + "/Handwriting_CHT.htm";
		}
		else
		{
		    mUrl = mUrl + "/Handwriting_CHT.htm";
		}

        PPLog.debugLog(TAG, "Doc mUrl= " + mUrl);
        mWebView.loadUrl(mUrl);
    }
}
