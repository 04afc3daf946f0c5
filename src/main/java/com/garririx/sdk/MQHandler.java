/*
 * Handles the SDK's message protocol on one looper thread, switching on the MQHelper message
 * codes. Request messages call the matching IBase methods, while callback messages wrap their
 * payload in a Runnable that the activity runs on its GL thread. Between messages it keeps its own
 * state: one embedded WebView, a single message held while the game is in the background and
 * replayed on MSG_FOREGROUND, an init flag with a retry counter for login, and an optional memory
 * overlay that refreshes itself. MQHelper's static Jni methods are the main senders.
 */
package com.garririx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MQHandler extends Handler {

    /**
     * A non-null webContainer means a page is showing; openWebView refuses to open a second while
     * it is set.
     */
    private WebView webView = null;
    private FrameLayout webContainer = null;
    /**
     * Zero means nothing is cached; a non-zero code is replayed once on MSG_FOREGROUND and then
     * reset to 0.
     */
    private int cacheWhat = 0;
    String cacheStr = null;

    private TextView statusView = null;
    private String statusStr = "";
    /**
     * Highest getMemoryUsedEx value seen so far; showStatusInfo multiplies it by 1024 before
     * formatting it as a byte count.
     */
    private int maxMemory = 0;
    private int stateCode = 0;
    private MQActivity mqActivity;

    private boolean sdkInited = false;
    /**
     * Starts at 1 and counts delayed MSG_LOGIN reposts made while the SDK is not yet initialised.
     */
    private int loginRetries = 1;

    /**
     * Must run after IBase holds the activity. With STATUSINFO set, it adds a small green overlay
     * and sends MSG_MEMORYCHECK, which then reschedules itself every 5000 ms.
     */
    public MQHandler(){
        mqActivity = IBase.getInstance().getMQActivity();
        //设置性能信息显示
        if(MQHelper.STATUSINFO){
            statusView = new TextView(mqActivity);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            statusView.setTextSize(10.f);
            statusView.setText("       ");
            statusView.setTextColor(Color.rgb(0,255,0));

            statusView.setLongClickable(true);
            statusView.setOnLongClickListener(new LongClickIgnorer(this));

            mqActivity.addContentView(statusView,layout);

            this.sendEmptyMessage(MQHelper.MSG_MEMORYCHECK);
        }
    }

    /**
     * Only binds to the given looper; mqActivity and the status overlay are left unset for this
     * instance.
     */
    public MQHandler(Looper looper){
        super(looper);
    }

    /**
     * Runs on the thread of this handler's looper; the no-arg constructor binds to the looper of
     * the thread that creates it.
     */
    @Override
    public void handleMessage(Message msg) {
        MQUtils utils = IBase.getInstance().getMQUtils();

        switch (msg.what){
            case MQHelper.MSG_ONENTER:
                MQUtils.dumpI("onEnter: " + msg.obj);
                IBase.getInstance().MQEnter((String)msg.obj);
                break;
            case MQHelper.MSG_ONEXIT:
                IBase.getInstance().MQExit();
                break;
            case MQHelper.MSG_LOGIN:
                // Trace: the counter starts at 1, and each uninitialised attempt raises it and
                // reposts after 1000 ms, so values 1 to 5 give five reposts. At 6 the check
                // passes, the counter is reset to 0 and retrying stops until MSG_LOGIN is sent
                // again, which then allows six reposts.
                if(sdkInited){
                    IBase.getInstance().MQLogin();
                }else if(loginRetries > 5){
                    MQUtils.dumpD("login, need manu");
                    loginRetries = 0;
                }else{
                    loginRetries++;
                    MQUtils.dumpD("login, but no inited, delay");
                    this.sendEmptyMessageDelayed(MQHelper.MSG_LOGIN, 1000);
                }
                break;
            case MQHelper.MSG_LOGOUT:
                IBase.getInstance().MQLogout();
                break;
            case MQHelper.MSG_DESTROY:
                if(!IBase.getInstance().MQDestroy()){
                    //如果接口未实现，直接调用进程结束
                    utils.destroy(false);
                }
                break;
            case MQHelper.MSG_RECHARGEBEGIN:
                IBase.getInstance().MQRechargeBegin();
                break;
            case MQHelper.MSG_RECHARGE:
                MQRecharge data = MQRecharge.parse((String) msg.obj);
                IBase.getInstance().MQRecharge(data);
                break;
            case MQHelper.MSG_RECHARGEEND:
                IBase.getInstance().MQRechargeEnd();
                break;
            case MQHelper.MSG_BACKGROUND:
                IBase.getInstance().MQBackground();
                break;
            case MQHelper.MSG_FOREGROUND:
                //恢复发送缓存消息
                if(cacheWhat != 0){
                    MQUtils.dumpD("cache msg: " + cacheWhat);
                    MQUtils.dumpD("cache str: " + cacheStr);
                    Message send = new Message();
                    send.what = cacheWhat;
                    // An empty string replaces a null cacheStr, so cases that cast obj to String
                    // receive a non-null value.
                    send.obj = (cacheStr == null ? "" : cacheStr);
                    cacheWhat = 0;
                    this.sendMessage(send);
                }
                IBase.getInstance().MQForeground();
                break;
            case MQHelper.MSG_HIDESYSTEMUI:
                MQUtils.hideSystemUI(IBase.getInstance().getMQActivity());
                break;
            // Accepted with no action, so these codes do not reach the "unhandle msg" log.
            case MQHelper.MSG_STEPINFO:
                break;
            case MQHelper.MSG_SCALING:
                break;
            case MQHelper.MSG_REBOOT:
                // The service gets the package name so it can relaunch this app's activity, and
                // native resources are released right after it starts.
                Intent intent = new Intent(mqActivity, MQRebootService.class);
                intent.putExtra("name", mqActivity.getPackageName());
                mqActivity.startService(intent);
                //底层资源释放
                MQHelper.NativeDestroy();
                break;
            case MQHelper.MSG_OPENWEBVIEW:
                // Keys match those that MQHelper.JniOpenWebView puts in the bundle; a missing int
                // key reads as 0.
                Bundle webViewData = msg.getData();
                int x = webViewData.getInt("x");
                int y = webViewData.getInt("y");
                int width = webViewData.getInt("width");
                int height = webViewData.getInt("height");
                String url = webViewData.getString("url");
                openWebView(x,y,width,height,url);
                break;
            case MQHelper.MSG_CLOSEWEBVIEW:
                closeWebView(msg.arg1);
                break;
            case MQHelper.MSG_OPENURL:
                handlerOpenUrl((String)msg.obj);
                break;
            case MQHelper.MSG_MEMORYCHECK:
                // Only the no-arg constructor starts this loop, and only when STATUSINFO is set;
                // the overlay it writes to exists only in that case.
                this.showStatusInfo();
                this.sendEmptyMessageDelayed(MQHelper.MSG_MEMORYCHECK, 5000);
                break;
            case MQHelper.MSG_SENDERROR:
                this.showInternalError((String)msg.obj);
                break;
            case MQHelper.MSG_INVOKE:
                Bundle invoke = msg.getData();
                IBase.getInstance().MQInvoke(invoke.getString("method"), invoke.getString("value"));
                break;
            case MQHelper.MSG_BATTERYCHANGED:
                // A null payload keeps the previous battery text in the overlay.
                if(msg.obj != null){
                    statusStr = (String)msg.obj;
                }
                break;
            //以下消息是SDK内部发送消息，与底层通信的回调
            case MQHelper.MSG_CALLBACK_LOGIN:
                //登陆回调，在GL线程执行
                mqActivity.runOnGLThread(new LoginEndRunnable(this, (String)msg.obj));
                break;
            // Each callback hands its result back on the GL thread through a Runnable holding this
            // handler: LOGIN and SHARE pass msg.obj as a String, INVOKE passes the whole bundle,
            // and the rest pass nothing.
            case MQHelper.MSG_CALLBACK_LOGOUT:
                mqActivity.runOnGLThread(new LogoutEndRunnable(this));
                break;
            case MQHelper.MSG_CALLBACK_SHARE:
                mqActivity.runOnGLThread(new ShareEndRunnable(this, (String)msg.obj));
                break;
            case MQHelper.MSG_CALLBACK_RECHARGE:
                mqActivity.runOnGLThread(new RechargeEndRunnable(this));
                break;
            case MQHelper.MSG_CALLBACK_DESTROY:
                mqActivity.runOnGLThread(new DestroyRunnable(this));
                break;
            case MQHelper.MSG_CALLBACK_INVOKE:
                mqActivity.runOnGLThread(new InvokeEndRunnable(this, msg.getData()));
                break;
            default:
                // Includes the MQHelper codes that have no case here, such as MSG_CPINFO and
                // MSG_MEMORYINFO.
                MQUtils.dumpE("unhandle msg: "+msg.what);
                break;
        }
    }

    /**
     * 设置缓存数据
     * 使用场景：当需要发送消息但当前是后台情况下，会被缓存，来临时决策使用
     */
    public void setCacheData(int cacheWhat , String cacheStr){
        // Only one message can be held, so a second call overwrites the first before
        // MSG_FOREGROUND arrives.
        this.cacheWhat = cacheWhat;
        this.cacheStr = cacheStr;

        IBase.getInstance().getMQUtils().loadAuto(20L);
    }

    /**
     * 关闭WebView
     * @param index 暂时忽略
     */
    public void closeWebView(int index){
        // The index is not used. The guard makes a repeated close harmless, and webContainer is
        // cleared because openWebView checks only that field.
        if(webContainer != null) {
            webContainer.removeView(webView);
            ((ViewGroup) webContainer.getParent()).removeView(webContainer);
            webView.destroy();
            webContainer = null;
        }

        // Focus goes back to the GL surface even when no page was open.
        IBase.getInstance().getMQActivity().getGLSurfaceView().requestFocus();
    }

    /**
     * 显示WebView
     * @param x 容器起始点x坐标
     * @param y 容器起始点y坐标
     * @param width 容器宽度
     * @param height 容器高度
     * @param url 页面HTML内容
     */
    public void openWebView(int x, int y, int width, int height, final String url){
        // A second open while one is showing is dropped without any log.
        if(webContainer != null){
            return;
        }
        MQUtils.dumpI("url: " + url);
        Activity activity = IBase.getInstance().getMQActivity();
        webContainer = new FrameLayout(activity);

        // The frame sits at pixel offsets from the top-left corner; for example x=10, y=20 become
        // leftMargin 10 and topMargin 20, with the width and height used as given.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        layout.gravity = Gravity.LEFT|Gravity.TOP;
        layout.leftMargin = x;
        layout.topMargin = y;

        // The url parameter holds HTML markup that loadData renders directly as UTF-8 text, not an
        // address to fetch.
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        //设置webview加载本地资源,
        webView.loadData(url, "text/html; charset=UTF-8", null);

        //取得焦点
        webView.requestFocus();
        //设置Web视图
        webView.setWebViewClient(new LoggingWebViewClient(activity));
        //设置按键监听
        webView.setOnKeyListener(new WebViewKeyListener(this));

        webContainer.addView(webView);

        // The container is placed over the activity's existing content instead of replacing it.
        activity.addContentView(webContainer,layout);
    }

    private void showInternalError(String error) {
        AlertDialog dialog = new AlertDialog.Builder(mqActivity).setTitle("内部错误")
                .setMessage(error).setCancelable(false)
                .setPositiveButton("忽略", new DialogDismissListener(this)).create();
        dialog.show();

        // The window is resized to fill the screen after show(), using the window attributes of
        // the shown dialog.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    public void handlerOpenUrl(String url){
        // A null url shows a toast and starts nothing; any other string is parsed and handed to
        // ACTION_VIEW.
        if(url == null){
            MQUtils.showToast(mqActivity, "url 地址错误");
            return;
        }
        MQUtils.dumpI("openUrl: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mqActivity.startActivity(intent);
    }

    /**
     * Read by the MSG_LOGIN case: until this is true, logins are retried on a delay as traced
     * above.
     */
    public void setSdkInited(boolean inited){
        this.sdkInited = inited;
    }

    public boolean getSdkInited(){
        return this.sdkInited;
    }

    /**
     * Builds one line of text starting with the latest battery text, then the four MQUtils memory
     * figures and the peak, and writes it to both the overlay and the log. It needs statusView,
     * which exists only when STATUSINFO was set at construction.
     */
    public void showStatusInfo() {
        MQUtils utils = IBase.getInstance().getMQUtils();

        StringBuffer buffer = new StringBuffer();
        buffer.append(statusStr);
        buffer.append(" ");
        buffer.append("总内存: ");
        buffer.append(utils.getMemoryTotal());
        buffer.append(" ");
        buffer.append("警戒值: ");
        buffer.append(utils.getMemoryLowValue());
        buffer.append(" ");
        buffer.append("剩余量: ");
        buffer.append(utils.getMemoryAvail());
        buffer.append(" ");
        buffer.append("游戏使用量: ");
        buffer.append(utils.getMemoryUsed());
        buffer.append(" ");
        int usedEx = utils.getMemoryUsedEx();
        if(usedEx > maxMemory){
            maxMemory = usedEx;
        }
        buffer.append(" ");
        buffer.append("最大量: ");
        // Example: a peak of 204800 is passed as 209,715,200 bytes, and Formatter turns that into
        // a readable size for the current locale.
        buffer.append(Formatter.formatFileSize(mqActivity.getApplicationContext(), maxMemory * 1024));

        statusView.setText(buffer.toString());
        MQUtils.dumpI(buffer.toString());
    }
}
