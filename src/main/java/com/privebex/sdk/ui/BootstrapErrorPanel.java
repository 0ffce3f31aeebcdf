/*
 * Shows a full-screen blocking overlay for a startup failure. A centered card holds a title, a
 * tip, and Retry and Exit buttons, and a bottom dock shows the network and server status. The
 * parent PriveBexSdkUiRoot drives it through show, hide, onConnectivityChanged and applyInsets.
 * show() picks the text keys from the JSON payload, falling back to StartupErrorCopy and then to
 * generic strings. Retry swaps the panel for the root's progress overlay and calls
 * UiModuleBridge.sdkRetryBootstrap, restoring the panel if that call throws. Exit asks the bridge
 * to stop bootstrap and then leaves the host app. The retryInFlight flag ties retry, exit and hide
 * together.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privebex.sdk.bootstrap.StartupErrorCopy;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

import org.json.JSONObject;

final class BootstrapErrorPanel extends FrameLayout {

    private final Theme theme;
    private final PanelMetrics metrics;
    private final ModalCardShadowView cardShadow;
    private final LinearLayout card;
    private final Button retryButton;
    private final Button exitButton;
    private final TextView titleText;

    private final TextView errorTipText;
    private final BlockingStatusDock statusDock;
    private final CharSequence retryIdleLabel;
    /**
     * True from a retry tap until resetRetryState runs. While it is set, both buttons ignore taps.
     */
    private boolean retryInFlight;

    BootstrapErrorPanel(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        this.metrics = new PanelMetrics(context);
        setBackgroundColor(theme.dialogBackdrop);
        // As a clickable view the panel consumes touches on the backdrop, so they do not reach the
        // views beneath it.
        setClickable(true);
        setFocusable(true);
        // The panel starts hidden and becomes visible only through show() or the retry failure
        // path.
        setVisibility(GONE);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int padH = UiMetrics.dp(context, 28);
        int padTop = UiMetrics.dp(context, 36);
        int padBottom = UiMetrics.dp(context, 28);
        card.setPadding(padH, padTop, padH, padBottom);
        PriveBexSdkUiRoot.setCardBackground(card, theme);

        titleText = new TextView(context);
        titleText.setTextColor(theme.primaryText);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleText.setGravity(Gravity.CENTER);
        titleText.setLetterSpacing(-0.02f);
        titleText.setLineSpacing(0f, 0.35000002f);

        errorTipText = new TextView(context);
        errorTipText.setTextColor(theme.secondaryText);
        errorTipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        errorTipText.setGravity(Gravity.CENTER);
        errorTipText.setLineSpacing(0f, 0.5f);

        // The idle label is kept so resetRetryState can replace the in-progress text with it.
        retryIdleLabel = StringsOverride.resolve(context, "chsdk_retry");
        retryButton = new Button(context);
        retryButton.setText(retryIdleLabel);
        retryButton.setTextColor(theme.accentButtonText);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        retryButton.setAllCaps(false);
        retryButton.setHeight(UiMetrics.dp(context, 44));
        retryButton.setMinHeight(UiMetrics.dp(context, 44));
        retryButton.setMinimumWidth(0);
        retryButton.setMinWidth(0);
        retryButton.setPadding(0, 0, 0, 0);
        // A stroke color of 0 means pillBackground draws no border. Exit gets a 1 dp grey outline
        // instead.
        retryButton.setBackground(pillBackground(theme.accentButton, 0x00000000, context));
        UiMetrics.contentDescription(retryButton, context, "chsdk_cd_retry");
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });

        exitButton = new Button(context);
        exitButton.setText(StringsOverride.resolve(context, "chsdk_exit"));
        exitButton.setTextColor(theme.secondaryButtonText);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        exitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        exitButton.setAllCaps(false);
        exitButton.setHeight(UiMetrics.dp(context, 44));
        exitButton.setMinHeight(UiMetrics.dp(context, 44));
        exitButton.setMinimumWidth(0);
        exitButton.setMinWidth(0);
        exitButton.setPadding(0, 0, 0, 0);
        exitButton.setBackground(pillBackground(theme.secondaryButton, 0xFFDADCE0, context));
        UiMetrics.contentDescription(exitButton, context, "chsdk_cd_exit");
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked();
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(titleText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipLp.setMargins(0, UiMetrics.dp(context, 12), 0, UiMetrics.dp(context, 26));
        content.addView(errorTipText, tipLp);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(
                0, UiMetrics.dp(context, 44), 1f);
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(
                0, UiMetrics.dp(context, 44), 1f);
        exitLp.setMargins(UiMetrics.dp(context, 12), 0, 0, 0);
        actions.addView(retryButton, retryLp);
        actions.addView(exitButton, exitLp);

        content.addView(actions, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        card.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Here the width is computed with zero side insets; applyInsets recomputes it from the
        // real ones.
        addView(card, new LayoutParams(cardWidthPx(context), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cardShadow = new ModalCardShadowView(context);
        cardShadow.setTarget(card);
        // Added at index 0, so the shadow is drawn below the card.
        addView(cardShadow, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        statusDock = new BlockingStatusDock(context, metrics);
        // The dock only displays status, so touches on it fall through to the panel.
        statusDock.setClickable(false);
        statusDock.setFocusable(false);
        addView(statusDock, dockLayoutParams(context, dockBottomDp()));
    }

    private int actionHeightDp() {
        return metrics.space(metrics.isCompact() ? 44f : 48f);
    }

    private int actionMinHeightDp() {
        return Math.max(44, actionHeightDp());
    }

    /**
     * The result is a value in dp, which callers convert to pixels. Compact metrics give a smaller
     * bottom gap than regular ones.
     */
    private int dockBottomDp() {
        return metrics.space(metrics.isCompact() ? 16f : 30f);
    }

    /**
     * Anchors the dock at the bottom center, with its margin converted from dp.
     */
    private static FrameLayout.LayoutParams dockLayoutParams(Context context, int bottomDp) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        lp.bottomMargin = UiMetrics.dp(context, bottomDp);
        return lp;
    }

    private int cardWidthPx(Context context) {
        return UiMetrics.sharedCardWidthPx(context, 0, 0, theme.cardWidthPercent,
                420);
    }

    /**
     * retryInFlight ignores double taps. When the parent is PriveBexSdkUiRoot, the hide() inside
     * triggerProgressUi already resets this state before the bridge is called.
     */
    private void onRetryClicked() {
        if (retryInFlight) {
            return;
        }
        retryInFlight = true;
        // Disabling the button and showing the in-progress label give feedback even when there is
        // no root parent and no progress overlay appears.
        retryButton.setEnabled(false);
        retryButton.setText(StringsOverride.resolve(getContext(), "chsdk_retry_in_progress"));
        // The progress UI is switched on before the bridge call, so it is already in place while
        // the retry is dispatched.
        triggerProgressUi();
        try {
            // Only an exception thrown by this call itself reaches the catch block below. When it
            // returns normally inside a root, the panel stays hidden until show() runs again.
            UiModuleBridge.sdkRetryBootstrap();
        } catch (Throwable t) {
            // Only the exception class name is logged. The button returns to its idle label and,
            // inside the root, the progress makes way for the panel again so the user can try again.
            SdkLogger.w("retry dispatch failed: " + t.getClass().getSimpleName());
            resetRetryState();
            if (getParent() instanceof PriveBexSdkUiRoot) {
                PriveBexSdkUiRoot root = (PriveBexSdkUiRoot) getParent();
                root.loadingOverlay().hide();
                // The visibility is set directly instead of calling show(), so the current title,
                // tip and dock status stay as they were.
                setVisibility(VISIBLE);
                root.updateAuroraVisibility();
            }
        }
    }

    private void onExitClicked() {
        // Exit is ignored while a retry is in flight.
        if (retryInFlight) {
            return;
        }
        // The bridge is told first, then the panel is hidden and the root updated, and only then
        // does HostExit end the host with "bootstrap_quit".
        UiModuleBridge.sdkRequestBootstrapExit("user_exit");
        hide();
        if (getParent() instanceof PriveBexSdkUiRoot) {
            ((PriveBexSdkUiRoot) getParent()).updateAuroraVisibility();
        }
        HostExit.exitNow(getContext(), "bootstrap_quit");
    }

    private void triggerProgressUi() {
        ViewParent parent = getParent();
        // Outside a PriveBexSdkUiRoot nothing changes here. Inside one, the progress is shown
        // before the panel hides, and the aurora update runs after the visibility change it
        // depends on.
        if (parent instanceof PriveBexSdkUiRoot) {
            PriveBexSdkUiRoot root = (PriveBexSdkUiRoot) parent;
            root.loadingOverlay().showRetryProgress();
            hide();
            root.updateAuroraVisibility();
        }
    }

    /**
     * Called from show, hide and the retry failure path, so any path back to a usable panel
     * re-enables Retry with its idle label.
     */
    private void resetRetryState() {
        retryInFlight = false;
        retryButton.setEnabled(true);
        retryButton.setText(retryIdleLabel);
    }

    void show(String payloadJson) {
        JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
        String errorCode = payload.optString("errorCode", "");
        String titleKey = payload.optString("errorTitleKey", "");
        String tipKey = payload.optString("errorTipKey", "");
        // Explicit title and tip keys in the payload take priority. Empty ones are derived from
        // errorCode through StartupErrorCopy.
        if (titleKey.isEmpty()) {
            titleKey = StartupErrorCopy.titleKeyFor(errorCode);
        }
        if (tipKey.isEmpty()) {
            tipKey = StartupErrorCopy.tipKeyFor(errorCode);
        }
        String title = StringsOverride.resolve(getContext(), titleKey);
        String tip = StringsOverride.resolve(getContext(), tipKey);
        // When a key resolves to null, the generic bootstrap error title or tip is used instead.
        titleText.setText(title != null
                ? title
                : StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_title"));
        errorTipText.setText(tip != null
                ? tip
                : StringsOverride.resolve(getContext(), "chsdk_bootstrap_error_tip"));
        // A panel shown again never keeps a stale in-progress label or disabled button.
        resetRetryState();
        // The dock is filled from the last known status, so it is correct before any change event
        // arrives.
        applyConnectivityStatus(PriveBexSdkUi.latestConnectivityStatus());
        setVisibility(VISIBLE);
        animateDockIn();
    }

    void onConnectivityChanged(String payloadJson) {
        // A null or empty update is ignored, so the dock keeps its last status instead of falling
        // back to unknown.
        if (payloadJson == null || payloadJson.isEmpty()) {
            return;
        }
        applyConnectivityStatus(payloadJson);
    }

    private void applyConnectivityStatus(String payloadJson) {
        // Both values stay "unknown" when parsing throws or the keys are missing.
        String networkStatus = "unknown";
        String serverStatus = "unknown";
        try {
            JSONObject payload = PriveBexSdkUiRoot.safePayload(payloadJson);
            networkStatus = payload.optString("networkStatus", "unknown");
            serverStatus = payload.optString("serverStatus", "unknown");
        } catch (Throwable ignored) {
        }
        statusDock.setStatus(networkStatus, serverStatus);
    }

    private void animateDockIn() {
        // The running animation is cancelled before the reset, so repeated show() calls always
        // restart the slide from the offset.
        statusDock.animate().cancel();
        statusDock.setAlpha(0f);
        // The dock starts transparent and slightly lower, then fades in and slides up to rest over
        // 300 ms.
        statusDock.setTranslationY(UiMetrics.dp(getContext(), metrics.space(10f)));
        statusDock.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private Drawable pillBackground(int color, int strokeColor, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(UiMetrics.dp(context, 22));
        // 0x00000000 equals 0, so a fully transparent stroke color skips the border entirely.
        if (strokeColor != 0) {
            drawable.setStroke(UiMetrics.dp(context, 1), strokeColor);
        }
        // A translucent black ripple is layered over the pill background for touch feedback.
        return new RippleDrawable(
                ColorStateList.valueOf(0x22000000), drawable, null);
    }

    void hide() {
        // hide() clears the retry state too, so triggerProgressUi already leaves retryInFlight
        // false.
        resetRetryState();
        statusDock.animate().cancel();
        setVisibility(GONE);
    }

    /**
     * Padding keeps the card and the dock out of the system bars. The card width is recomputed
     * against the side insets.
     */
    void applyInsets(WindowInsets insets) {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        LayoutParams lp = (LayoutParams) card.getLayoutParams();
        // Only when the card has layout params is its width updated to fit between the current
        // side insets.
        if (lp != null) {
            lp.width = UiMetrics.sharedCardWidthPx(getContext(),
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight(),
                    theme.cardWidthPercent, 420);
            card.setLayoutParams(lp);
        }
        applyDockLayout();
    }

    private void applyDockLayout() {
        LayoutParams lp = (LayoutParams) statusDock.getLayoutParams();
        if (lp == null) {
            // Fresh params are built if the dock has none, so the layout below always has
            // something to write to.
            lp = dockLayoutParams(getContext(), dockBottomDp());
        }
        // Gravity and size are rewritten on every call, so any change to the dock's params
        // elsewhere is reset to bottom-center wrap-content.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        // The bottom padding already holds the inset, so the margin is dockBottomDp() alone.
        lp.bottomMargin = UiMetrics.dp(getContext(), dockBottomDp());
        statusDock.setLayoutParams(lp);
    }

}
