/*
 * Pixel conversions for the built-in UI, using the display density, plus a helper that sets a
 * content description from StringsOverride.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.view.View;

final class UiMetrics {

    private UiMetrics() {}

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The screen width between the side insets times percent, at most maxDp. */
    static int sharedCardWidthPx(Context context, int insetL, int insetR, float percent, int maxDp) {
        int available = context.getResources().getDisplayMetrics().widthPixels - insetL - insetR;
        // Example: width 1080 px, no insets, percent 0.86, maxDp 480 at density 2.75 gives
        // min(929, 1320) = 929.
        return Math.min(Math.round(available * percent), dp(context, maxDp));
    }

    static void contentDescription(View view, Context context, String key) {
        String text = StringsOverride.resolve(context, key);
        // An unresolved key leaves the view's current description in place.
        if (text != null) view.setContentDescription(text);
    }
}
