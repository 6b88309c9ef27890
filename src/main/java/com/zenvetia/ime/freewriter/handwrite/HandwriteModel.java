/*
 * Wraps a native handwriting recognizer as a lazily created singleton. The setters pass box, type
 * and resolution straight to the native library. The three recognition methods turn stroke arrays
 * into candidates. singleRecognize and multiRecognize unpack the native flat char buffers into
 * RecogResult objects, pairing each candidate char with an AI index. repeatInkRecognize trims the
 * ink at its end marker and pads it before overlap processing. updateAI adjusts learned records on
 * a background AsyncTask, guarded by a flag that the task sets and clears.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.os.AsyncTask;

import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.PPLog;

public class HandwriteModel {
    private static final String TAG = "HandwritingModel";

    private boolean mIsUpdatingAi = false;
    private static HandwriteModel mInstance = null;
    private HandwriteModel(){ 
    }   
    
    /**
     * The native candidate count of 15 is set only when the instance is first created; later calls
     * return the same object.
     */
    public static HandwriteModel getInstance(){
	
    	if(mInstance == null){
    		mInstance = new HandwriteModel();
    		JNISDK_HWR.HWRSetCandidateNum((short)15);
    	}
    	return mInstance;
    }
    
    public void setBox(int left,int top,int right,int bottom){  
    	PPLog.debugLog(TAG,"HandwriteModel, setBox, left = "+left+" top = "+top+" right = "+right+" bottom = "+bottom);
    	JNISDK_HWR.HWRSetBox(left,top,right,bottom);
    }
    
    public void setType(int value){    	
    	PPLog.debugLog("Dana20260105", "setType value = 0x" + Integer.toHexString(value));
    	JNISDK_HWR.HWRSetType(value);
    }
    
    public void setResolution(int width,int height){    	
    	PPLog.debugLog(TAG,"setResolution, width = "+width+" height = "+height);
    	JNISDK_HWR.HWRSetResolution(width,height);
    }
       
    /**
     * Fills the caller's candidates array through the native call and returns it, or null on
     * status -30; an exception is logged and the array is returned as it stands.
     */
    public char[] repeatInkRecognize(String inputCountry, short[] mUseStroke , short mNewAddStroke , char[] candidates){    	    
    	
		PPLog.releaseLog(TAG, "repeatInkRecognize 2");
    	int result = 0;    	
    	
    	try{        	    
    		int length=0;
    		// Fallback when no end marker is found: the last index of the array.
    		length = mUseStroke.length-1;
    		int i=0;

    		// find the end-of-ink marker (-1, 0)
    		for(i=0; i<mUseStroke.length; i=i+2){
    			if(mUseStroke[i]==-1 && mUseStroke[i+1]==0){
    				length = i+1;
    				break;
    			}
    		}
    		PPLog.debugLog(TAG,"length = "+mUseStroke.length+" index = "+length);    		
    		
    		// Walks back to a 0 preceded by -1, or to a -1; in the example index 41 holds 0 after
    		// -1, so length stays 41 and the copy takes indices 0 to 40.
    		for(i=length; i>=1; i--){
    			if((mUseStroke[i]==0 && mUseStroke[i-1]==-1) || mUseStroke[i]==-1){
    				length = i;
    				break;
    			}
    		}    		
    		PPLog.debugLog(TAG," rechecked index = "+length);
    		   			
			PPLog.debugLog(TAG,"lastStroke = "+mNewAddStroke);

			// The new array starts zeroed, so the 10 shorts after the copied ink are all 0.
			int c_length = length + 10;
			short[] t_buffer = new short[c_length];
			System.arraycopy(mUseStroke, 0, t_buffer, 0, length);
			

			// Checks that the 8 shorts after the ink are zero; the result is only logged and never
			// changes the flow.
			for(i=length; i<length+8; i++){
				if(t_buffer[i]!=0){
					PPLog.debugLog(TAG,"format error! last 8 word is not 0! i = "+i+" value = "+t_buffer[i]);
					break;
				}
			}
			if(i>=length+8){
				PPLog.debugLog(TAG,"format check ok");
			}							
			
			PPLog.debugLog(TAG,"ink saved, index = "+length+" last Stroke = "+mNewAddStroke);
			
			
			// The country string is converted with the platform default charset.
			result = JNISDK_HWR.PPHWRProcessOverlap(t_buffer, mNewAddStroke , candidates, (short)1, inputCountry.getBytes());
			          			          
			PPLog.debugLog(TAG,"Process Overlap returned. status = "+result);            			
			
        }
        catch(Exception e){
            PPLog.releaseLog(TAG, e.getMessage(), e);       
        }
    	PPLog.debugLog(TAG, "Recog Num "+ result);
    	if(result==-30)
    		candidates = null;
    	
    	return candidates;
    	
    }
    
    public RecogResult[] singleRecognize(String inputCountry, short[] mUseStroke){
    	PPLog.releaseLog(TAG, "singleRecognize");

		int result = 0;
    	char[] candidates = new char[31];
        
		try{
			result = JNISDK_HWR.HWRRecognize(mUseStroke, candidates, inputCountry.getBytes());
		    PPLog.debugLog(TAG,"HWRRecognize Num "+ result);
			
		    if( result > 0){
				RecogResult[] recogResult = new RecogResult[1];
				recogResult[0] = new RecogResult(result);
				

				// candidates are stored as (char, AI index) pairs
				for(int i=0,j=0; i<result*2; i=i+2,j++){

	    			recogResult[0].mCandidate[j] = candidates[i];
	    			recogResult[0].mAI[j] = candidates[i+1];
	    		}
	    		
							    		
				return recogResult;
		    }
		    else{
		    	// A count of zero or less returns null, as does an exception.
		    	return null; 
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
    	return null;    	  
    }    
    
    public RecogResult[] multiRecognize(String inputCountry,short[] mUseStroke){
    	int i;
    	
    	char[] candidate = new char[331];
    	// Six shorts are reserved per group for up to 30 groups, and only the first two of each
    	// are read.
    	short[] strokeinfo = new short[30*6];
    	Utility.saveInkdata(mUseStroke);
    	JNISDK_HWR.HWRProcessStrokes(mUseStroke);
        int result = JNISDK_HWR.HWRFinalProcess(candidate, strokeinfo, inputCountry.getBytes());
        PPLog.debugLog(TAG, "HWRFinalProcess done, candidateGroupNum = "+ result);
        	    
	    
	    // candidate[0] holds the group count; the groups follow from index 1.
	    int num = candidate[0];
	    PPLog.debugLog(TAG, "Recog Num "+ num);

	    if(num>0){
			RecogResult[] recogResult = new RecogResult[num];
			int next_idx=1;


			// each group: count, then (char, AI index) pairs
			for(i=0; i<num; i++){
				recogResult[i] = new RecogResult(candidate[next_idx]);				
				next_idx++;				

				for(int j=0; j<recogResult[i].num; j++){
					recogResult[i].mCandidate[j] = candidate[next_idx++];
					recogResult[i].mAI[j] = candidate[next_idx++];
				}
				
				recogResult[i].first_stroke = strokeinfo[i*6];
				recogResult[i].last_stroke = strokeinfo[i*6+1];
			}
			
			PPLog.debugLog(TAG, "parseIndex="+next_idx);
						
		    return recogResult;
	    }
	    else{
	    	return null;	    	
	    }				
    }
        
    /**
	 * Updates the AI records in the background, unless an update is already running.
	 */
	public void updateAI(char oldChar, short oldAIIndex, char newChar, short newAIIndex, short[] strokes)
	{
		// A request made while an update is running is dropped, not queued.
		if (!mIsUpdatingAi) {
			new AiUpdateTask(oldChar, oldAIIndex, newChar, newAIIndex, strokes).execute();
		}
	}
	
	private class AiUpdateTask extends AsyncTask<Void , Void, Void> {
		private final char oldChar;
		private final short oldAIIndex;
		private final char newChar;
		private final short newAIIndex;
		private final short[] inputStrokes;
		
		public AiUpdateTask(char oldChar, short oldAIIndex, char newChar, short newAIIndex, short[] inputStrokes) {
			this.oldChar = oldChar;
			this.oldAIIndex = oldAIIndex;
			this.newChar = newChar;
			this.newAIIndex = newAIIndex;
			this.inputStrokes = inputStrokes;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An index of -1 marks that there is no existing record: the old-record reduction is
			// skipped.
			if (oldAIIndex != -1) {
				JNISDK_HWR.HWRReduceRecordEx(oldChar, oldAIIndex, inputStrokes);
			}
			if (newAIIndex == -1) {
				// A new record is built with index 0; if the build returns nonzero and the regress
				// call returns a positive value, the build is tried once more.
				if (JNISDK_HWR.HWRBuildAIRecord(newChar, (short) 0, inputStrokes) != 0) {
					if (JNISDK_HWR.HWRDo_AI_Regress() > 0) {						
						JNISDK_HWR.HWRBuildAIRecord(newChar, (short) 0, inputStrokes);
					}
				}			
	
			} else {			
				JNISDK_HWR.HWREnhanceRecordEx(newChar, newAIIndex, inputStrokes);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is set before doInBackground starts and cleared in onPostExecute.
			mIsUpdatingAi = true;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mIsUpdatingAi = false;
		}
	}	
}
