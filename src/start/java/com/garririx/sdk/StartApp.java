/*
 * Runs the app once under Robolectric. It reads midUrl from the bundled Config.json, starts a
 * MidLoginServer there, marks external storage mounted and takes MQActivity through its full
 * setup. It then prints five engine config items and searches the MQUtils log tag for a listener
 * line starting with "opt=1,".
 */
package com.garririx.sdk;

import android.app.Application;
import android.os.Environment;

import com.hy.mid.MidUtils;

import midserver.MidLoginServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part and no more. It starts the mid-server stand-in where Config.json
 * points, lets Robolectric create MQApplication and launch MQActivity (which loads the engine's
 * native stand-in itself), and prints what the engine received and whether the channel SDK
 * reported itself initialised. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The null path reads the asset. If the asset is missing, the "{}" default makes getString
        // throw before anything starts.
        String midUrl = new JSONObject(MidUtils.getStringFromFileEx(app, null, "Config.json", "{}")).getString("midUrl");
        MidLoginServer server = new MidLoginServer(midUrl);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Robolectric.buildActivity(MQActivity.class).setup();

        for (String key : new String[] { "Model", "PackageName", "PartnerID", "Version", "Channel" }) {
            System.out.println("engine item " + key + " = " + MQHelper.NativeGetConfigItem(key));
        }
        boolean inited = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MQUtils.TAG)) {
            // The |= keeps the flag true once any line matches.
            inited |= item.msg.startsWith("listener: opt=1,");
        }
        System.out.println("channel SDK initialised: " + inited);
        server.stop();
    }
}
