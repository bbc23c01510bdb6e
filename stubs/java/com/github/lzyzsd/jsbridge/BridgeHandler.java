/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no package registry serves.
 * Written from the app's calls (FreeOrdersMapFragment); only the members the app uses.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Java side of a named handler that the page's JavaScript calls.
 */
public interface BridgeHandler {

    /**
     * @param data     what the page sent (a string, or null)
     * @param function answers the page's call
     */
    void handler(String data, CallBackFunction function);
}
