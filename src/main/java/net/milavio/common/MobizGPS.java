/*
 * Stores the given Context in a package-visible field; nothing else.
 */
package net.milavio.common;

import android.content.Context;

public class MobizGPS {
	//	Env Values
	Context mActivity = null;
	
	
	public MobizGPS(Context activity){
		
		mActivity = activity;
		
	}	
	
	
	
	
}
