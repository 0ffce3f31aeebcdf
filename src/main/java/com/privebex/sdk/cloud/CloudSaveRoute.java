package com.privebex.sdk.cloud;

/** Where cloud saves are loaded from and saved to. */
public interface CloudSaveRoute {

    interface LoadCallback {
        /** status is "OK", "NOT_FOUND", "LOAD_UNCERTAIN" or "ERROR". */
        void onResult(String status, String remoteSnapshot, String remoteDataChecksum,
                      String errorCode, boolean retryable);
    }

    interface SaveCallback {
        void onResult(boolean ok, String errorCode, boolean retryable);
    }

    void load(String key, LoadCallback callback);

    void save(String key, String payload, SaveCallback callback);
}
