package com.privebex.sdk.config;

/** Config for talking to the game-center server directly. */
public class DirectSdkConfig extends CommonSdkConfig {
    public String apiBaseUrl;
}
