package com.privebex.sdk;

/** The game's own merge of one field; values come and go as JSON text. */
public interface MergeCallback {
    String merge(String field, String localValueJson, String remoteValueJson);
}
