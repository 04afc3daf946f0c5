/*
 * Runnable that hands the login result string it was built with to MQHelper.NativeLoginEnd when
 * run.
 */
package com.garririx.sdk;

class LoginEndRunnable implements Runnable {
    final MQHandler handler;
    final String loginData;

    LoginEndRunnable(MQHandler handler, String detail) {
        this.handler = handler;
        loginData = detail;
    }

    @Override
    public void run() {
        MQHelper.NativeLoginEnd(loginData);
    }
}
