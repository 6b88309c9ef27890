/*
 * Holds one recognition group: num candidates paired by index with AI values, plus the group's
 * first and last stroke; resetData zeroes at most 15 entries.
 */
package com.zenvetia.ime.freewriter.handwrite;

public class RecogResult{
	
	public char[] mCandidate;
	public char[] mAI;
	public int num;    
	public short first_stroke;
	public short last_stroke;
	public RecogResult(int num){
		this.num = num;    		
		mCandidate = new char[num];
		mAI = new char[num];
	}
	
	public void resetData(){
		for(int i=0; i<15 && i<mCandidate.length; i++){    			
    		mCandidate[i] = 0;   
    		mAI[i] = 0;	    		
    	}
	}
}
