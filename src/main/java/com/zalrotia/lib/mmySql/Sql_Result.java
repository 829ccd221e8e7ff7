/*
 * Callback that receives an Android database Cursor to read rows from.
 */
package com.zalrotia.lib.mmySql;

import android.database.Cursor;

public interface Sql_Result {
    public void result(Cursor res);
}
