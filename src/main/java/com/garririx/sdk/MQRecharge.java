/*
 * Holds one purchase order decoded from the JSON string carried by MSG_RECHARGE, which MQHandler
 * passes to IBase.MQRecharge. parse copies each value only when its exact, case-sensitive key is
 * present. Absent keys leave the Java defaults: null for strings, 0 for ints, 0.0 for price and
 * false for monthCard.
 */
package com.garririx.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MQRecharge {
    /// <summary>
    /// 产品名称
    /// </summary>
    public String productName;

    /// <summary>
    /// 产品ID
    /// </summary>
    public String productId;

    /// <summary>
    /// 订单ID
    /// </summary>
    public String orderId;

    /// <summary>
    /// 当时数量
    /// </summary>
    public int curNum;

    /// <summary>
    /// 购买数量
    /// </summary>
    public int buyNum;

    /// <summary>
    /// 赠送数量
    /// </summary>
    public int presentNum;

    /// <summary>
    /// 价格
    /// </summary>
    public double price;

    /// <summary>
    /// 大区ID
    /// </summary>
    public int serverId;

    /// <summary>
    /// 大区名称
    /// </summary>
    public String serverName;


    ///角色ID
    public String roleId;

    ///用户ID
    public String userId;

    ///玩家等级
    public int playerLevel;

    ///玩家名称
    public String playerName;

    /// <summary>
    /// 当前玩家Vip等级
    /// </summary>
    public int vipLevel;

    /// <summary>
    /// 是否购买的是月卡
    /// </summary>
    public boolean monthCard;

    /// <summary>
    /// 扩展信息，原封不动通知游戏服务器
    /// </summary>
    public String extData;

    /// <summary>
    /// 渠道服务器通知地址
    /// </summary>
    public String notifyUrl;

    /// <summary>
    /// 充值时间
    /// </summary>
    public String time;

    /**
     * Never returns null. Keys are read in the order written, and a JSONException from malformed
     * input or a value of the wrong type stops reading at that point. Example:
     * {"ProductID":"p1","BuyNum":"x"} sets productId to "p1", then BuyNum fails, a toast appears,
     * and the object is returned with every later field at its default.
     */
    public static MQRecharge parse(String data) {
        MQUtils.dumpD("recharge src: " + data);
        MQRecharge recharge = new MQRecharge();
        try {
            JSONObject obj = new JSONObject(data);
            if(obj.has("ProductName"))
                recharge.productName = obj.getString("ProductName");
            if(obj.has("ProductID"))
                recharge.productId = obj.getString("ProductID");
            if(obj.has("OrderID"))
                recharge.orderId = obj.getString("OrderID");
            if(obj.has("CurNum"))
                recharge.curNum = obj.getInt("CurNum");
            if(obj.has("BuyNum"))
                recharge.buyNum = obj.getInt("BuyNum");
            if(obj.has("PresentNum"))
                recharge.presentNum = obj.getInt("PresentNum");
            if(obj.has("Price"))
                recharge.price = obj.getDouble("Price");
            if(obj.has("ServerID"))
                recharge.serverId = obj.getInt("ServerID");
            if(obj.has("ServerName"))
                recharge.serverName = obj.getString("ServerName");
            if(obj.has("RoleID"))
                recharge.roleId = obj.getString("RoleID");
            if(obj.has("UserID"))
                recharge.userId = obj.getString("UserID");
            if(obj.has("PlayerLevel"))
                recharge.playerLevel = obj.getInt("PlayerLevel");
            if(obj.has("PlayerName"))
                recharge.playerName = obj.getString("PlayerName");
            if(obj.has("PlayerVipLevel"))
                recharge.vipLevel = obj.getInt("PlayerVipLevel");
            if(obj.has("NotifyUrl"))
                recharge.notifyUrl = obj.getString("NotifyUrl");
            if(obj.has("ExtData"))
                recharge.extData = obj.getString("ExtData");
            // The key is "MothCard" as written, and only an int value of exactly 1 gives true; 0
            // or 2 give false.
            if(obj.has("MothCard"))
                recharge.monthCard = obj.getInt("MothCard") == 1;
            if(obj.has("Time"))
                recharge.time = obj.getString("Time");
        } catch (JSONException e) {
            // The toast shows the exception text to the player, and the partly filled object is
            // still returned below.
            MQUtils.showToast(IBase.getInstance().getMQActivity(), e.toString());
            e.printStackTrace();
        }

        return recharge;
    }
}
