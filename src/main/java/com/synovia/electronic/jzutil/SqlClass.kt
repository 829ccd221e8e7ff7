package com.synovia.electronic.jzutil

import com.zalrotia.lib.mmySql.ZalroTiaHelper

/**
 * The storage the JzUtil extensions share: item_File is the database JzUtil.setUp opens, and each
 * rout is a table of name/data rows like its `file` table.
 */
class SqlClass {
    lateinit var item_File: ZalroTiaHelper

    fun createRout(name: String) {
        item_File.exsql("CREATE TABLE IF NOT EXISTS `$name` (name VARCHAR PRIMARY KEY, data VARCHAR)")
    }

    companion object {
        val controlInstance = SqlClass()
    }
}
