/*
 * Privacy-policy screen that adds a page name, chosen by the locale's country, to a base URL and
 * loads it into the inherited WebView; the close button finishes the Activity. CN, TW/HK, Japanese
 * and Korean matches get their own pages, and every other country gets the English page.
 */
package com.zenvetia.manual;

import android.os.Bundle;
import android.view.View;

import com.zenvetia.ppbasicsupport.PPLog;

public class PrivacyPolicyActivity extends BaseManualActivity{
	private static final String TAG = "PrivacyPolicyActivity";
	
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
        
        mUrl		=	"https://ftp.manual-host.example/public/Download/manual/EULA";
        String sCountry =getResources().getConfiguration().locale.getCountry();
        
		// Example: a ja_JP locale gives "JP", which takes the Japanese branch. A locale with only
		// a language gives "", which matches nothing and ends on the English page.
		if(sCountry.compareToIgnoreCase("CN") == 0)
		{
			//Chinese
		    mUrl = mUrl + "/Privacy_CHS.htm";
		}
		else if(sCountry.compareToIgnoreCase("TW") == 0 || sCountry.compareToIgnoreCase("HK") == 0)
		{
			//Chinese
		    mUrl = mUrl + "/Privacy_CHT.htm";
		}
		else if(sCountry.compareToIgnoreCase("JA") == 0 || sCountry.compareToIgnoreCase("JP") == 0 || 
				sCountry.compareToIgnoreCase("JAP") == 0)
		{
			//Japanese
		    mUrl = mUrl + "/Privacy_JP.htm";
		}
		else if(sCountry.compareToIgnoreCase("KO") == 0 || sCountry.compareToIgnoreCase("KR") == 0||
				sCountry.compareToIgnoreCase("KOR") == 0)
		{
			//Korean
		    mUrl = mUrl + "/Privacy_KR.htm";
		}
		else
		{
			//English
		    mUrl = mUrl + "/Privacy_ENG.htm";
		}

        PPLog.debugLog(TAG, "Doc mUrl= " + mUrl);
        mWebView.loadUrl(mUrl);
    }
}
