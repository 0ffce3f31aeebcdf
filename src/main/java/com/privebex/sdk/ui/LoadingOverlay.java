/*
 * Builds a full-screen backdrop with a centred card that holds a themed spinner and the
 * chsdk_retry_in_progress label; it stays hidden until showRetryProgress. Its own visibility is
 * its only state. Showing or hiding it does not change the root's visibility, which only
 * PriveBexSdkUiRoot.updateAuroraVisibility recomputes.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Spinner card shown while a retry of bootstrap runs. */
final class LoadingOverlay extends FrameLayout {

    LoadingOverlay(Context context, Theme theme) {
        super(context);
        setBackgroundColor(theme.dialogBackdrop);
        // Starts GONE so the overlay alone does not make a freshly built root visible.
        setVisibility(GONE);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int pad = UiMetrics.dp(context, 24);
        card.setPadding(pad, pad, pad, pad);
        PriveBexSdkUiRoot.setCardBackground(card, theme);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        // Tints the spinner with the theme's accent colour.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(theme.accentButton));
        card.addView(spinner);
        TextView label = new TextView(context);
        label.setText(StringsOverride.resolve(context, "chsdk_retry_in_progress"));
        label.setTextColor(theme.primaryText);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setPadding(0, UiMetrics.dp(context, 12), 0, 0);
        card.addView(label);
        // WRAP_CONTENT with CENTER gravity keeps the card at its natural size in the middle of the
        // backdrop.
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    void showRetryProgress() {
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }
}
