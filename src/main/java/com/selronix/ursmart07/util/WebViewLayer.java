/*
 * A WebView with JavaScript enabled, a plain WebViewClient so links open inside the view, and an
 * Android script interface, all remembering a home URL. Each load, visibility change and reload is
 * posted through the owning activity's runOnUiThread, so any thread may call these methods.
 */
package com.selronix.ursmart07.util;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selronix.ursmart07.Common;

public class WebViewLayer extends WebView {

    private String mUrl;

    public WebViewLayer(Activity context, String url) {
        super(context);
        this.mUrl = url;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new WebViewInterface(context, this), "Android");
    }

    private void runOnUi(Runnable task){
        ((Activity) getContext()).runOnUiThread(task);
    }

    public void load(){
        runOnUi(() -> loadUrl(mUrl));
    }

    public void go_url(String url){
        // Paths that start with / are placed under SERVER_URL, and other URLs are used as given.
        // The layer is made visible in either case.
        runOnUi(() -> loadUrl(url.startsWith("/") ? Common.SERVER_URL + url : url));
        show();
    }

    public void show(String mode){
        go_url(mUrl + "?mode=" + mode);
    }

    public void show(){
        runOnUi(() -> setVisibility(VISIBLE));
    }

    public void hide(){
        runOnUi(() -> setVisibility(GONE));
    }

    @Override
    public void reload(){
        runOnUi(super::reload);
    }
}
