/*
 * A template for a channel. login, logout, pay, exit and event each pass their arguments unchanged
 * to an abstract do* method that a subclass supplies; doGetPlatformId has no public caller here.
 * The two nested classes are plain mutable holders that the caller fills before pay or event.
 * Every lifecycle and window hook does nothing by default, so a channel overrides only those it
 * needs.
 */
package com.hy.mid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The channel middleware's surface. Each SDK call hands on to the channel's do* method; the lifecycle
 * methods are hooks the channel may override.
 */
public abstract class IMidSdk {

	/**
	 * Holds the role and server details handed to doEvent, with both times kept as strings.
	 */
	public static class EventParams {
		public String userId;
		public String roleId;
		public String roleName;
		public int roleLevel;
		public int roleVipLevel;
		public int serverId;
		public String serverName;
		public String roleCreateTime;
		public String currentTime;
	}

	/**
	 * Holds the order and role details handed to doPay as they are, with the price as a float.
	 */
	public static class PayParams {
		public String userId;
		public String orderId;
		public float price;
		public String roleId;
		public String roleName;
		public int roleLevel;
		public int roleVipLevel;
		public int serverId;
		public String serverName;
		public String productId;
		public String productName;
		public int buyCount;
	}

	/**
	 * The context is not stored, so a subclass must keep whatever it needs itself.
	 */
	public IMidSdk(Context c) {
	}

	public void login() {
		doLogin();
	}

	public void logout() {
		doLogout();
	}

	public void pay(PayParams params) {
		doPay(params);
	}

	public void exit() {
		doExit();
	}

	public void event(int status, EventParams params) {
		doEvent(status, params);
	}

	protected abstract void doLogin();

	protected abstract void doLogout();

	protected abstract void doPay(PayParams params);

	protected abstract void doExit();

	protected abstract void doEvent(int status, EventParams params);

	protected abstract String doGetPlatformId();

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

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onAttachedToWindow() {
	}

	/**
	 * A hook only: the activity finishes itself, and its finish is what calls this.
	 */
	public void finish() {
	}
}
