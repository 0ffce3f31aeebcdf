package com.privebex.sdk;

/** Receives every SDK event on the main thread, as a name and a JSON payload. */
public interface PriveBexSdkListener {
    void onEvent(String name, String json);
}
