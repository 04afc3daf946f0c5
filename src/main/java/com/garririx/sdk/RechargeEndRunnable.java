/*
 * Runnable that reports a recharge result to MQHelper.NativeRechargeEnd as JSON, reading
 * handler.cacheStr when it runs.
 */
package com.garririx.sdk;

class RechargeEndRunnable implements Runnable {
    final MQHandler handler;

    RechargeEndRunnable(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        MQHelper.NativeRechargeEnd("{\"result\":\"" + handler.cacheStr + "\",\"message\":\"\"}");
    }
}
