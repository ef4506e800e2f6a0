// Stand-in for org.apache.cordova.CordovaWebViewEngine (Cordova's system engine): an
// android.webkit.WebView with JavaScript on and the bridge "_cordovaNative" through which the
// page calls plugins: _cordovaNative.exec(service, action, callbackId, argsJson).
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class CordovaWebViewEngine {

    final WebView webView;
    private CordovaWebView cordovaWebView;

    CordovaWebViewEngine(WebView webView) {
        this.webView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void init(CordovaWebView cordovaWebView, PluginManager pluginManager) {
        this.cordovaWebView = cordovaWebView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String service, String action, String callbackId, String argsJson) {
                pluginManager.exec(service, action, callbackId, argsJson);
            }
        }, "_cordovaNative");
    }

    public CordovaWebView getCordovaWebView() {
        return cordovaWebView;
    }

    public void destroy() {
        webView.destroy();
    }
}
