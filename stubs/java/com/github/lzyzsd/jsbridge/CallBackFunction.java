/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no package registry serves.
 * Written from the app's calls (FreeOrdersMapFragment); only the members the app uses.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Carries the answer to a call across the bridge.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
