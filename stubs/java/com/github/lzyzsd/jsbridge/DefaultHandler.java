/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no package registry serves.
 * Written from the app's calls (FreeOrdersMapFragment); only the members the app uses.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Takes the page's calls to handler names that are not registered, and answers them with no data.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(null);
        }
    }
}
