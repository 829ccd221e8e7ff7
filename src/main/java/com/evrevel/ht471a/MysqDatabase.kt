/*
 * Sends SQL insert statements for log and memory records to a remote endpoint by HTTP POST, and
 * keeps failed ones in a local updateResult table for retry. Field values are escaped by sqlText
 * and each statement is posted to ip. Any reply other than success stores the statement
 * hex-encoded in updateResult, trimmed to about 1000 rows. upload_Logdata and upload_updateResult
 * are endless polling loops for background threads: the first flushes the buffered
 * tx_Command_Memory list, and the second resends cached statements and deletes those that succeed.
 */
package com.evrevel.ht471a

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evrevel.ht471a.util.JzClock
import com.synovia.electronic.jzutil.hexToByte
import com.synovia.electronic.jzutil.JzUtil
import com.synovia.electronic.jzutil.toHex
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object MysqDatabase {
    var ip = "https://upload.example/exsql"
    fun create_UID(context: Context) {
        var uid = PublicBeans.GetPro(context,"uid","")
        // A new id is built only when none is stored yet, so once saved the uid stays fixed across
        // launches.
        if(uid == ""){
            Log.e("uid_SetPro","true")
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.TAIWAN)
            //建立年月日時分秒格式
            val date = Date() //建立日期
            val serialNumber = PublicBeans.serialNumber.replaceBefore("BLE","").replace("BLE","")
            // replaceBefore drops everything ahead of the first BLE, leaving the text unchanged if
            // BLE is absent, and replace then removes every BLE, so HT-BLE1234 becomes 1234. The
            // timestamp, with its dashes, colons and space removed, adds 14 digits in
            // yyyyMMddHHmmss order.
            uid = serialNumber+simpleDateFormat.format(date).replace("-","")
                    .replace(":","").replace(" ","")
            PublicBeans.SetPro(context,"uid",uid)
        }
        if(uid != "") PublicBeans.systemUID = uid!!
        Log.e("create_UID",PublicBeans.systemUID)
    }

    //跳脫反斜線與單引號，避免欄位內容破壞SQL字串
    private fun sqlText(value: Any?): String = value.toString().replace("\\", "\\\\").replace("'", "''")

    fun  upload_Logdata(context: Context){ //每60s上傳更新車款名稱、功率設定
        try {
            val clock = JzClock()
            // Never returns on its own and sleeps 100 ms per pass, so it blocks the calling
            // thread; only an exception, such as an interrupt during sleep, ends it.
            while(true){
                // Once clock.stop() passes 60.0 the clock is zeroed and the buffer is flushed; an
                // empty buffer skips the upload.
                if(clock.stop() > 60.0){
                    clock.Zeroing()
                    if(PublicBeans.tx_Command_Memory != "") logdataMemory()
                }
                Thread.sleep(100)
            }
        }catch (e:Exception){
            Log.e("upload_Logdata",e.toString())
        }

    }

    fun  logdataMemory(){
        try {
            val sqlite = OgPublic.getInstance.sqlite
            sqlite.exsql(
                  "CREATE TABLE if not exists updateResult (`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                          "  `sql` varchar NOT NULL\n" +
                          ")"
            )
            // Parses the JSON buffer as a list of Logdata. Malformed JSON throws into the catch
            // below, so the buffer is not cleared and the next cycle tries it again.
            val logdataList: ArrayList<Logdata> = Gson().fromJson(PublicBeans.tx_Command_Memory, object : TypeToken<ArrayList<Logdata>>() {}.type)
            for(value in logdataList){
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.TAIWAN)
                //建立年月日時分秒格式
                val date = Date() //建立日期
                val time = simpleDateFormat.format(date)
                val sql = "insert into " +
                        "`ht471memory`.logdata (car_id,uid,serial,tx,time) " +
                        "values ('${sqlText(value.car_id)}','${sqlText(value.uid)}','${sqlText(value.serial)}','${sqlText(value.tx)}','${time}')"
                val upload_result = JzUtil.postRequest(ip, 15000, sql.toByteArray())
                //上傳失敗時暫存，最多保留約1000筆
                if(upload_result != "success"){
                    // Trims before inserting: if rowids run from 1 to 1200, rows up to 200 are
                    // deleted, leaving 1000 plus the new one.
                    sqlite.exsql("delete  from `updateResult` " +
                            " where rowid <= (select (count(*)-1000) from `updateResult`)")
                    // The statement is stored hex-encoded, so its own quotes cannot clash with the
                    // quoted value of this insert.
                    sqlite.exsql("insert into `updateResult` (sql) values ('${toHex(sql)}')")
                }
            }
            // The buffer is cleared after the loop whether or not each post succeeded, since
            // failed posts were already cached in updateResult.
            PublicBeans.tx_Command_Memory = ""
        }catch (e:Exception){
            Log.e("logdataMemory",e.toString())
        }
    }

    fun  upload_updateResult() {
        try {
            val clock = JzClock()
            while (true) {
                // Each pass after 10.0 on the clock scans the whole cache, newest id first.
                if (clock.stop() > 10.0) {
                    clock.Zeroing()
                    val sqlite = OgPublic.getInstance.sqlite
                    sqlite.exsql(
                              "CREATE TABLE if not exists `updateResult` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                                      "  `sql` varchar NOT NULL\n" +
                                      ")"
                    )

                    sqlite.query("select * from `updateResult` order by id desc") { rs ->

                            val sql = rs.getString(1).hexToByte().toString(Charsets.UTF_8)
                            Log.e("upload_updateResult","true")
                            var upload_result = JzUtil.postRequest(ip, 15000, sql.toByteArray())
                            // Cached statements that do not target ht471memory are deleted
                            // whatever the post returns.
                            if (!sql.contains("ht471memory")) upload_result = "success"
                            if (upload_result == "success")
                                OgPublic.getInstance.sqlite.exsql(
                                            "delete from `updateResult` where  id=" + rs.getString(
                                                    0
                                            )
                                    )


                        }

                }
                Thread.sleep(100)
            }
        }catch (e:Exception){
            e.printStackTrace()
            Log.e("upload_updateResult_err",Unit.toString())
        }
    }


    fun InsertMemory_Command(memory:String,errortype:String,command_clean: Boolean){
        InsertMemory(memory,errortype)
        // command_Memory is cleared only when command_clean is true, after the record has been
        // queued.
        if(command_clean) PublicBeans.command_Memory.clear()
    }

    fun InsertMemory(memory:String, errortype:String){
        try {
            val sqlite = OgPublic.getInstance.sqlite
            sqlite.exsql(
                      "CREATE TABLE if not exists updateResult (`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                              "  `sql` varchar NOT NULL\n" +
                              ")"
            )
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.TAIWAN)//建立年月日時分秒格式
             val date = Date() //建立日期
            val time = simpleDateFormat.format(date)
            // PublicBeans.unit must be valid JSON object text; otherwise JSONObject throws, and
            // the catch logs it without uploading anything.
            val unit = JSONObject(PublicBeans.unit).toString()

            val sql = "insert into " +
                    "`ht471memory`.datamemory (car_id,uid,ble_serial,wheel,unit," +
                    "rx_count,`function`,ble_connect,ble_rssi,errortype,command_memory,time) " +
                    "values ('${sqlText(PublicBeans.carID)}','${sqlText(PublicBeans.systemUID)}','${sqlText(PublicBeans.serialNumber)}'," +
                    "'${sqlText(PublicBeans.wheel)}','${sqlText(unit)}','${sqlText(PublicBeans.rx_Count)}'," +
                    "'${sqlText(PublicBeans.function)}','${sqlText(PublicBeans.ble_connect)}','${sqlText(PublicBeans.rssi_value)}'," +
                    "'${sqlText(errortype)}','${sqlText(memory)}','${time}')"


            // Posting runs on a new thread so the caller is not held up by the network request;
            // failure caching then happens on that thread.
            Thread{
                val upload_result = JzUtil.postRequest(ip, 15000, sql.toByteArray())
                if(upload_result != "success"){
                    sqlite.exsql("delete  from `updateResult` " +
                            " where rowid <= (select (count(*)-1000) from `updateResult`)")
                    sqlite.exsql("insert into `updateResult` (sql) values ('${toHex(sql)}')")
                }
            }.start()
        }catch (e:Exception){
            Log.e("InsertMemory",e.toString())
        }
    }

}
