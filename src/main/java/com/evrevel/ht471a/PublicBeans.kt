/*
 * Holds the app's shared runtime state and the helpers that frame hex commands, send them to the
 * connected device and wait for replies. send_Command clears Rx, builds a Cmd from hex text and
 * writes it through the home screen. The RSSI and test routines then poll Rx until a well-formed
 * 20-character reply arrives or a whole-second timeout passes. Each retry wrapper records the
 * outcome together with command_Memory() in MysqDatabase. Sent commands are also kept per serial
 * number as JSON in the "Setting" shared preferences through tx_Command_Memory. All of this state
 * lives in one object, so every caller shares it.
 */
package com.evrevel.ht471a

import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

object PublicBeans {

    var demo = false

    var Rx = ""

    /**
     * Attempt counter shared by the three retry wrappers; each wrapper resets it to 1 when it
     * finishes, so two wrappers running at once would share one count.
     */
    var reCommand = 1
    var Tx = ""

    var mProgress: ProgressDialog? = null

    // 首次讀取時從 Setting 載入
    var tx_Command_Memory: String = "NeedInit"
        get() {
            // "NeedInit" is a sentinel, so the preference is read only on the first access. A
            // missing key becomes "", which logdataJSON treats as an empty store.
            if (field == "NeedInit") field = GetPro(Truck_App.getInstance!!, "tx_Command_Memory", "") ?: ""
            return field
        }
        set(value) {
            // Persisting before assigning the field means a stored value always exists once the
            // setter returns, because commit writes synchronously.
            SetPro(Truck_App.getInstance!!, "tx_Command_Memory", value)
            field = value
        }

    var carID = ""

    var systemUID = ""

    var serialNumber = ""

    var wheel = ""

    var rx_Count = ""

    var function = ""

    var ble_connect = ""

    var rssi_value = ""

    var rssi_range = ""

    // Appended on UploadService's real-time thread while the main thread reads it.
    var command_Memory = CopyOnWriteArrayList<String>()

    /**
     * The list is not changed here. A lambda that captures data is queued on
     * UploadService.stackUnit_RealTime, so the entry appears only when that queue runs it.
     */
    fun set_command_Memory(data: String) {
        try {
            val stackUnit: () -> Unit = {
                if (command_Memory.size > 30) {
                    Log.e("command_Memory.size", command_Memory.size.toString())
                    command_Memory.removeAt(0)
                    command_Memory.add(data)
                } else command_Memory.add(data)
            }
            UploadService.stackUnit_RealTime.add(stackUnit)
        } catch (e: Exception) {
            Log.e("set_command_Memory", e.toString())
        }
    }

    //metaData
    var unit = mutableMapOf<String, Int>()

    fun command_Memory(): String {
        // Every entry, the last included, is followed by "\n", so ["a","b"] gives "a\nb\n" and an
        // empty list gives "".
        var sb = StringBuffer()
        command_Memory.forEach { it ->
            sb.append("$it\n")
        }
        return sb.toString()
    }

    /**
     * Resets only the per-reading fields and the unit map; systemUID, serialNumber, Rx, Tx and the
     * stored command memory keep their values.
     */
    fun clear_dataName() {
        carID = ""
        wheel = ""
        rx_Count = ""
        function = ""
        rssi_value = ""
        unit.clear()
    }

    //記憶Setting
    fun SetPro(context: Context, key: String, value: String) {
        // All three preference helpers use the same private "Setting" file; ClearPro wipes every
        // key in it, tx_Command_Memory included.
        context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString(key, value)
            .commit()
    }

    /**
     * The third parameter is the default returned when the key is absent, not a value to store.
     */
    fun GetPro(context: Context, key: String, value: String): String? {
        return context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString(key, value)
    }

