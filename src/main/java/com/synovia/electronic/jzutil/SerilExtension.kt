/*
 * Keeps objects as Gson JSON, Base64-encoded, in rows keyed by name in a table named by rout or
 * the receiver, all through SqlClass.controlInstance.item_File. Errors are printed and turned into
 * false, null or an empty list.
 */
package com.synovia.electronic.jzutil

import android.database.Cursor
import android.util.Base64

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrotia.lib.mmySql.Sql_Result

inline fun <reified T>  T.storeObject(name:String,rout:String="file"):Boolean{

    return try{
        SqlClass.controlInstance.createRout(rout)

        // Quotes in name are doubled, so it's becomes it''s; the reified TypeToken keeps generic
        // arguments such as List<String> for Gson.
        SqlClass.controlInstance.item_File.exsql("insert or replace into $rout (name,data) values ('${name.replace("'", "''")}','${Base64.encodeToString(Gson().toJson(this,object : TypeToken<T>(){}.type).toByteArray(), Base64.NO_WRAP)}')")

        true
    }catch (e:Exception){
        e.printStackTrace()
        false
    }
}
inline fun <reified T> String.getObject(rout:String="file"):T?{
    return try{
        var bData=""
        SqlClass.controlInstance.item_File.query("select data from $rout where name='${this.replace("'", "''")}'",object : Sql_Result{
            override fun result(cursor: Cursor) {
                // If several rows come back, the last one's data is kept.
                bData=String(Base64.decode(cursor.getString(0), Base64.DEFAULT))
            }
        })
        Gson().fromJson<T>(bData,object : TypeToken<T>(){}.type)

    }catch (e:Exception){
        e.printStackTrace()
        null
    }

}

fun String.deleteObject(rout:String="file"):Boolean?{
    return try {
        SqlClass.controlInstance.item_File.exsql("delete from $rout where name='${this.replace("'", "''")}'")
        true
    }catch (e:Exception){
        e.printStackTrace()
        null
    }


}
fun String.listObject(limit:Int=0): ArrayList<JsonObject> {
    return try {
        val data= arrayListOf<JsonObject>()
        // The receiver is the table name; with limit 5 on file the query is select * from file
        // limit 0,5, and 0 adds no limit.
        SqlClass.controlInstance.item_File.query("select * from $this ${if(limit==0){""}else{"limit 0,$limit"}}",object :Sql_Result{
            override fun result(cursor: Cursor) {
                // Column 0 is read as the name and column 1 as the Base64 data, matching the
                // column order of the file table.
                data.add(JsonObject(cursor.getString(0),String(Base64.decode(cursor.getString(1), Base64.DEFAULT))))

            }
        })
        data
    }catch (e:Exception){
        e.printStackTrace()
        arrayListOf()
    }

}
fun String.deleteSerialRout():Boolean{
    return try {

        SqlClass.controlInstance.item_File.exsql(
                "DROP TABLE " + this + ";\n"
        )
        true
    }catch (e:java.lang.Exception){
        e.printStackTrace()
        false
    }

}
