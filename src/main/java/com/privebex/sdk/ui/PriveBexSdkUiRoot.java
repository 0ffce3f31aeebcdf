/*
 * Stacks three full-size children (aurora background, loading overlay, error panel) and styles
 * them with one Theme loaded from the UI configuration's themeAsset. Whenever a child's visibility
 * changes, updateAuroraVisibility must be called, because the root and the aurora follow the
 * children only through that call.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.privebex.sdk.PriveBexSdk;

import org.json.JSONObject;

/** Full-screen host of the built-in UI; it and its aurora show only while a child does. */
final class PriveBexSdkUiRoot extends FrameLayout {

    final BootstrapErrorPanel panel;
    private final LoadingOverlay overlay;
    private final View aurora;

    PriveBexSdkUiRoot(Context context) {
        super(context);
        // The theme is read once here; a changed themeAsset only affects a root built later.
        Theme theme = Theme.load(context,
                safePayload(PriveBexSdk.getUiConfiguration()).optString("themeAsset", ""));
        aurora = new View(context);
        aurora.setBackgroundColor(theme.aurora);
        overlay = new LoadingOverlay(context, theme);
        panel = new BootstrapErrorPanel(context, theme);
        // Add order is draw order: the panel sits above the overlay, and both sit above the
        // aurora.
        addView(aurora, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Sets the starting root visibility from the children's initial state.
        updateAuroraVisibility();
    }

    LoadingOverlay loadingOverlay() {
        return overlay;
    }

    void updateAuroraVisibility() {
        int v = panel.getVisibility() == VISIBLE || overlay.getVisibility() == VISIBLE
                ? VISIBLE : GONE;
        aurora.setVisibility(v);
        // A GONE root takes no touches, so the game underneath stays usable.
        setVisibility(v);
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The insets go to the panel and are returned unchanged.
        panel.applyInsets(insets);
        return insets;
    }

    static JSONObject safePayload(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Any exception, not only JSONException, yields an empty object, so missing or bad
            // configuration text reads as having no keys.
            return new JSONObject();
        }
    }

    static void setCardBackground(View view, Theme theme) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.cardBackground);
        bg.setCornerRadius(UiMetrics.dp(view.getContext(), 24));
        view.setBackground(bg);
    }
}
