package com.privebex.sdk;

/** The bootstrap UI the core drives; called on the main thread. */
public interface PriveBexSdkUiDelegate {
    void showBootstrapError(String payloadJson);

    void hideBootstrapUi();

    void showTip(String tip);
}
