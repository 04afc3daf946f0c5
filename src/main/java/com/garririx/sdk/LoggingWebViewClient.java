/*
 * WebViewClient that writes a fixed debug line through MQUtils.dumpD for page start, page finish,
 * resource loads and errors, and keeps link navigation inside the same WebView.
 */
package com.garririx.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoggingWebViewClient extends WebViewClient {

    /**
     * The activity argument is accepted but not kept.
     */
    LoggingWebViewClient(Activity activity) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MQUtils.dumpD("onPageStarted...");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MQUtils.dumpD("onPageFinished...");
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        MQUtils.dumpD("onLoadResource...");
    }

    /**
     * Only a fixed text is logged; the error code, description and URL are not written.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        MQUtils.dumpD("onReceivedError...");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Calling super keeps WebViewClient's default handling, which cancels the load on an SSL
        // error.
        super.onReceivedSslError(view, handler, error);
        MQUtils.dumpD("onReceivedSslError...");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps navigation in this view instead of handing
        // it to another app.
        view.loadUrl(url);
        return true;
    }

}
