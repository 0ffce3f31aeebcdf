/*
 * Persists OrderContext records in one SQLite table keyed by transaction_key, opened through
 * SQLiteOpenHelper on the application context. Writes replace whole rows, and lookups fetch one
 * row by transaction key, order number or token hash. List queries return rows oldest first by
 * created_at. reduceToAudit strips the sealed token, reward and projection but keeps keys and
 * states; delete removes the row. Database errors are caught here: writes log and return, lookups
 * return null, and lists return what was read so far, so callers cannot tell a failure from a
 * missing row.
 */
package com.privebex.sdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地订单上下文表（SQLite）· 只提供持久化原语。
 */
public final class OrderContextStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "chsdk_orders.db";
    /**
     * Version 2 added payment_backend_mode. Raising this number makes SQLiteOpenHelper call
     * onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 2;
    private static final String TABLE = "order_context";

    public OrderContextStore(Context context) {
        // The application context is kept, so the helper never holds a passed Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a file that already has the table. created_at and
        // updated_at have no default, so every insert must supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "transaction_key TEXT PRIMARY KEY,"
                + "source TEXT NOT NULL,"
                + "product_id TEXT NOT NULL,"
                + "product_kind TEXT NOT NULL,"
                + "payment_backend_mode TEXT NOT NULL DEFAULT '',"
                + "order_no TEXT,"
                + "purchase_token_sealed TEXT,"
                + "purchase_token_hash TEXT,"
                + "order_id TEXT,"
                + "reward_json TEXT,"
                + "grant_id TEXT,"
                + "projection_json TEXT,"
                + "result_state TEXT NOT NULL,"
                + "purchase_state INTEGER NOT NULL DEFAULT 0,"
                + "attempt_count INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a version 1 database runs the ALTER once, while a version 2 database skips it.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN payment_backend_mode TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
                // 已存在也会失败，按照幂等升级语义继续运行。
            }
        }
    }

    public void upsert(OrderContext context) {
        ContentValues values = new ContentValues();
        values.put("transaction_key", context.transactionKey);
        values.put("source", context.source);
        values.put("product_id", context.productId);
        values.put("product_kind", context.productKind);
        values.put("payment_backend_mode", context.paymentBackendMode);
        values.put("order_no", context.orderNo);
        values.put("purchase_token_sealed", context.purchaseTokenSealed);
        values.put("purchase_token_hash", context.purchaseTokenHash);
        values.put("order_id", context.orderId);
        values.put("reward_json", context.rewardJson);
        values.put("grant_id", context.grantId);
        values.put("projection_json", context.projectionJson);
        values.put("result_state", context.resultState);
        values.put("purchase_state", context.purchaseState);
        values.put("attempt_count", context.attemptCount);
        values.put("created_at", context.createdAt);
        values.put("updated_at", context.updatedAt);
        try {
            // CONFLICT_REPLACE removes any row with the same transaction_key and inserts this one.
            // Every column is overwritten, including with nulls, so callers must pass a complete
            // context. A failure is only logged.
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            SdkLogger.e("order context persist failed", e);
        }
    }

    public OrderContext find(String transactionKey) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null,
                    "transaction_key=?", new String[]{transactionKey}, null, null, null);
            // transaction_key is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        } catch (Exception e) {
            SdkLogger.e("order context query failed", e);
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    public OrderContext findByOrderNo(String orderNo) {
        Cursor cursor = null;
        try {
            // order_no is not unique; with several matches, the first row SQLite returns is used.
            // Errors here are swallowed without logging.
            cursor = getReadableDatabase().query(TABLE, null,
                    "order_no=?", new String[]{orderNo}, null, null, null);
            if (cursor.moveToFirst()) return fromCursor(cursor);
        } catch (Exception ignored) {
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    public OrderContext findByTokenHash(String tokenHash) {
        // A null or empty hash never matches and is never bound as a query argument.
        if (tokenHash == null || tokenHash.isEmpty()) return null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null,
                    "purchase_token_hash=?", new String[]{tokenHash}, null, null, null);
            if (cursor.moveToFirst()) return fromCursor(cursor);
        } catch (Exception ignored) {
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    public List<OrderContext> loadUnfinished() {
        // Unfinished means any state other than COMPLETED, including HOST_HANDLED.
        return loadByWhere("result_state != ?", new String[]{OrderContext.STATE_COMPLETED});
    }

    public List<OrderContext> loadByStates(List<String> states) {
        // Builds one placeholder per state. For example, [VERIFIED, HOST_HANDLED] gives
        // result_state IN (?,?) with those two bound arguments, so no state string is spliced into
        // the SQL.
        StringBuilder where = new StringBuilder("result_state IN (");
        List<String> args = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            if (i > 0) where.append(',');
            where.append('?');
            args.add(states.get(i));
        }
        where.append(')');
        return loadByWhere(where.toString(), args.toArray(new String[0]));
    }

    private List<OrderContext> loadByWhere(String where, String[] args) {
        List<OrderContext> out = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ascending created_at returns the oldest orders first.
            cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, "created_at ASC");
            while (cursor.moveToNext()) out.add(fromCursor(cursor));
        } catch (Exception e) {
            // If reading fails midway, the rows already added are still returned.
            SdkLogger.e("order context load failed", e);
        } finally {
            closeQuietly(cursor);
        }
        return out;
    }

    /** 压缩为审计摘要：清空 token 密文、奖励与投影字段，并刷新 updatedAt。 */
    public void reduceToAudit(String transactionKey) {
        ContentValues values = new ContentValues();
        values.putNull("purchase_token_sealed");
        values.putNull("reward_json");
        values.putNull("projection_json");
        // updated_at is written here in epoch milliseconds.
        values.put("updated_at", System.currentTimeMillis());
        try {
            // Token hash, order ids, grant id and states are kept. An unknown key updates zero
            // rows and reports nothing.
            getWritableDatabase().update(TABLE, values,
                    "transaction_key=?", new String[]{transactionKey});
        } catch (Exception e) {
            SdkLogger.e("order context audit reduce failed", e);
        }
    }

    public void delete(String transactionKey) {
        try {
            // Deleting a key that does not exist is not an error.
            getWritableDatabase().delete(TABLE, "transaction_key=?", new String[]{transactionKey});
        } catch (Exception e) {
            SdkLogger.e("order context delete failed", e);
        }
    }

    /**
     * getColumnIndexOrThrow fails on any missing column except payment_backend_mode, which is read
     * leniently so rows from tables without it still load.
     */
    private static OrderContext fromCursor(Cursor c) {
        return new OrderContext(
                c.getString(c.getColumnIndexOrThrow("transaction_key")),
                c.getString(c.getColumnIndexOrThrow("source")),
                c.getString(c.getColumnIndexOrThrow("product_id")),
                c.getString(c.getColumnIndexOrThrow("product_kind")),
                cursorString(c, "payment_backend_mode"),
                c.getString(c.getColumnIndexOrThrow("order_no")),
                c.getString(c.getColumnIndexOrThrow("purchase_token_sealed")),
                c.getString(c.getColumnIndexOrThrow("purchase_token_hash")),
                c.getString(c.getColumnIndexOrThrow("order_id")),
                c.getString(c.getColumnIndexOrThrow("reward_json")),
                c.getString(c.getColumnIndexOrThrow("grant_id")),
                c.getString(c.getColumnIndexOrThrow("projection_json")),
                c.getString(c.getColumnIndexOrThrow("result_state")),
                c.getInt(c.getColumnIndexOrThrow("purchase_state")),
                c.getInt(c.getColumnIndexOrThrow("attempt_count")),
                c.getLong(c.getColumnIndexOrThrow("created_at")),
                c.getLong(c.getColumnIndexOrThrow("updated_at")));
    }

    private static String cursorString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // An absent column gives an empty string. A present but NULL value gives null, which the
        // OrderContext constructor turns into an empty string.
        return index < 0 ? "" : c.getString(index);
    }

    private static void closeQuietly(Cursor c) {
        if (c != null) {
            // Close failures are ignored, so they cannot hide the query's result or error.
            try { c.close(); } catch (Exception ignored) { }
        }
    }
}
