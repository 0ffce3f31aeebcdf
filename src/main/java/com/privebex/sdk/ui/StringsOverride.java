/*
 * Looks up text first in a JSON object read from the asset that the UI configuration names as
 * stringsOverrideAsset, then in the app's string resources, and returns null when neither has the
 * key. The parsed asset is cached in static state together with its name. Each lookup rereads the
 * configuration, and the asset is reloaded only when that name changes.
 */
package com.privebex.sdk.ui;

import android.content.Context;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** UI text: the strings-override asset first, then the string resource of the same name. */
final class StringsOverride {

    private static String loadedAsset;
    private static JSONObject overrides = new JSONObject();

    private StringsOverride() {}

    static String resolve(Context context, String key) {
        // The null fallback tells a missing key apart from an override whose value is "".
        String value = overrides(context).optString(key, null);
        if (value != null) return value;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which maps to null.
        return id == 0 ? null : context.getString(id);
    }

    /** The asset is read once per name; a missing or bad asset gives no overrides. */
    private static synchronized JSONObject overrides(Context context) {
        String asset = PriveBexSdkUiRoot.safePayload(PriveBexSdk.getUiConfiguration())
                .optString("stringsOverrideAsset", "");
        if (asset.equals(loadedAsset)) return overrides;
        // The name is recorded before loading, so an asset that fails to load is not retried until
        // the name changes.
        loadedAsset = asset;
        overrides = new JSONObject();
        if (asset.isEmpty()) return overrides;
        try {
            // If reading or parsing fails, overrides stays the empty object set above.
            overrides = new JSONObject(readAsset(context, asset));
        } catch (Exception e) {
            SdkLogger.w("strings override not applied: " + e.getClass().getSimpleName());
        }
        return overrides;
    }

    static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The bytes are decoded as UTF-8 only after the stream is fully read;
            // try-with-resources closes the stream.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
