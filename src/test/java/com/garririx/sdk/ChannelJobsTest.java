/*
 * Drives the game-side calls on a freshly launched activity and checks their effects in two
 * places: the engine items read with engine, and the channel calls logged under the SDK tag. Each
 * check relies on AppTest having emptied those items, so an empty value means nothing was
 * delivered. waitFor, idle and idleFor decide when posted work has run.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.hy.mid.MidUtils;

import cn.uc.gamesdk.UCGameSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** JOBS 3-7 and 9: what the game asks of the channel, through MQHelper -> Entity -> Channel -> UCGameSdk. */
public class ChannelJobsTest extends AppTest {

    /**
     * org.json accepts these single quotes; RoleID r9 and PlayerLevel 12 are the values the
     * role-event check looks for.
     */
    private static final String ROLE = "{'UserID':'u1','RoleID':'r9','PlayerName':'Ann','PlayerLevel':'12',"
            + "'PlayerVipLevel':'3','ServerID':'7','ServerName':'S7','RoleTime':'100','ServerTime':'200'}";

    @Test
    public void lifecycleReachesTheChannel() {
        // The launched activity is closed first, so the one built with the brought-to-front intent
        // is the only live activity.
        close();
        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        controller = Robolectric.buildActivity(MQActivity.class, intent).setup();
        activity = controller.get();
        // One chain walks every lifecycle step, including newIntent and restart, so each hook's
        // log line can appear.
        controller.newIntent(new Intent()).pause().stop().restart().start().resume().pause().stop().destroy();
        List<String> seen = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("is repeat activity!")) {
                seen.add(item.msg);
            }
        }
        assertTrue(seen.toString(), seen.contains("onStart is repeat activity!"));
        assertTrue(seen.contains("is repeat activity!"));
        assertTrue(seen.contains("AppActivity:onPause is repeat activity!"));
        assertTrue(seen.contains("onStop is repeat activity!"));
        assertTrue(seen.contains("onRestart is repeat activity!"));
        assertTrue(seen.contains("onNewIntent is repeat activity!"));
        assertTrue(seen.contains("onDestroy is repeat activity!"));
    }

    @Test
    public void loginEndsWithTheMidTokenOnceInTheForeground() throws Exception {
        MQHelper.JniLogin();
        // The token comes from the login server on another thread, so the main looper runs until
        // the token is both stored and cached in the handler's cacheStr.
        assertTrue(waitFor(() -> !MidUtils.getAccessToken().isEmpty() && IBase.getInstance().getMQHandler().cacheStr != null
                && IBase.getInstance().getMQHandler().cacheStr.contains(MidUtils.getAccessToken())));
        // Expected to be empty before JniForeground; the cached login reaches the engine only
        // after that call.
        assertEquals("", engine("NativeLoginEnd"));
        MQHelper.JniForeground();
        idle();
        JSONObject login = new JSONObject(engine("NativeLoginEnd"));
        assertEquals("JiuYouUC", login.getString("platformId"));
        assertEquals(MidUtils.getAccessToken(), login.getString("token"));
    }

    @Test
    public void loginDataGivenAsAMapReachesTheEngine() throws Exception {
        Map<String, String> login = new HashMap<String, String>();
        login.put("token", "t1");
        IBase.getInstance().getMQUtils().loginEnd(login);
        MQHelper.JniForeground();
        idle();
        assertEquals("t1", new JSONObject(engine("NativeLoginEnd")).getString("token"));
    }

    @Test
    public void logoutEnds() throws Exception {
        MQHelper.JniLogout();
        idle();
        assertEquals(1, sdkCalls("logout").size());
        assertEquals("success", new JSONObject(engine("NativeLogoutEnd")).getString("result"));
    }

    @Test
    public void rechargeSendsASignedPayAndOnlyAPaidOneEnds() throws Exception {
        idleFor(200);
        MQHelper.JniRecharge("{\"OrderID\":\"o-1\",\"Price\":6,\"ProductID\":\"gem\"}");
        idle();
        MQHelper.JniForeground();
        idle();
        // With the default unpaid answer, the first recharge must leave NativeRechargeEnd empty.
        assertEquals("", engine("NativeRechargeEnd"));

        String pay = sdkCalls("pay").get(0);
        Matcher sign = Pattern.compile("sign=([0-9a-f]{32})").matcher(pay);
        assertTrue(pay, sign.find());
        // The expected signature joins accountId, amount, callbackInfo and cpOrderId in name order
        // as key=value with no separators, with price 6 written as 6.0. Config.json's apiKey is
        // appended, then the whole string is hashed with MD5.
        String signed = "accountId=" + MidUtils.getAccessToken() + "amount=6.0callbackInfo=o-1cpOrderId=o-1"
                + new JSONObject(MidUtils.getStringFromFileEx(activity, null, "Config.json", "")).getString("apiKey");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
        // The %032x format keeps the leading zeros that BigInteger's hex form would drop.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign.group(1));

        UCGameSdk.defaultSdk().answerPaid(true);
        // The finally block restores the unpaid answer, so later tests sharing the SDK object are
        // not affected.
        try {
            idleFor(200);
            MQHelper.JniRecharge("{\"OrderID\":\"o-2\",\"Price\":6}");
            idle();
            MQHelper.JniForeground();
            idle();
        } finally {
            UCGameSdk.defaultSdk().answerPaid(false);
        }
        assertEquals("success", new JSONObject(engine("NativeRechargeEnd")).getString("result"));
    }

    @Test
    public void roleEventsReachTheChannelAndUnknownOnesDoNot() {
        MQHelper.JniInvoke("EnterGame", ROLE);
        MQHelper.JniInvoke("CreateRole", ROLE);
        MQHelper.JniInvoke("levelchanged", ROLE);
        MQHelper.JniInvoke("Share", ROLE);
        idle();
        List<String> roles = sdkCalls("submitRoleData");
        // Three of the four calls are expected; "Share" must not reach submitRoleData.
        assertEquals(3, roles.size());
        assertTrue(roles.get(0), roles.get(0).contains("roleId=r9") && roles.get(0).contains("roleLevel=12"));
    }

    @Test
    public void exitThroughTheChannelFinishes() {
        MQHelper.JniDestroy();
        idle();
        assertEquals(1, sdkCalls("exit").size());
        // Exiting through the channel must finish the activity and mark NativeDestroy as called in
        // the engine.
        assertTrue(activity.isFinishing());
        assertEquals("called", engine("NativeDestroy"));
    }
}
