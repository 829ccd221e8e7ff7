package com.zalrotia.lib.mmySql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An SQLite database of the given name in the app's database folder.
 */
public class ZalroTiaHelper {
    private final SQLiteDatabase db;

    public ZalroTiaHelper(Context context, String name) {
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /** Runs one statement; args fill its ? placeholders. */
    public void exsql(String sql, Object... args) {
        db.execSQL(sql, args);
    }

    /** Calls result once for each row, the cursor standing on that row. */
    public void query(String sql, Sql_Result result) {
        query(sql, null, result);
    }

    public void query(String sql, String[] args, Sql_Result result) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                result.result(cursor);
            }
        }
    }
}
