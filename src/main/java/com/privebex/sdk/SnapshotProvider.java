package com.privebex.sdk;

/**
 * 游戏侧快照回调接口 · 由 {@link PriveBexSdk#setSnapshotProvider(SnapshotProvider)} 注册。
 */
public interface SnapshotProvider {
    /** 返回当前快照 JSON 明文。 */
    String buildSnapshot();

    /** SDK 拉到远端快照后回调。 */
    void applySnapshot(String remoteJson);
}
