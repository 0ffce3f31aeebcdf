/*
 * Shows the network and server status words, inserted into the chsdk_status_line template, as one
 * white line on a rounded translucent pill; all text is looked up through StringsOverride.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/** One line under the card with the network and server status. */
final class BlockingStatusDock extends TextView {

    BlockingStatusDock(Context context, PanelMetrics metrics) {
        super(context);
        setSingleLine(true);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.isCompact() ? 11 : 12);
        // On compact screens space(14) and space(6) round to 11 dp and 5 dp.
        int h = UiMetrics.dp(context, metrics.space(14));
        int v = UiMetrics.dp(context, metrics.space(6));
        setPadding(h, v, h, v);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x66000000);
        bg.setCornerRadius(UiMetrics.dp(context, 16));
        setBackground(bg);
        setStatus("unknown", "unknown");
    }

    void setStatus(String network, String server) {
        // chsdk_status_line gets the two resolved words as its format arguments, network first.
        setText(String.format(StringsOverride.resolve(getContext(), "chsdk_status_line"),
                word(network), word(server)));
    }

    private String word(String status) {
        // For example, "online" looks up chsdk_status_online; if nothing matches, the raw status
        // word is shown.
        String text = StringsOverride.resolve(getContext(), "chsdk_status_" + status);
        return text != null ? text : status;
    }
}
