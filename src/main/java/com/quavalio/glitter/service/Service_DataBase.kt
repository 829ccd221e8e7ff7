/*
 * Registers two page functions, exSql and query, that run SQL sent by the page against the
 * database named by GlitterActivity.appData. Each function reads sql and args from the request,
 * writes result (and, for query, data) into the response, and calls finish whether the statement
 * succeeded or threw. The database opens on first use through GlitterActivity.instance(), so an
 * activity must exist by then.
 */
package com.quavalio.glitter.service

import com.quavalio.glitter.GlitterActivity
import com.quavalio.glitter.JavaScriptInterFace
import com.quavalio.glitter.RequestFunction
import com.zalrotia.lib.mmySql.ZalroTiaHelper

/**
 * The page's database: exSql runs one statement, query answers its rows. The page passes the
 * statement as sql and its values as args, which fill the statement's ? placeholders.
 */
object Service_DataBase {
    private val database by lazy {
        ZalroTiaHelper(GlitterActivity.instance().applicationContext, GlitterActivity.appData)
    }

    /**
     * A missing or non-list args gives an empty array; each item becomes its text, so [3, "a"]
     * gives ["3", "a"].
     */
    private fun args(request: RequestFunction): Array<String> =
        (request.receiveValue["args"] as? List<*>)?.map { it.toString() }?.toTypedArray() ?: arrayOf()

    fun create() {
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("exSql") {
            try {
                database.exsql(it.receiveValue["sql"].toString(), *args(it))
                it.responseValue["result"] = true
            } catch (e: Exception) {
                it.responseValue["result"] = false
            }
            it.finish()
        })
        GlitterActivity.addJavacScriptInterFace(JavaScriptInterFace("query") {
            val rows = ArrayList<Map<String, String?>>()
            try {
                database.query(it.receiveValue["sql"].toString(), args(it)) { cursor ->
                    rows.add((0 until cursor.columnCount).associate { i -> cursor.getColumnName(i) to cursor.getString(i) })
                }
            } catch (e: Exception) {
                // result is set only on failure; data still carries the rows gathered before the
                // throw.
                it.responseValue["result"] = false
            }
            it.responseValue["data"] = rows
            it.finish()
        })
    }
}
