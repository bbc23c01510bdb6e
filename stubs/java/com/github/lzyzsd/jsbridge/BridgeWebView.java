/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no package registry serves.
 * Written from the app's calls (FreeOrdersMapFragment); only the members the app uses.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView with a two-way bridge between Java and the page's JavaScript.
 * <p>
 * When a page has loaded, the view adds {@code window.WebViewJavascriptBridge} to it and fires the
 * document event {@code WebViewJavascriptBridgeReady}. The page then uses
 * {@code registerHandler(name, function (data, responseCallback) {...})} for calls from Java and
 * {@code callHandler(name, data, function (responseData) {...})} to call the handlers registered
 * here with {@link #registerHandler}. Calls made with {@link #callHandler} before the page is ready
 * wait and are delivered in order once it is.
 */
public class BridgeWebView extends WebView {

    private static final String NATIVE = "JsBridgeNative";

    /** The page side of the bridge, added to every loaded page. */
    private static final String BRIDGE_JS = "(function () {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var handlers = {}, callbacks = {}, seq = 0;"
            + "function str(d) { return d == null ? null : (typeof d === 'string' ? d : JSON.stringify(d)); }"
            + "window.WebViewJavascriptBridge = {"
            + " registerHandler: function (name, fn) { handlers[name] = fn; },"
            + " callHandler: function (name, data, cb) {"
            + "  var id = null;"
            + "  if (cb) { id = 'js_' + (++seq); callbacks[id] = cb; }"
            + "  " + NATIVE + ".send(name, str(data), id);"
            + " },"
            + " _dispatch: function (name, data, id) {"
            + "  var fn = handlers[name];"
            + "  var respond = function (r) { if (id) { " + NATIVE + ".respond(id, str(r)); } };"
            + "  if (fn) { fn(data, respond); } else { respond(null); }"
            + " },"
            + " _handleResponse: function (id, data) {"
            + "  var cb = callbacks[id]; delete callbacks[id];"
            + "  if (cb) { cb(data); }"
            + " }"
            + "};"
            + "var ev = document.createEvent('Events');"
            + "ev.initEvent('WebViewJavascriptBridgeReady');"
            + "ev.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(ev);"
            + NATIVE + ".ready();"
            + "})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    /** scripts waiting for the page side of the bridge */
    private final List<String> pending = new ArrayList<>();
    private BridgeHandler defaultHandler;
    private boolean pageReady;
    private long seq;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), NATIVE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageReady = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    /**
     * Handler for the page's calls to names that are not registered.
     */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Makes {@code handler} answer the page's calls to {@code name}.
     */
    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Calls the page's handler {@code name} with {@code data}; {@code callback} (may be null) gets
     * the page's answer.
     */
    public void callHandler(String name, String data, CallBackFunction callback) {
        String id = "null";
        if (callback != null) {
            String key = "java_" + (++seq);
            callbacks.put(key, callback);
            id = JSONObject.quote(key);
        }
        run("window.WebViewJavascriptBridge._dispatch(" + JSONObject.quote(name) + ","
                + quote(data) + "," + id + ");");
    }

    private static String quote(String data) {
        return data == null ? "null" : JSONObject.quote(data);
    }

    private void run(String script) {
        if (pageReady) {
            evaluateJavascript(script, null);
        } else {
            pending.add(script);
        }
    }

    /** Called by the page's script; runs on a WebView thread, so each call moves to the UI thread. */
    private class NativeSide {

        @JavascriptInterface
        public void ready() {
            post(() -> {
                pageReady = true;
                List<String> scripts = new ArrayList<>(pending);
                pending.clear();
                for (String script : scripts) {
                    evaluateJavascript(script, null);
                }
            });
        }

        @JavascriptInterface
        public void send(final String name, final String data, final String callbackId) {
            post(() -> {
                BridgeHandler handler = handlers.get(name);
                if (handler == null) {
                    handler = defaultHandler;
                }
                CallBackFunction answer = response -> {
                    if (callbackId != null) {
                        run("window.WebViewJavascriptBridge._handleResponse("
                                + JSONObject.quote(callbackId) + "," + quote(response) + ");");
                    }
                };
                if (handler != null) {
                    handler.handler(data, answer);
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            post(() -> {
                CallBackFunction callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.onCallBack(data);
                }
            });
        }
    }
}
