package com.galmebex.member.snslogin;

import android.support.v4.app.FragmentActivity;

/**
 * Lazily created singleton; the activity passed to the first getInstance call is kept for the life
 * of the process.
 */
public class FBLogin {
	
	private FragmentActivity mActivity = null;
	
	private static FBLogin mFBLogin = null;
	
	private FBLogin(FragmentActivity mActivity){
		this.mActivity = mActivity;
	}
	
	
	/**
	 * Later calls return the existing instance and ignore their argument, so a newer activity is
	 * never stored.
	 */
	public static FBLogin getInstance(FragmentActivity mActivity){
		if(mFBLogin == null){
			mFBLogin = new FBLogin(mActivity);
		}
		
		return mFBLogin;
	}
	
	public void startLogin(FragmentActivity mActivity){
		
	}
	

}
