/*
 * Links native game code to the Android layer. The constructor creates the single static
 * MQHandler, collects device and config values into one "key=value|" string, passes it to native
 * through NativeSetConfigItems, and fills in Channel if native has none. The static Jni methods,
 * called from native code, mostly turn each call into a handler message so the work runs on the
 * handler's thread; the Native declarations carry results the other way. The constructor must run
 * before any Jni method, because handler is assigned only there.
 */
package com.garririx.sdk;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garririx.sdk.crop.CropResultListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MQHelper {
    /**
     * Shared by every static method; each new MQHelper replaces it with a new MQHandler.
     */
    static MQHandler handler;
    /**
     * Time of the last JniRecharge call, used only by measureInterval.
     */
    private static volatile long lastCallTime;
    private MQActivity activity = null;
    private MQUtils utils = null;

    /**
     * Mutable switches: STATUSINFO is read when MQHandler is constructed, so it must be set before
     * this class is built, and SHOWERROR gates JniSendError.
     */
    public static boolean DEBUG = false;
    public static boolean SHOWERROR = false;
    public static boolean TESTSERVER = false;
    public static boolean STATUSINFO = false;

    public static final String SUCCESS ="success";
    public static final String RESULT = "result";
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";

    /**
     * C与Java通信消息（MQSDK内部）
     */
    public static final int MSG_ONENTER = 1;
    public static final int MSG_ONEXIT = 2;
    /**
     * The callback codes 100 to 105 are sent inside the SDK and handled by GL-thread runnables.
     * Every code here is a switch label in MQHandler, so the values must stay distinct.
     */
    public static final int MSG_CALLBACK_LOGIN = 100;
    public static final int MSG_CALLBACK_LOGOUT = 101;
    public static final int MSG_CALLBACK_SHARE = 102;
    public static final int MSG_CALLBACK_RECHARGE = 103;
    public static final int MSG_CALLBACK_DESTROY = 104;
    public static final int MSG_CALLBACK_INVOKE = 105;
    public static final int MSG_LOGIN = 8;
    public static final int MSG_LOGOUT = 9;
    public static final int MSG_DESTROY = 10;
    public static final int MSG_RECHARGEBEGIN = 11;
    public static final int MSG_RECHARGE = 12;
    public static final int MSG_RECHARGEEND = 13;
    public static final int MSG_REBOOT = 21;
    public static final int MSG_FOREGROUND = 18;
    public static final int MSG_BACKGROUND = 17;
    public static final int MSG_CPINFO = 3; //渠道初始化数据
    public static final int MSG_SDKMODULEOPT = 7; //渠道模块设置
    public static final int MSG_CHECKUPDATE = 6; //渠道检车更新
    public static final int MSG_HIDESYSTEMUI = 25; //全屏处理
    public static final int MSG_STEPINFO = 26; //进度信息发送
    public static final int MSG_SCALING = 20; //缩放参数
    public static final int MSG_BATTERYCHANGED = 200; //电量变化
    public static final int MSG_MEMORYINFO = 201; //内存信息
    public static final int MSG_MEMORYCHECK = 24; //内存检测定时器信息
    public static final int MSG_SENDERROR = 23; //发送错误信息
    public static final int MSG_OPENWEBVIEW = 16; //WebView
    public static final int MSG_CLOSEWEBVIEW = 22; //WebView
    public static final int MSG_OPENURL = 15; //系统默认URL打开
    public static final int MSG_INVOKE = 27; //与底层交换

    public MQHandler getMQHandler(){
        return handler;
    }

    public MQHelper(){
        activity = IBase.getInstance().getMQActivity();
        utils = IBase.getInstance().getMQUtils();
        // The handler is created first, and its constructor reads the activity from IBase itself.
        handler = new MQHandler();

        //存储设备信息
        StringBuffer buffer = new StringBuffer();
        // HashMap iteration order is unspecified, so the order of pairs in the string is not fixed
        // and readers must look values up by key, for example "Model=X|Product=Y|", with the
        // network info appended after the last "|".
        Map<String, String> map = new HashMap<String, String>();
        map.put("Product", android.os.Build.MANUFACTURER);
        map.put("Model",android.os.Build.MODEL);
        map.put("OSType", android.os.Build.DEVICE);
        map.put("OSVersion", android.os.Build.VERSION.RELEASE);
        map.put("DeviceMAC", utils.getDeviceMAC());
        map.put("DeviceUUID", utils.getDeviceGuid());
        String partnerId = MQUtils.getConfig(activity, "PartnerID");
        map.put("PartnerID", partnerId);
        map.put("PackageName", utils.getPackageName());
        // DeviceIMEI gets the same getDeviceGuid value as DeviceUUID.
        map.put("DeviceIMEI", utils.getDeviceGuid());
        map.put("ClientVersion", utils.getPackageInfo().versionName);
        map.put("MQLog", MQUtils.getMQLogFolder());
        map.put("MQCfg", MQUtils.getExtStorage("") + "/.mqcfg");
        map.put("MQLogFile", MQUtils.getMQLogFile(activity));
        map.put("ObbPatch",ObbPaths.getInstance(activity).getPatchPath());
        map.put("ObbMain",ObbPaths.getInstance(activity).getMainPath());
        map.put("PackageCode",activity.getPackageCodePath());
        map.put("PackageResource",activity.getPackageResourcePath());
        map.put("Version", MQUtils.getConfig(activity, "Version"));
        map.put("KeyBack", MQUtils.getConfig(activity, "KeyBack", "0"));

        // The threshold is 300 × 1024 × 1024 = 314,572,800. A larger getMemoryAvailEx gives
        // MemoryAvail "200" and OldDevice "0"; an equal or smaller one gives "0" and "1".
        if(utils.getMemoryAvailEx() > 300 * 1024 * 1024){
            map.put("MemoryAvail", "200");
            map.put("OldDevice", "0");
        }else{
            map.put("MemoryAvail", "0");
            map.put("OldDevice", "1");
        }

        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        for(Map.Entry<String, String> entry : entrySet){
            buffer.append(entry.getKey());
            buffer.append("=");
            buffer.append(entry.getValue());
            buffer.append("|");
        }

        buffer.append(utils.getNetWorkInfo());

        NativeSetConfigItems(buffer.toString());

        // Read back after the push, so a Channel already held by native is kept; otherwise the
        // config value is used, falling back to "ThirdParty".
        String channel = NativeGetConfigItem("Channel");
        if(TextUtils.isEmpty(channel)) {
            //设置渠道标识
            channel = MQUtils.getConfig(activity, "Channel", "ThirdParty");
            NativeSetConfigItems("Channel=" + channel);
        }
    }

    /**
     * Returns the milliseconds of SystemClock.currentThreadTimeMillis, the calling thread's own
     * running time, since the previous call, then stores a fresh reading. On the first call
     * lastCallTime is 0, so the result is that thread's total time so far.
     */
    private static long measureInterval(){
        long msInterval = SystemClock.currentThreadTimeMillis() - lastCallTime;
        lastCallTime = SystemClock.currentThreadTimeMillis();
        MQUtils.dumpD("num: " + msInterval);
        return msInterval;
    }


    public static void JniOnEnter(String userId){
        handler.sendMessage(handler.obtainMessage(MQHelper.MSG_ONENTER,userId));
    }

    public static void JniOnExit(){
        handler.sendEmptyMessage(MQHelper.MSG_ONEXIT);
    }

    public static void JniLogin(){
        handler.sendEmptyMessage(MQHelper.MSG_LOGIN);
    }

    public static void JniLogout(){
        handler.sendEmptyMessage(MQHelper.MSG_LOGOUT);
    }

    public static void JniRechargeBegin(){
        handler.sendEmptyMessage(MQHelper.MSG_RECHARGEBEGIN);
    }

    public static void JniRecharge(String rechargeStr){
        // Debounce: a call measured within 150 ms of the previous one is dropped. The timestamp
        // moves forward even on dropped calls, so a steady stream of calls 100 ms apart drops
        // everything after the first.
        if(measureInterval() > 150){
            handler.sendMessage(handler.obtainMessage(MQHelper.MSG_RECHARGE, rechargeStr));
        }else{
            MQUtils.dumpD("ignore JniRecharge");
        }
    }

    public static void JniRecharegeEnd(){
        handler.sendEmptyMessage(MQHelper.MSG_RECHARGEEND);
    }

    public static void JniReboot() {
        handler.sendEmptyMessage(MQHelper.MSG_REBOOT);
    }

    public static void JniDestroy() {
        handler.sendEmptyMessage(MQHelper.MSG_DESTROY);
    }

    public static void JniBackground() {
        handler.sendEmptyMessage(MQHelper.MSG_BACKGROUND);
    }

    public static void JniForeground() {
        handler.sendEmptyMessage(MQHelper.MSG_FOREGROUND);
    }

    public static native void NativeOnLowMemory();

    /**
     * MQHandler accepts MSG_STEPINFO but does nothing with it, so step, rate and msg go no
     * further.
     */
    public static void JniStepInfo(int step, int rate, String msg){
        handler.sendMessage(handler.obtainMessage(MSG_STEPINFO, step, rate, msg));
    }

    //发送奔溃
    public static void JniCrash(String msg) {
        // Runs on the calling thread with no message: it records memory info and then ends the
        // process.
        IBase.getInstance().getMQUtils().crashMemoryInfo();

        Cocos2dxHelper.terminateProcess();
    }

    public static void JniOpenUrl(String url){
        handler.sendMessage(handler.obtainMessage(MQHelper.MSG_OPENURL, url));
    }

    public static void JniInvoke(String method, String value) {
        MQUtils.dumpD("JniInvoke: " + method + " -> " + value);
        // CropPortrait is matched ignoring case and started directly, with its result returned
        // through invokeEnd. Every other method goes through the handler as MSG_INVOKE with a
        // method/value bundle.
        if(method.equalsIgnoreCase("CropPortrait")){
            // "method":"CropPortrait",
            // "value":"{'source':0,'path':0,'shape':1,'width':200,'height':200,'quality':100}"
            Gson gson = new Gson();
            // Gson fills fields by matching names, so keys missing from the JSON leave 0 or null.
            CropParams params = gson.fromJson(value, CropParams.class);
            IBase.getInstance().getMQActivity().mCropImage.startCrop(params.source, params.path,
                    params.shape, params.width, params.height, params.quality,
                    new CropResultListener() {
                        @Override
                        public void OnResultListener(String result) {
                            IBase.getInstance().getMQUtils()
                                    .invokeEnd("CropPortrait", result);
                        }
                    });
        }else {
            Message msg = handler.obtainMessage();
            msg.what = MSG_INVOKE;
            Bundle data = new Bundle();
            data.putString("method", method);
            data.putString("value", value);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Field names must match the JSON keys that native code sends for CropPortrait.
     */
    public static class CropParams {
        public int source;
        public String path;
        public int shape;
        public int width;
        public int height;
        public int quality;
    }

    @SuppressLint("NewApi")
    public static void JniCopyWords(final String words) {
        final MQActivity mqActivity = IBase.getInstance().getMQActivity();
        // Below API 11 nothing is copied; on newer versions the clipboard is written on the UI
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mqActivity.runOnUiThread(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    ClipboardManager clipboard = (ClipboardManager)mqActivity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if(clipboard != null)
                    {
                        clipboard.setText(words);
                    }
                }
            });
        }
    }

    public static void JniSendError(String msg){
        // With SHOWERROR off the message is dropped, and no dialog appears.
        if(SHOWERROR){
            handler.sendMessage(handler.obtainMessage(MQHelper.MSG_SENDERROR,msg));
        }
    }

    public static native String NativeGetConfigItem(String key);

    public static native void NativeSetPlatformID(String id);

    public static native void NativeSetConfigItems(String value);

    public static native void NativeLoginEnd(String data);

    public static native void NativeLogoutEnd(String flag);

    public static native void NativeRechargeEnd(String data);

    public static native void NativeShareEnd(String data);

    public static native void NativeDestroy();

    public static native void NativeDump(String msg);

    public static native void NativeInvokeEnd(String method, String data);

    /**
     * 外部接口部分
     */
    public static void sendMessage(int what, Object msg){
        handler.sendMessage(handler.obtainMessage(what, msg));
    }

    public static void sendMessageDelayed(int what, Object msg, long delayed){
        handler.sendMessageDelayed(handler.obtainMessage(what, msg), delayed);
    }

    /**
     * Packs the geometry and markup under the keys that the MSG_OPENWEBVIEW case reads back.
     */
    public static void JniOpenWebView(int x, int y, int width, int height, String url){
        Message msg = handler.obtainMessage(MSG_OPENWEBVIEW);

        Bundle data = new Bundle();
        data.putInt("x", x);
        data.putInt("y", y);
        data.putInt("width", width);
        data.putInt("height", height);
        data.putString("url", url);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    /**
     * Bypasses MSG_CLOSEWEBVIEW and calls closeWebView on the UI thread directly.
     */
    public static void JniCloseWebView(final int index){
        IBase.getInstance().getMQActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.closeWebView(index);
            }
        });
    }

    /**
     * Answers on the calling thread with no handler round trip.
     */
    public static boolean JniIsLowMemory(){
        return IBase.getInstance().getMQUtils().isLowMemory();
    }
}
