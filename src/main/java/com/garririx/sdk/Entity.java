/*
 * Connects the IBase hooks to an external SDK reached through IMidSdk. Login, logout, event
 * reporting, payment and exit are forwarded to it, and the Android lifecycle calls are passed
 * through unchanged. The SDK object is created in onCreate together with mListener, so the
 * forwarding methods depend on onCreate having run first. Results come back through mListener,
 * whose opt code picks the MQUtils completion to report. Event data arrives as a JSON string that
 * Gson maps onto Event before it is copied into SDK event parameters.
 */
package com.garririx.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.hy.mid.IMidSdk;
import com.hy.mid.MidListener;
import com.hy.mid.MidLog;
import com.hy.mid.MidResult;
import com.hy.mid.MidSdk;
import com.google.gson.Gson;

public class Entity extends IBase
{   
	/**
	 * Null until onCreate; every forwarding method below dereferences it.
	 */
	private IMidSdk mMidSdk = null;
	
	private MidListener mListener = new MidListener() {
    	@Override
    	public void onCallback(MidResult res) {
    		MQUtils.dumpD("listener: " + res.toString());
    		// Each listed opt value leads to exactly one MQUtils completion; any other value is
    		// only logged.
    		if(res.opt == 6)
    		{
    			mUtils.logoutEnd();
    		}
    		else if(res.opt == 1)
    		{
    			mUtils.setSdkInited(true);
    		}
    		else if(res.opt == 9)
    		{
    			mUtils.rechargeEnd(true);
    		}
    		else if(res.opt == 12)
    		{
    			mUtils.destroy(true);
    		}
    		else if(res.opt == 3)
    		{
    			// Local class whose public fields carry the login result: platformId is read from
    			// the PartnerID config entry whenever an instance is built, and token is the SDK's
    			// result data.
    			class LoginInfo {
    				public String platformId = MQUtils.getConfig(mActivity, "PartnerID");
					public String token;
				}
				LoginInfo info = new LoginInfo();
				info.token = res.data;
    			mUtils.loginEnd(info);
    		}
    	}
	};
	
	protected Entity() {	
	}

	@Override
	public void MQLogin() {
		mMidSdk.login();
	}
	
	@Override
	public void MQLogout() {
		mMidSdk.logout();
	}
	
	@Override
	public void MQInvoke(String method, String value) {
		MidLog.dumpD("invoke:method=" + method + ",value=" + value);
		IMidSdk.EventParams p = new IMidSdk.EventParams();
		// value must be JSON for Event; PlayerLevel, PlayerVipLevel and ServerID go through
		// Integer.valueOf, so a missing or non-numeric one throws before any event is sent.
		Event e = new Gson().fromJson(value, Event.class);
		p.userId = e.UserID;
		p.roleId = e.RoleID;
		p.roleName = e.PlayerName;
		p.roleLevel = Integer.valueOf(e.PlayerLevel);
		p.roleVipLevel = Integer.valueOf(e.PlayerVipLevel);
		p.serverId = Integer.valueOf(e.ServerID);
		p.serverName = e.ServerName;
		p.roleCreateTime = e.RoleTime;
		p.currentTime = e.ServerTime;
		// Names match ignoring case; any other method name still parses the JSON but sends no
		// event.
		if (method.equalsIgnoreCase("EnterGame")) {
			mMidSdk.event(1, p);
		} else if (method.equalsIgnoreCase("CreateRole")) {
			mMidSdk.event(0, p);
		} else if (method.equalsIgnoreCase("LevelChanged")) {
			mMidSdk.event(2, p);
		}
	}
	
	class Event {
		public String Union;
		public String UserID;
		public String RoleID;
		public String PlayerName;
		public String PlayerLevel;
		public String PlayerVipLevel;
		public String ServerID;
		public String ServerName;
		public String GoldNum;
		public String RoleTime;
		public String ServerTime;
	}

	@Override
	public void MQRechargeBegin() {
		
	}
	
	@Override
	public void MQRechargeEnd() {
		
	}
	
	@Override
	public void MQRecharge(MQRecharge param) {
		IMidSdk.PayParams p = new IMidSdk.PayParams();
		
		p.userId = param.userId;
		p.orderId = param.orderId;
		// The price is narrowed to float for the SDK's pay parameters.
		p.price = (float)param.price;
		
		p.roleId = param.roleId;
		p.roleName = param.playerName;
		p.roleLevel = param.playerLevel;
		p.roleVipLevel = param.vipLevel;
		p.serverId = param.serverId;
		p.serverName = param.serverName;
		
		p.productId = param.productId;
		p.productName = param.productName;
		// Each order is sent as a single item, whatever the product.
		p.buyCount = 1;
		
		mMidSdk.pay(p);
	}
	
	@Override
	public boolean MQDestroy() {
		// Returns true once the SDK exit is requested, unlike the IBase default; the listener's
		// opt 12 branch is what calls mUtils.destroy.
		mMidSdk.exit();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Marks the SDK as initialised before the SDK object exists; the listener's opt 1 branch
		// sets the same flag again.
		mUtils.setSdkInited(true);
		mMidSdk = MidSdk.init(mActivity, mListener);
	}
	
	@Override
	public void onStart() {
		mMidSdk.onStart();
	}
	
	@Override
	public void onStop() {
		mMidSdk.onStop();
	}

	@Override
	public void onPause() {
		mMidSdk.onPause();
	}

	@Override
	public void onResume() {
		mMidSdk.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		mMidSdk.onNewIntent(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mMidSdk.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mMidSdk.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mMidSdk.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		mMidSdk.onDestroy();
	}
	
	@Override
	public void onRestart() {
		mMidSdk.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mMidSdk.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		mMidSdk.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		mMidSdk.onWindowFocusChanged(hasFocus);
	}	
	
	@Override
	public void onAttachedToWindow() {
		mMidSdk.onAttachedToWindow();
	}
	
	@Override
	public void finish() {		
		mMidSdk.finish();
	}
}
