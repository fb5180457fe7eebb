package com.qualeno.mylib.customListeners;

/**
 * Tells a screen that a device link came up or went down.
 */
public interface ConnectionListener {

    void connected();

    void disconnected();
}
