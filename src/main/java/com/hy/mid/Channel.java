/*
 * Connects the game's middle layer to the UC game SDK: the constructor builds init parameters from
 * Config and starts the SDK, and the do* methods pass login, logout, pay, exit and role-data
 * requests on to it. Results come back through the event receiver, which turns each subscribed SDK
 * event into a MidResult with a fixed code for the MidListener given to the constructor. A login
 * success first goes through loginCallback, which swaps the sid for a token from MidHttp. A pay
 * request is signed with an MD5 over the sorted parameters followed by the configured apiKey.
 */
package com.hy.mid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Channel extends IMidSdk {

    private final String TAG = "ucsdk";

    private Activity mActivity;
    /**
     * Set only in the constructor, when the launching intent was brought to front; every lifecycle
     * override then logs and returns early.
     */
    private boolean mRepeatCreate = false;
    private MidListener mMidListener;
    private Config config = null;

    public Channel(Context c, MidListener h) {
        super(c);

        // The context must be an Activity, or this cast throws ClassCastException; the SDK calls
        // below all need mActivity.
        mActivity = (Activity) c;
        mMidListener = h;
        config = Config.getInstance(c);

        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(config.getParameter().gameId);
        gameParamInfo.setEnableUserChange(false);
        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        // 一键拉起功能：拉起信息装载到SDKParams参数，Key字段值为：pullup_info
        Intent intent = mActivity.getIntent();
        // The launching intent's data URI as a string; it is null when the Activity was started
        // without data, and it is passed on under pullup_info as it is.
        String pullupInfo = intent.getDataString();
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        sdkParams.put("pullup_info", pullupInfo);
        // Registered before initSdk, so the receiver is already in place when the init success or
        // failure event is raised.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(mUCSdkEventReceiver);
        try {
            UCGameSdk.defaultSdk().initSdk(mActivity, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            // Reports code 2, the same code onInitFailed uses, so the listener cannot tell a
            // missing Activity from a failed init.
            mMidListener.onCallback(new MidResult(2));
        }

        // Activity 被重新带到前台时，不再重复创建
        if (0 != (mActivity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {

            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");

            mRepeatCreate = true;
            finish();
            return;
        }

    }

    private SDKEventReceiver mUCSdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            mMidListener.onCallback(new MidResult(1));
        }

        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            mMidListener.onCallback(new MidResult(2, msg));
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // 将sid提交到服务器进行验证，验证通过之后再进行游戏内的处理
            Map<String, String> data = new HashMap<String, String>();
            // sid放入data中，传到服务端
            data.put("sid", sid);

            // Login success is not reported here; code 3 reaches the listener only after the
            // server token exchange in loginCallback.
            loginCallback(data);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            mMidListener.onCallback(new MidResult(4, msg));
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo order) {
            // A null order returns without any callback, so the listener hears nothing for that
            // event.
            if (order == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // The pairs are joined with no separator, e.g. 'orderId':'A1''orderAmount':'6.00'… as
            // a single string in the result data.
            sb.append(String.format("'orderId':'%s'", order.getOrderId()));
            sb.append(String.format("'orderAmount':'%s'", order.getOrderAmount()));
            sb.append(String.format("'payWay':'%s'", order.getPayWay()));
            sb.append(String.format("'payWayName':'%s'", order.getPayWayName()));
            mMidListener.onCallback(new MidResult(9, sb.toString()));
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo order) {
            if (order == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("'orderId':'%s'", order.getOrderId()));
            sb.append(String.format("'orderAmount':'%s'", order.getOrderAmount()));
            sb.append(String.format("'payWay':'%s'", order.getPayWay()));
            sb.append(String.format("'payWayName':'%s'", order.getPayWayName()));

        }


        @Subscribe(event = 13)
        private void onLogoutSucc() {
            mMidListener.onCallback(new MidResult(6));
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            mMidListener.onCallback(new MidResult(7));
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            mMidListener.onCallback(new MidResult(12));
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            mMidListener.onCallback(new MidResult(13));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
            return;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (mRepeatCreate) {
            Log.i(TAG, "onRestart is repeat activity!");
            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRepeatCreate) {
            Log.i(TAG, "onStop is repeat activity!");
            return;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mRepeatCreate) {
            Log.i(TAG, "onNewIntent is repeat activity!");
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRepeatCreate) {
            Log.i(TAG, "onActivityResult is repeat activity!");
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRepeatCreate) {
            Log.i("onResume", "is repeat activity!");
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRepeatCreate) {
            Log.i(TAG, "AppActivity:onPause is repeat activity!");
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered before the repeat check, so even a repeat instance removes the receiver it
        // registered in the constructor.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(mUCSdkEventReceiver);
        if (mRepeatCreate) {
            Log.i(TAG, "onDestroy is repeat activity!");
            return;
        }
    }

    // 角色信息上报具体实现
    @Override
    protected void doEvent(int status, EventParams params) {
        try {

            SDKParams sdkParams = new SDKParams();
            sdkParams.put("roleId", params.roleId);// 角色编号
            sdkParams.put("roleName", params.roleName);// 角色名称
            sdkParams.put("roleLevel", params.roleLevel);// 角色等级
            sdkParams.put("zoneId", params.serverId);// 游戏分区编号
            sdkParams.put("zoneName", params.serverName);// 游戏大区
            sdkParams.put("roleCTime", params.roleCreateTime); // 角色创建时间

            // Statuses 0, 1 and 2 all submit the same role data; any other status builds the
            // params but submits nothing.
            switch (status) {
                case 0:
                    UCGameSdk.defaultSdk().submitRoleData(mActivity, sdkParams);
                    break;
                case 2:
                    UCGameSdk.defaultSdk().submitRoleData(mActivity, sdkParams);
                    break;
                case 1:
                    UCGameSdk.defaultSdk().submitRoleData(mActivity, sdkParams);
                    break;
                default:
                    break;
            }

        } catch (IllegalArgumentException | AliNotInitException | AliLackActivityException e) {
            // Failures are only printed; the listener gets no callback for a failed role
            // submission.
            e.printStackTrace();
        }
    }

    @Override
    protected void doExit() {
        try {
            // No callback is passed; the outcome comes back through the exit events handled by
            // onExitSucc and onExitCanceled.
            UCGameSdk.defaultSdk().exit(mActivity, null);

        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doGetPlatformId() {
        return MidUtils.getPlatformId(mActivity, "JiuYouUC");
    }

    @Override
    protected void doLogin() {
        try {
            // The outcome arrives through the login events, handled by onLoginSucc and
            // onLoginFailed.
            UCGameSdk.defaultSdk().login(mActivity, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
            // Uses code 4, the same as onLoginFailed; a missing Activity is only printed and never
            // reported.
            mMidListener.onCallback(new MidResult(4, e.getMessage()));
        }
    }

    @Override
    protected void doLogout() {
        try {
            UCGameSdk.defaultSdk().logout(mActivity, null);
        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("static-access")
    @Override
    protected void doPay(PayParams params) {

        // Holds the same four values as sdkParams and is used only to build the signature.
        Map<String, String> parameter = new TreeMap<String, String>();
        parameter.put("callbackInfo", params.orderId); // CP透传参数
        parameter.put("amount", String.valueOf(params.price)); // 支付总金额
        parameter.put("cpOrderId", params.orderId); // 游戏订单号
        parameter.put("accountId", MidUtils.getAccessToken()); // 九游账号Id

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("callbackInfo", params.orderId);
        sdkParams.put("amount", String.valueOf(params.price));
        sdkParams.put("cpOrderId", params.orderId);
        sdkParams.put("accountId", MidUtils.getAccessToken());

        // signType and sign go into sdkParams after signing, and sign() skips both keys anyway, so
        // they never enter the signed string.
        sdkParams.put("signType", "MD5");// MD5
        sdkParams.put("sign", sign(parameter, config.getParameter().apiKey));
        try {
            UCGameSdk.defaultSdk().pay(mActivity, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }


    public void loginCallback(Map<String, String> data) {

        // Only r.data is read from the token reply; it is forwarded under code 3 whatever else r
        // holds.
        MidHttp.getInstance().getMidToken(data, new MidListener() {
            @Override
            public void onCallback(MidResult r) {
                MidLog.dumpR("Token: " + r.data);

                mMidListener.onCallback(new MidResult(3, r.data));
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private String sign(Map<String, String> params, String apiKey) {

        // Copied into a TreeMap so the keys are taken in ascending order whatever map type the
        // caller passes.
        Map<String, String> treeMap = new TreeMap<String, String>(params);

        StringBuilder stringBuilder = new StringBuilder(1024);

        Iterator<?> iterator = treeMap.entrySet().iterator();
        @SuppressWarnings("rawtypes")
        Map.Entry map = null;
        String key, value;
        while (iterator.hasNext()) {
            map = (Map.Entry) iterator.next();
            key = (String) map.getKey();

            // Skips the sign and signType keys so that a map already holding a signature still
            // yields the same string.
            if ("sign".equals(key))
                continue;

            if ("signType".equals(key))
                continue;

            Object objValue = map.getValue();
            // A null value, such as an absent access token, drops its key from the string
            // entirely.
            if (objValue == null)
                continue;

            value = (String) objValue;

            // Pairs are joined with no separator; with token T, price 6 and order A1 this builds
            // accountId=Tamount=6callbackInfo=A1cpOrderId=A1, and then the apiKey is appended.
            stringBuilder.append(key).append("=").append(value);
        }
        stringBuilder.append(apiKey);
        // replaceAll strips any '&' found in keys, values or the apiKey before hashing; the hash
        // is returned as lowercase hex.
        return md5(stringBuilder.toString().replaceAll("&", "")).toLowerCase();
    }

    private String md5(String string) {
        // Empty or null input returns "" rather than a digest.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII values hash according to
            // that encoding.
            byte[] bytes = digester.digest(string.getBytes());
            String hexstr = "";
            for (byte b : bytes) {
                // Masking with 0xFF keeps negative bytes from sign-extending, and the one-digit
                // case is zero-padded, so 16 digest bytes always give 32 hex characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                hexstr += hex;
            }
            return hexstr;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; the caller then signs with "".
        return "";
    }

}
