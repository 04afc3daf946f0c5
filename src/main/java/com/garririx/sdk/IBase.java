/*
 * Base class of the platform hooks, with do-nothing defaults, and a lazily created singleton.
 * getInstance loads the Entity subclass by name and falls back to a plain IBase when that class is
 * absent, so the hooks stay callable without a platform binding. init has to be called with the
 * activity before the shared MQUtils and MQHelper, or MQLogout, are used.
 */
package com.garririx.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class IBase {
	private static IBase mBase = null;
    public MQActivity mActivity = null;
	public MQUtils mUtils = null;
	private MQHelper mHelper = null;

	public static IBase getInstance() {
		if (mBase == null) {
			try {
				// If the class exists but cannot be instantiated, the error is only printed, mBase
				// stays null, null is returned, and the next call tries again.
				Class<?> clz = Class.forName("com.garririx.sdk.Entity");
				try {
					mBase = (IBase) clz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				mBase = new IBase();
			}
	    }
	    return mBase;
	}

	public void init(MQActivity activity) {
		// Replaces the activity and builds fresh MQUtils and MQHelper objects each time it is
		// called.
		mActivity = activity;
		mUtils = new MQUtils();
		mHelper = new MQHelper();
	}
	
	public MQUtils getMQUtils() {
		return mUtils;
	}
	
	public MQHelper getMQHelper() {
		return mHelper;
	}

	public MQHandler getMQHandler() {
		return mHelper.getMQHandler();
	}

	public MQActivity getMQActivity() {
		return mActivity;
	}

	public void MQEnter(String userId) {
		
	}

	public void MQLogin() {
		
	}
	
	/**
	 * Logout completes at once by reporting logoutEnd; mUtils is null until init has run.
	 */
	public void MQLogout() {
		mUtils.logoutEnd();
	}
	
	public void MQInvoke(String method, String json) {
		
	}
	
	public void MQRechargeBegin() {
		
	}
	
	public void MQRechargeEnd() {
		
	}
	
	public void MQRecharge(MQRecharge param) {
		
	}
	
	public void MQExit() {
		
	}
	
	/**
	 * Returns false; Entity returns true after requesting the SDK exit.
	 */
	public boolean MQDestroy() {
		return false;
	}
	
	public boolean MQShare(String tag) {
        return false;
	}
	
	public void MQForeground() {
		
	}

	public void MQBackground() {
		
	}
    
	public void onCreate(Bundle savedInstanceState) {
		
	}
	
	public void onStart() {
		
	}
	
	public void onStop() {
		
	}

	public void onPause() {
		
	}

	public void onResume() {
		
	}
	
	public void onNewIntent(Intent intent) {
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}

	public void onDestroy() {
		
	}
	
	public void onRestart() {
		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public void onBackPressed() {
		
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		
	}
	
	public void onAttachedToWindow() {
		
	}
	
	public void finish() {
		
	}
}
