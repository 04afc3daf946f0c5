/*
 * Runs as a started service, launched by MQHandler on MSG_REBOOT, whose job is to bring the game
 * activity back. Each start command spawns a thread running RebootDelayRunnable with the incoming
 * intent. launchActivity opens the fixed MQActivity class inside the given package.
 */
package com.garririx.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 在MSG_REBOOT消息中启动，用于重新拉起游戏界面
 */

public class MQRebootService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("MQLib", "MQService.onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MQLib", "MQService.onStartCommand");
        new Thread(new RebootDelayRunnable(this, intent)).start();

        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not restart this service after killing it.
        return Service.START_NOT_STICKY; //MqService不会被重新创建
    }

    @Override
    public void onDestroy() {
        Log.d("MQLib", "MQService.onDestroy");
        super.onDestroy();
    }

    final void launchActivity(String packageName) {
        Log.d("MQLib", "mPkgName: " + packageName);
        Intent launch = new Intent();
        // A service is not an activity context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName(packageName, "com.garririx.sdk.MQActivity");
        launch.setComponent(cn);
        startActivity(launch);
    }
}
