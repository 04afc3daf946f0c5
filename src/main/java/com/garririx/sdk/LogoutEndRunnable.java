/*
 * Runnable that reports logout to MQHelper.NativeLogoutEnd with a fixed JSON success result and an
 * empty message.
 */
package com.garririx.sdk;

class LogoutEndRunnable implements Runnable {
    final MQHandler handler;

    LogoutEndRunnable(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        MQHelper.NativeLogoutEnd("{\"result\":\"success\",\"message\":\"\"}");
    }
}
