/*
 * Hosts the Cocos2d-x game screen: onCreate sets up crash reporting, runtime permission requests,
 * the screen orientation from config, receivers for the home key, battery and screen state, and a
 * small long-clickable overlay. After that, nearly every lifecycle, key, memory and result
 * callback calls super first and then forwards to the IBase singleton. Permission requests start
 * in onCreate through mPermissionHelper. Its answers come back through onRequestPermissionsResult,
 * which calls the OnPermissionCallback methods below. A decline asks again, and a final decline
 * opens the app settings and finishes. onCreate must run before onActivityResult and the
 * permission callbacks, which use the helpers it creates.
 */
package com.garririx.sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garririx.permission.OnPermissionCallback;
import com.garririx.permission.PermissionHelper;
import com.garririx.sdk.crop.CropImageHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MQActivity extends Cocos2dxActivity implements OnPermissionCallback {

	private ScreenStateMonitor mScreen = null;
	/**
	 * Checked by onKeyDown. While it is positive, a volume-down press less than 2000 ms after it
	 * opens the factory-reset dialog, and it is zeroed so that one window triggers only once.
	 */
	volatile long mBegTime = 0;
	private AlertDialog mPermissionDialog = null;
	private MQReceiver mBatteryReceiver = null;
	PermissionHelper mPermissionHelper = null;
	/**
	 * Built once in onCreate and used again in onPermissionNeedExplanation to work out which of
	 * these permissions are still missing.
	 */
	private ArrayList<String> mRequestPerms = new ArrayList<String>();
	private String[] mNeedPerms;
	public CropImageHelper mCropImage = null;

	/**
	 * Optional permissions; onCreate requests only those the manifest also declares.
	 */
	private final String[] mPermissionExt = { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA,
			Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.SEND_SMS };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("MQLib", "onCreate beg");
		super.onCreate(savedInstanceState);
		// Reads the .mqcfg flags and loads the game's native library before anything native runs.
		MQUtils.getLibFile(this, "");
		// Configures the crash reporter with the package name as channel, the configured Version
		// as app version and the device GUID as device id; the false argument keeps its debug mode
		// off.
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
		strategy.setAppChannel(getPackageName());
		strategy.setAppVersion(MQUtils.getConfig(this, "Version"));
		strategy.setDeviceID(MQUtils.getGuid(this));
		CrashReport.initCrashReport(this, MQUtils.getConfig(this, "BuglyID"), false, strategy);
		CrashReport.setUserId(MQUtils.getGuid(this));
		mPermissionHelper = PermissionHelper.create(this);
		// Runtime permissions exist only for apps targeting API 23 or later, so older targets skip
		// the whole request flow. Storage is always requested, before any optional permission.
		if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
			mRequestPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
				// 只请求清单中声明过的附加权限
				for (String p : mPermissionExt) {
					// Compares each optional permission with every manifest entry and adds it on
					// each match.
					for (String pp : pinfo.requestedPermissions) {
						if (p.equals(pp)) {
							mRequestPerms.add(p);
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			MQUtils.dumpD("Permission: " + mRequestPerms.toArray());
			// Starts the asynchronous request; answers arrive through onRequestPermissionsResult
			// and the callback methods further down.
			mPermissionHelper.withPermissions(mRequestPerms.toArray(new String[mRequestPerms.size()]));
		}

		// The returned log path is not used here.
		MQUtils.getMQLogFile(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// A Screen config value of exactly "L" gives sensor landscape; any other value gives
			// sensor portrait.
			if (MQUtils.getConfig(this, "Screen").equals("L")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		// IBase gets this activity through init before it receives its first lifecycle call.
		IBase.getInstance().init(this);
		IBase.getInstance().onCreate(savedInstanceState);

		// stop service
		stopService(new Intent(this, MQRebootService.class));

		setKeepScreenOn(true);

		// The system sends this broadcast when Home or Recents is pressed. The receiver field is
		// set at construction, so it is non-null here, and onDestroy unregisters it.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		mScreen = new ScreenStateMonitor(this);
		mScreen.setListener(mScreenStateListener);

		mBatteryReceiver = new MQReceiver();
		// Battery-changed is a sticky broadcast, so the receiver gets the current battery state as
		// soon as it is registered.
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		MQUtils.hideSystemUI(this);

		mCropImage = new CropImageHelper(this);

		// Adds a near-invisible view of seven spaces in 10sp green text to the top-left of the GL
		// view; its only function is the long-click handler.
		TextView text = new TextView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		text.setTextSize(10);
		text.setText("       ");
		text.setTextColor(Color.rgb(0x00, 0xFF, 0x00));
		text.setLongClickable(true);
		text.setOnLongClickListener(new TitleLongClickListener(this));
		addContentView(text, params);

		if (MQHelper.DEBUG) {
			MQUtils.showToast(this, "你已启用【调试信息】，会影响游戏性能，请关闭!");
		}

		Log.d("MQLib", "onCreate end");
	}

	/**
	 * Shared by onStart and onResume, so a cold start runs it twice. Hiding the system UI is
	 * posted 1000 ms later rather than done now.
	 */
	private void resume() {
		MQHelper.sendMessageDelayed(MQHelper.MSG_HIDESYSTEMUI, null, 1000);
		Cocos2dxHelper.onResume();
		getGLSurfaceView().onResume();
	}

	final void pause() {
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if(keycode==KeyEvent.KEYCODE_VOLUME_DOWN||keycode==KeyEvent.KEYCODE_VOLUME_UP||keycode==KeyEvent.KEYCODE_VOLUME_MUTE)
			MQHelper.sendMessageDelayed(MQHelper.MSG_HIDESYSTEMUI, null, 1000);
		// Example: mBegTime = 10000 and volume-down at 11500 gives 1500 < 2000, so the dialog
		// opens and mBegTime becomes 0; a press at 12500 would not open it. The key is always
		// passed on to super.
		if(keycode==KeyEvent.KEYCODE_VOLUME_DOWN&&mBegTime>0&&System.currentTimeMillis()-mBegTime<2*1000){
			mBegTime = 0;
			MQUtils.showFactoryResetDialog(this,"");
		}
		return super.onKeyDown(keycode, event);
	}

	@Override
	protected void onStart() {
		MQUtils.dumpD("onStart...");
		super.onStart();
		resume();
		IBase.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		MQUtils.dumpD("onResume...");
		super.onResume();
		resume();
		IBase.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		MQUtils.dumpD("onPause...");
		super.onPause();
		IBase.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		MQUtils.dumpD("onStop...");
		super.onStop();
		// pause() has an empty body, so onStop only forwards to IBase.
		pause();
		IBase.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		MQUtils.dumpD("onDestroy...");
		super.onDestroy();
		// Undoes the registrations made in onCreate. mScreen has no null check, so onCreate must
		// have completed.
		if (mBatteryReceiver != null) {
			unregisterReceiver(mBatteryReceiver);
		}
		if (mHomeKeyEventReceiver != null) {
			unregisterReceiver(mHomeKeyEventReceiver);
		}
		mScreen.unregister();
		IBase.getInstance().onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MQUtils.dumpD("onNewIntent...");
		super.onNewIntent(intent);
		IBase.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		MQUtils.dumpD("onRestart...");
		super.onRestart();
		IBase.getInstance().onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		IBase.getInstance().onBackPressed();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Every trim level gets the same handling as onLowMemory.
		IBase.getInstance().getMQUtils().lowMemory();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		IBase.getInstance().getMQUtils().lowMemory();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IBase.getInstance().onAttachedToWindow();
	}

	@Override
	public void finish() {
		super.finish();
		IBase.getInstance().finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MQUtils.dumpD("onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// When focus returns, the system bars are hidden again after 1000 ms and the native
			// side is told the game is in the foreground.
			MQHelper.sendMessageDelayed(MQHelper.MSG_HIDESYSTEMUI, null, 1000);
			MQHelper.JniForeground();
		}
		IBase.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MQUtils.dumpD("onActivityResult...");
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the permission helper, then the crop helper, then IBase; each one
		// decides from requestCode whether the result is its own.
		mPermissionHelper.handleOverlayResult(requestCode);
		mCropImage.handleActivityResult(requestCode,resultCode,data);
		IBase.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MQUtils.dumpD("onConfigurationChanged...");
		super.onConfigurationChanged(newConfig);
		IBase.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		MQUtils.dumpD("onRestoreInstanceState...");
		super.onRestoreInstanceState(savedInstanceState);
		IBase.getInstance().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MQUtils.dumpD("onSaveInstanceState...");
		super.onSaveInstanceState(outState);
		IBase.getInstance().onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MQUtils.dumpD("onRequestPermissionsResult...");
		// The helper turns the raw result into calls to the OnPermissionCallback methods below.
		mPermissionHelper.handleRequestResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPermissionGranted(String[] permissionName) {
		MQUtils.dumpD("onPermissionGranted: " + permissionName);
	}

	@Override
	public void onPermissionDeclined(String[] permissionName) {
		MQUtils.dumpD("onPermissionDeclined: " + permissionName);
		// A declined permission is requested again at once, so the prompt repeats until it is
		// granted or finally declined.
		mPermissionHelper.withPermissions(permissionName);
	}

	@Override
	public void onPermissionPreGranted(String permissionsName) {
		MQUtils.dumpD("onPermissionPreGranted: " + permissionsName);
	}

	@Override
	public void onPermissionNeedExplanation(String permissionName) {
		MQUtils.dumpD("onPermissionNeedExplanation: " + permissionName);
		mNeedPerms = PermissionHelper.getMissingPermissions(this, mRequestPerms.toArray(new String[mRequestPerms.size()]));
		StringBuilder sb = new StringBuilder(mNeedPerms.length);
		if (mNeedPerms.length > 0) {
			for (String p : mNeedPerms) {
				sb.append(p);
				sb.append("\n");
			}
		}
		// Asks again for the one permission that needs an explanation.
		mPermissionHelper.requestPermission(permissionName);
	}

	@Override
	public void onPermissionReallyDeclined(String permissionName) {
		MQUtils.dumpD("onPermissionReallyDeclined: " + permissionName);
		// A final decline opens the app's settings page, shows the PermLang config text as a toast
		// and closes the game.
		mPermissionHelper.openAppSettings();
		MQUtils.showToast(this, MQUtils.getConfig(this, "PermLang"));
		finish();
	}

	@Override
	public void onNoPermissionNeeded() {
		MQUtils.dumpD("onNoPermissionNeeded");
	}

	/**
	 * Both listeners are built at construction, before onCreate registers them.
	 */
	private ScreenStateMonitor.ScreenListener mScreenStateListener = new PauseOnScreenOff(this);

	private BroadcastReceiver mHomeKeyEventReceiver = new HomeKeyEventReceiver(this);

	/**
	 * Reuses a single dialog whose title is set only once; each call replaces the positive button
	 * and the message. For example, permsName "CAMERA" gives the message "请求权限(CAMERA)".
	 */
	public AlertDialog getAlertDialog(String[] permissions, String permsName) {
		if (mPermissionDialog == null) {
			mPermissionDialog = new AlertDialog.Builder(this).setTitle("权限不足").create();
		}
		mPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new PermissionDialogListener(this, permissions));
		mPermissionDialog.setMessage("请求权限(" + permsName + ")");
		return mPermissionDialog;
	}

}
