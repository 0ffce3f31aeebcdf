/*
 * Holds the UI colours with built-in defaults and, when given an asset name, replaces each value
 * that the asset's JSON defines. Each colour is parsed on its own, so a bad value only keeps its
 * own default. An asset that can't be read or parsed keeps all defaults.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Color;

import com.privebex.sdk.core.SdkLogger;

import org.json.JSONObject;

/** Colours of the built-in UI: defaults, overridden by the theme asset's JSON ("#AARRGGBB"). */
final class Theme {

    int dialogBackdrop = 0x99000000;
    int cardBackground = 0xFFFFFFFF;
    int primaryText = 0xFF202124;
    int secondaryText = 0xFF5F6368;
    int accentButton = 0xFF1A73E8;
    int accentButtonText = 0xFFFFFFFF;
    int secondaryButton = 0xFFFFFFFF;
    int secondaryButtonText = 0xFF1A73E8;
    int aurora = 0xFF10233F;
    /**
     * A fraction, not a percent: 0.86 means 86% of the width.
     */
    float cardWidthPercent = 0.86f;

    static Theme load(Context context, String assetName) {
        Theme t = new Theme();
        // With no asset name, every default stays.
        if (assetName == null || assetName.isEmpty()) return t;
        try {
            JSONObject j = new JSONObject(StringsOverride.readAsset(context, assetName));
            t.dialogBackdrop = color(j, "dialogBackdrop", t.dialogBackdrop);
            t.cardBackground = color(j, "cardBackground", t.cardBackground);
            t.primaryText = color(j, "primaryText", t.primaryText);
            t.secondaryText = color(j, "secondaryText", t.secondaryText);
            t.accentButton = color(j, "accentButton", t.accentButton);
            t.accentButtonText = color(j, "accentButtonText", t.accentButtonText);
            t.secondaryButton = color(j, "secondaryButton", t.secondaryButton);
            t.secondaryButtonText = color(j, "secondaryButtonText", t.secondaryButtonText);
            t.aurora = color(j, "aurora", t.aurora);
            // optDouble returns the current default when the key is missing or not numeric.
            t.cardWidthPercent = (float) j.optDouble("cardWidthPercent", t.cardWidthPercent);
        } catch (Exception e) {
            SdkLogger.w("theme asset not applied: " + e.getClass().getSimpleName());
        }
        return t;
    }

    /** A missing or unparsable colour keeps the default. */
    private static int color(JSONObject j, String key, int fallback) {
        try {
            // A missing key makes getString throw, which leads to the fallback. Color.parseColor
            // accepts "#RRGGBB" as well as "#AARRGGBB"; e.g. "#80000000" gives 0x80000000, black
            // at about half alpha.
            return Color.parseColor(j.getString(key));
        } catch (Exception e) {
            return fallback;
        }
    }
}