    fun ClearPro(context: Context) {
        context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun testJSON() {
        val arrayData: MutableList<Logdata> = mutableListOf(
            Logdata("carID", "systemUID", "serialNumber", "value"),
            Logdata("carID", "systemUID", "serialNumber", "value"),
            Logdata("carID", "systemUID", "serialNumber", "value")
        )

        // Round-trips three dummy records through Gson with a TypeToken so the generic
        // ArrayList<Logdata> type survives deserialization, then logs the first car_id.
        val json = Gson().toJson(arrayData)
        var data: ArrayList<Logdata> =
            Gson().fromJson(json, object : TypeToken<ArrayList<Logdata>>() {}.type)
        Log.e("GsonString", data[0].car_id)
    }

    fun logdataJSON(logdata: String) {
        //是否有資料
        var arrayData = ArrayList<Logdata>()
        // An empty store starts a new one-element list. Otherwise the stored JSON is parsed and
        // the log line is merged into it by serial number.
        if (tx_Command_Memory == "") {
            //新增資料
            arrayData.add(
                Logdata(
                    car_id = carID,
                    uid = systemUID,
                    serial = serialNumber,
                    tx = logdata
                )
            )
        } else {
            arrayData = Gson().fromJson(
                tx_Command_Memory,
                object : TypeToken<ArrayList<Logdata>>() {}.type
            )

            //修改同serial資料
            val sameSerial = arrayData.filter { it.serial == serialNumber }
            if (sameSerial.isEmpty()) {
                //新增資料
                arrayData.add(
                    Logdata(
                        car_id = carID,
                        uid = systemUID,
                        serial = serialNumber,
                        tx = logdata
                    )
                )
            } else {
                // Every record with the current serial gets the line appended after a newline, so
                // tx "A" plus "B" becomes "A\nB"; duplicates sharing a serial all grow together.
                sameSerial.forEach { it.tx = "${it.tx}\n$logdata" }
            }
        }
        val json = Gson().toJson(arrayData)
        // Assigning through the property setter also writes the whole JSON array back to
        // preferences.
        tx_Command_Memory = json
    }

    fun tx_dataType(byteArray: ByteArray?) {
        // Byte.toInt() is signed, so a command byte 0xA0 arrives here as -96. Codes not listed
        // leave function holding its previous label, and a null or one-byte array throws.
        when (byteArray!![1].toInt()) {
            -96 -> function = "設定板車ID"
            -48 -> function = "讀取板車ID"
            -47 -> function = "讀取輪胎ID"
            -95 -> function = "設定輪胎ID"
            -93 -> function = "調換輪胎"
            -90 -> function = "胎溫胎壓狀態"
            -88 -> function = "設定警報值"
            -87 -> function = "讀取警報值"
            -86 -> function = "設定輪軸"
            -85 -> function = "讀取輪軸"
            -32 -> function = "時間校正"
            -31 -> function = "關閉蜂鳴器"
            -30 -> function = "讀取LogData"
            -19 -> function = "讀取TPMS版本"
            -54 -> function = "設定序列號"
            -62 -> function = "讀取序列號"
            -81 -> function = "連線藍芽強度"
            -25 -> function = "設定藍芽強度"
            -28 -> function = "讀取藍芽強度"
        }
    }

    fun rx_dataType(byteArray: ByteArray?) {
        // Same lookup for replies. Two codes (-74 and -75) map to the same label, and unmatched
        // codes leave function unchanged before it is logged.
        when (byteArray!![1].toInt()) {
            -80 -> function = "設定板車ID"
            -32 -> function = "讀取板車ID"
            -31 -> function = "讀取輪胎ID"
            -79 -> function = "設定輪胎ID"
            -77 -> function = "調換輪胎"
            -74 -> function = "胎溫胎壓狀態"
            -75 -> function = "胎溫胎壓狀態"
            -72 -> function = "設定警報值"
            -71 -> function = "讀取警報值"
            -70 -> function = "設定輪軸"
            -69 -> function = "讀取輪軸"
            -16 -> function = "時間校正"
            -15 -> function = "關閉蜂鳴器"
            -14 -> function = "讀取LogData"
            -3 -> function = "讀取TPMS版本"
            -38 -> function = "設定序列號"
            -46 -> function = "讀取序列號"
            -65 -> function = "連線藍芽強度"
            -25 -> function = "設定藍芽強度"
            -12 -> function = "讀取藍芽強度"

            -67 -> function = "資料狀態"
            -66 -> function = "輪軸資料"
            -29 -> function = "Rx接收率"
            -20 -> function = "ERROR_CODE"
        }
        Log.e("rx_dataType", function)
    }

    /**
     * 位元陣列轉16進位
     * @param byteArray 位元陣列
     * @return 16進位字串
     */
    fun byteArrayToHexStr(byteArray: ByteArray?): String? {
        if (byteArray == null) {
            return null
        }
        // Two uppercase characters per byte. The %X conversion prints a negative Byte as its
        // unsigned value, so byteArrayOf(0x0A, -1) gives "0AFF".
        val hex = StringBuilder(byteArray.size * 2)
        for (b in byteArray) {
            hex.append(String.format("%02X", b))
        }
        return hex.toString()
    }

    /**
     * byte to HexString
     * @param mbyte 1Byte
     * @return HexString
     */
    fun bytetoHexString(mbyte: Byte): String {
        var HexString = ""
        try {
            // The inner call gets a non-null array here, so the result is always the two-character
            // form, e.g. -96 → "A0".
            HexString = byteArrayToHexStr(byteArrayOf(mbyte)).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return HexString
    }

    /**
     * 發送命令
     * @param tx 命令
     */
    fun send_Command(tx: String) {
        // Rx is emptied before sending so the polling loops cannot match a reply left over from an
        // earlier command.
        Rx = ""
        var tx = tx
        var tx_msg = ""
        tx = tx.replace(" ", "")
        val data = Cmd()
        // Integer division drops a trailing odd character: "53AF0" gives two pairs, and the final
        // "0" is never sent. Pair i fills Cmd slot i in order.
        val data_cnt = tx.length / 2
        for (i in 0 until data_cnt) {
            tx_msg = tx.substring(i * 2, i * 2 + 2)
            data.setdata(i, FormatConvert.StringHexToByte(tx_msg)[0])
        }
        data.ReadyCmd()
        tx_msg = FormatConvert.ByteToStringbyte(data.getdata())
        // The frame is echoed to the home screen log before it is written, so a write failure
        // still shows a TX line.
        Activity_HomeScreen.getInstance!!.msgShow("---TX:" + FormatConvert.StringToByteMsg(tx_msg) + ",", FormatConvert.DisplayTime() + "---test")
        Activity_HomeScreen.getInstance!!.write(data.getdata(), false)
    }

    /**
     * 開啟藍芽強度機制
     */
    fun re_open_RSSI(): String {
        var rssi_value = open_RSSI()
        // Only a timeout ("false") is retried, for at most three attempts in total. An exception
        // result ("error") or a returned value stops the loop at once.
        while (reCommand < 3 && rssi_value == "false") {
            reCommand += 1
            rssi_value = open_RSSI()
        }
        // These steps run whatever the outcome. updateResult is raised, the counter is reset, and
        // the result is stored: a failure keeps its own text, while any value becomes "success".
        Activity_HomeScreen.getInstance!!.updateResult = true
        reCommand = 1
        PublicBeans.rssi_value = FormatConvert.StringHexToByte(rssi_value)[0].toString()
        if (rssi_value == "false" || rssi_value == "error")
            MysqDatabase.InsertMemory_Command(command_Memory(), rssi_value, true)
        else
            MysqDatabase.InsertMemory_Command(command_Memory(), "success", true)
        return rssi_value
    }

    /**
     * 開啟藍芽強度機制
     */
    fun open_RSSI(): String {
        try {
            // The loops below block the calling thread with Thread.sleep, so these routines must
            // be called off the UI thread.
            send_Command("53 AF FF FF FF FF FF FF FF 0A".replace(" ", ""))
            // The format and parse round trip keeps millisecond precision, so st_date equals the
            // send time.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
            val curDate = Date(System.currentTimeMillis())
            val str_end = formatter.format(curDate)
            val st_date = formatter.parse(str_end)

            while (true) {
                val curD = Date(System.currentTimeMillis())
                val str_now = formatter.format(curD)
                val datePoor = getDatePoor(formatter.parse(str_now), st_date)
                // getDatePoor counts whole seconds, so 3999 ms gives 3 and the loop keeps waiting;
                // at 4000 ms it gives 4 and returns "false".
                if (datePoor > 3) {
                    return "false"
                }
                // A reply counts only when it is exactly 20 hex characters (10 bytes), starts with
                // "53" and ends with "0A". Frames with any other code in characters 2–3 are
                // ignored and polling continues.
                if (Rx.length == 20) {
                    if (Rx.substring(0, 2) == "53" && Rx.substring(18, 20) == "0A") {
                        when (Rx.substring(2, 4)) {
                            "BF" -> {
                                // Returns the third byte as two hex characters. re_open_RSSI
                                // stores it in the shared rssi_value field, whose name this local
                                // hides, via PublicBeans.
                                return Rx.substring(4, 6)
                            }
                        }
                    }
                }
                Thread.sleep(1)
            }
        } catch (e: Exception) {
            return "error"
        }
    }

    /**
     * 更改藍芽強度機制
     */
    fun re_Write_RSSI(rssi: String): String {
        var rssi_value = write_RSSI(rssi)
        while (reCommand < 3 && rssi_value == "false") {
            reCommand += 1
            rssi_value = write_RSSI(rssi)
        }
        Activity_HomeScreen.getInstance!!.updateResult = true
        reCommand = 1
        if (rssi_value == "false" || rssi_value == "error")
            MysqDatabase.InsertMemory_Command(command_Memory(), rssi_value, true)
        else
            MysqDatabase.InsertMemory_Command(command_Memory(), "success", true)
        return rssi_value
    }

    fun write_RSSI(rssi: String): String {
        try {
            // The "RSSI" placeholder is replaced by the caller's text as given. Only a
            // two-hex-character argument keeps the frame at 10 bytes.
            send_Command("53 E7 RSSI FF FF FF FF FF FF 0A".replace("RSSI", rssi).replace(" ", ""))
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
            val curDate = Date(System.currentTimeMillis())
            val str_end = formatter.format(curDate)
            val st_date = formatter.parse(str_end)

            while (true) {
                val curD = Date(System.currentTimeMillis())
                val str_now = formatter.format(curD)
                val datePoor = getDatePoor(formatter.parse(str_now), st_date)
                if (datePoor > 3) {
                    return "false"
                }
                if (Rx.length == 20) {
                    if (Rx.substring(0, 2) == "53" && Rx.substring(18, 20) == "0A") {
                        when (Rx.substring(2, 4)) {
                            "E7" -> {
                                // Success is the matching code echoed back; the reply's value
                                // bytes are not checked.
                                return "true"
                            }
                        }
                    }
                }
                Thread.sleep(1)
            }
        } catch (e: Exception) {
            return "error"
        }
    }

    /**
     * 讀取藍芽強度機制
     */
    fun re_read_RSSI(): String {
        var rssi_value = read_RSSI()
        while (reCommand < 3 && rssi_value == "false") {
            reCommand += 1
            rssi_value = read_RSSI()
        }
        Activity_HomeScreen.getInstance!!.updateResult = true
        reCommand = 1
        if (rssi_value == "false" || rssi_value == "error")
            MysqDatabase.InsertMemory_Command(command_Memory(), rssi_value, true)
        else
            MysqDatabase.InsertMemory_Command(command_Memory(), "success", true)
        return rssi_value
    }

    fun read_RSSI(): String {
        try {
            send_Command("53 E4 FF FF FF FF FF FF FF 0A".replace(" ", ""))
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
            val curDate = Date(System.currentTimeMillis())
            val str_end = formatter.format(curDate)
            val st_date = formatter.parse(str_end)
            while (true) {
                val curD = Date(System.currentTimeMillis())
                val str_now = formatter.format(curD)
                val datePoor = getDatePoor(formatter.parse(str_now), st_date)
                if (datePoor > 3) {
                    return "false"
                }
                if (Rx.length == 20) {
                    if (Rx.substring(0, 2) == "53" && Rx.substring(18, 20) == "0A") {
                        when (Rx.substring(2, 4)) {
                            "F4" -> {
                                // Returns the third byte of the reply as two hex characters, the
                                // same way open_RSSI does.
                                return Rx.substring(4, 6)
                            }
                        }
                    }
                }
                Thread.sleep(1)
            }
        } catch (e: Exception) {
            return "error"
        }
    }


    /**
     * 測試用發送命令
     * @param tx 命令
     */
    fun send_test_Command(tx: String, end_time: Double) {
        // The dialog is indeterminate and cannot be cancelled; only the dismiss calls in
        // test_Command close it.
        mProgress = ProgressDialog.show(
            Activity_HomeScreen.getInstance,
            null,
            Activity_HomeScreen.getInstance!!.getString(R.string.processing),
            true,
            false
        )
        // The background thread keeps the blocking poll off the UI thread. test_Command's return
        // value is discarded here.
        Thread(Runnable { test_Command(tx, end_time) }).start()
    }

    fun test_Command(tx: String, end_time: Double): String {
        Log.e("test_Command", end_time.toString())
        try {
            send_Command(tx.replace(" ", ""))
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
            val curDate = Date(System.currentTimeMillis())
            val str_end = formatter.format(curDate)
            val st_date = formatter.parse(str_end)
            while (true) {
                val curD = Date(System.currentTimeMillis())
                val str_now = formatter.format(curD)
                val datePoor = getDatePoor(formatter.parse(str_now), st_date)
                // The timeout is longer here: the loop exits only when at least 7 whole seconds
                // have passed.
                if (datePoor > 6) {
                    Activity_HomeScreen.getInstance!!.updateResult = true
                    Activity_HomeScreen.getInstance!!.runOnUiThread { mProgress!!.dismiss() }
                    return "false"
                }
                if (Rx.length == 20) {
                    // Any correctly framed reply ends the wait, whatever its command code, and the
                    // raw 20-character frame is returned.
                    if (Rx.substring(0, 2) == "53" && Rx.substring(18, 20) == "0A") {
                        Activity_HomeScreen.getInstance!!.runOnUiThread { mProgress!!.dismiss() }
                        Activity_HomeScreen.getInstance!!.updateResult = true
                        return Rx
                    }
                }
                Thread.sleep(1)
            }
        } catch (e: Exception) {
            // Every exit path dismisses the dialog on the UI thread and raises updateResult, so
            // the screen never keeps the spinner after a failure.
            Activity_HomeScreen.getInstance!!.runOnUiThread { mProgress!!.dismiss() }
            Activity_HomeScreen.getInstance!!.updateResult = true
            return "error"
        }
    }

    fun getDatePoor(endDate: Date, nowDate: Date): Double {
        val diff = endDate.time - nowDate.time
        // Long division truncates before the conversion, so 2500 ms yields 2.0. A clock set
        // backwards gives a negative value and prolongs the wait.
        return (diff / 1000).toDouble()
    }

    /**
     * 16進位轉字串
     * @param hexStr 16進位字串
     * @return 字串
     */
    fun hexToAscii(hexStr: String): String {
        val output = StringBuilder("")

        var i = 0
        // Each two-character pair becomes one char code, so "4142" gives "AB". An odd-length input
        // throws on the last substring, and non-hex pairs throw NumberFormatException.
        while (i < hexStr.length) {
            val str = hexStr.substring(i, i + 2)
            output.append(Integer.parseInt(str, 16).toChar())
            i += 2
        }

        return output.toString()
    }
}
