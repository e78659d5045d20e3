/*
 * Extends the platform WebView and suppresses the lint warning about enabling JavaScript; its
 * bridge-controller accessor is open to overriding.
 */
package com.pellanex.sdk.webview;

import bridge.BridgeController;

import android.annotation.SuppressLint;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class StarburstWebView extends WebView {

    public BridgeController getBridgeController() {
        return null;
    }

    protected StarburstWebView() {
        super(null);
    }

}
