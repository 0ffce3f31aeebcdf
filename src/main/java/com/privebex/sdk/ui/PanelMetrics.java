package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.Configuration;

/** Spacing of the panel; short or narrow screens are compact and get tighter spacing. */
final class PanelMetrics {

    private final boolean compact;

    PanelMetrics(Context context) {
        Configuration c = context.getResources().getConfiguration();
        compact = c.screenHeightDp < 480 || c.screenWidthDp < 360;
    }

    boolean isCompact() {
        return compact;
    }

    /** A spacing in dp, scaled down on compact screens. */
    int space(float dp) {
        return Math.round(compact ? dp * 0.75f : dp);
    }
}
