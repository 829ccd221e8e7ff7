/*
 * Hosts a debug page inside Activity_HomeScreen that shows the activity's message log and sends
 * hand-typed hex strings or fixed preset commands to it. Typed or preset bytes are packed into a
 * Cmd, passed to ReadyCmd, echoed into the log through msgShow and written through the activity's
 * write method. RSSI reads and writes run on background threads and report back through
 * runOnUiThread and SettingDialog, with new values entered in Activity_Number_Keyboard and
 * returned to onActivityResult. The log list belongs to the activity, and the adapter only reads
 * it. onCreateView must run before any other method here, because they all dereference its views
 * with !!.
 */
package com.evrevel.ht471a.HomeScreen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.evrevel.ht471a.PublicBeans
import com.evrevel.ht471a.R
import com.evrevel.ht471a.Setting.Activity_Number_Keyboard
import com.evrevel.ht471a.SettingDialog
import com.evrevel.orange_tpms_library.FormatConvert
import com.evrevel.orange_tpms_library.HT430BLE.Cmd

class RawData_PageFragment : Fragment() {
    /**
     * Set in onCreateView from getActivity(); every later method dereferences it with !!, so the
     * fragment only works inside an Activity_HomeScreen.
     */
    private var Home_Screen: Activity_HomeScreen? = null

    private var mInput: EditText? = null
    private var mBtnSend: Button? = null
    @JvmField
    var mMsgList: ListView? = null

    var mMsgArrayAdapter: ArrayAdapter<String>? = null

    var msgAdapter: mMsgAdapter? = null

    private var rssiText: TextView? = null
    private var read_rssi_Text: TextView? = null
    private var mDialog: SettingDialog? = null
    private var State_1: TextView? = null
    private var State_2: TextView? = null

    /**
     * Passed as the second argument of every PublicBeans.send_test_Command call here except
     * read_All_Rx_ID, which passes 6000.0.
     */
    val command_time: Double = 1000.0

    /**
     * Reads Msglist directly rather than keeping a copy, so new log lines appear only after
     * MsgListNotify calls notifyDataSetChanged.
     */
    inner class mMsgAdapter(context: Context?, var Msglist: List<String>) : BaseAdapter() {
        var context: Context? = null
        var inflater: LayoutInflater


        init {
            this.context = context
            this.inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return Msglist.size
        }

        override fun getItem(position: Int): Any {
            return Msglist[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView supplies one, and otherwise inflates
            // R.layout.message.
            val view: ViewGroup = convertView as ViewGroup? ?: inflater.inflate(
                R.layout.message,
                null
            )as ViewGroup
            val s = Msglist[position]
            val MainText = view.findViewById(R.id.msgtext) as TextView
            MainText.text = s
            return view
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView")
        val v: View =
            inflater.inflate(R.layout.fragment_slidescreen_rawdata, container, false)
        Home_Screen = getActivity() as Activity_HomeScreen?


        mMsgList = v.findViewById(R.id.Msg_List)
        mInput = v.findViewById(R.id.edit_send)
        mBtnSend = v.findViewById(R.id.button_send)
        rssiText = v.findViewById(R.id.rssiText)
        read_rssi_Text = v.findViewById(R.id.read_rssi_text)
        State_1 = v.findViewById(R.id.State_1)
        State_2 = v.findViewById(R.id.State_2)

        // The adapter wraps the activity's own mLogList, so that list must already exist when this
        // view is created.
        msgAdapter = mMsgAdapter(Home_Screen!!, Home_Screen!!.mLogList!!)
        mMsgList!!.adapter = msgAdapter
        // The context menu is registered on the host activity, so menu callbacks for the log list
        // go to the activity, not to this fragment.
        Home_Screen!!.registerForContextMenu(mMsgList)
        mDialog = SettingDialog(getActivity())


        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        // Asks the activity to re-sync its tire display each time this page comes back into view.
        Home_Screen!!.TireShowUi_Sync()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        Log.e(TAG, "onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
    }

    // Parses a hex string (spaces ignored) into a command and sends it
    fun send_Command(tx: String) {
        // Pairs of hex digits map to consecutive Cmd indices, so "1A 2B" becomes "1A2B" and sets
        // index 0 to 0x1A and index 1 to 0x2B. With an odd length the last digit is dropped,
        // because the loop runs length / 2 times.
        val s = tx.replace(" ", "")
        val cmd: Cmd = Cmd()
        Log.e(TAG, s.length.toString())
        for (i in 0 until s.length / 2) {
            cmd.setdata(i, s.substring(i * 2, i * 2 + 2).toInt(16).toByte())
        }
        cmd.ReadyCmd()
        val string: CharSequence =
            FormatConvert.ByteToStringbyte(cmd.getdata())
        Home_Screen!!.msgShow(
            "---TX:" + FormatConvert.StringToByteMsg(string) + ",",
            FormatConvert.DisplayTime() + "---test"
        )
        // Unlike the button_send path, which passes true, this write passes false as its second
        // argument.
        Home_Screen!!.write(cmd.getdata(), false)
    }

    /**
     * Expects at least one entry. A single entry goes to State_1; otherwise entry 1 goes to
     * State_1, entry 0 goes to State_2, and any further entries are ignored.
     */
    fun set_State(state: ArrayList<String>) {
        if (state.size == 1) {
            State_1!!.text = state[0]
        } else {
            State_1!!.text = state[1]
            State_2!!.text = state[0]
        }
    }

    /**
     * Routes every button on this page by view id; buttons not listed fall through to the empty
     * else branch.
     */
    fun onClickSend(v: View) {
        Log.d(TAG, "onClickSend")
        val cmd: Cmd = Cmd()
        when (v.id) {
            R.id.button_send
            -> if (mInput!!.text.length > 0) {
                val myCharSequence: CharSequence = mInput!!.text
                // A 20-character string that testLogdata accepts is recorded as log data and never
                // sent, so the early return skips the whole transmit path.
                if (testLogdata(mInput!!.text.toString())) {
                    return
                }
                val value: ByteArray? = FormatConvert.StringHexToByte(myCharSequence)
                for (i in value!!.indices) {
                    cmd.setdata(i, value[i])
                }
                cmd.ReadyCmd()
                val string: CharSequence =
                    FormatConvert.ByteToStringbyte(cmd.getdata())
                Home_Screen!!.msgShow(
                    "---TX:",
                    FormatConvert.StringToByteMsg(string)
                )
                Home_Screen!!.msgShow(FormatConvert.DisplayTime(), "")

                Home_Screen!!.write(cmd.getdata(), true)
            }
            R.id.button_status -> {
                // Input lengths of exactly 20 and 2 are handled independently, so any other length
                // does nothing.
                if (mInput!!.text.length == 20) {

                    Home_Screen!!.mApp!!
                        .rx_RecordLogData(mInput!!.text.toString())
                }
                if (mInput!!.text.length == 2) {
                    // The two hex digits must be at most 0x10: "0F" (15) continues and "11" (17)
                    // is skipped. The resulting Cmd is not written to the device; it is logged as
                    // RX and passed to mTruck[2].setTruck_Info.
                    if (java.lang.Long.parseLong(
                            mInput!!.text.toString(),
                            16
                        ) <= 16
                    ) {
                        val bytes = FormatConvert.StringHexToByte(mInput!!.text)
                        cmd.setdata(0, 0x53.toByte())
                        cmd.setdata(1, 0xB6.toByte())
                        cmd.setdata(2, 0x02.toByte())
                        cmd.setdata(3, bytes[0])
                        cmd.setdata(4, 0xFE.toByte())
                        cmd.setdata(5, 0x0E.toByte())
                        cmd.setdata(6, 0xFE.toByte())
                        cmd.setdata(7, 0xFE.toByte())
                        cmd.setdata(9, 0x0A.toByte())
                        cmd.ReadyCmd()
                        val string: CharSequence =
                            FormatConvert.ByteToStringbyte(cmd.getdata())
                        Home_Screen!!.msgShow(
                            "---RX:" + FormatConvert.StringToByteMsg(string) + ",",
                            FormatConvert.DisplayTime()
                        )
                        Home_Screen!!.mTruck[2]!!.setTruck_Info(cmd)
                    }
                }
            }
            R.id.button_ED -> {
                cmd.setdata(1, 0xED.toByte())
                cmd.setdata(2, 0x01.toByte())
                for (i in 3..6) {
                    cmd.setdata(i, 0xFF.toByte())
                }
                cmd.ReadyCmd()
                Home_Screen!!.write(cmd.getdata(), true)
                CmdMsgShow(cmd.getdata())
            }

            R.id.button_A6_01 -> {
                Home_Screen!!.cmd_send_process(0x01.toByte(), 0xA6.toByte())
            }

            R.id.button_D1 -> {
                // D1_countx lives in the companion object, so it is shared by every instance of
                // this fragment. It is incremented before use and cleared after reaching 2, so
                // successive presses send 1, 2, 1, 2.
                D1_countx++
                cmd.setdata(1, 0xD1.toByte())
                cmd.setdata(2, D1_countx.toByte())
                for (i in 3..6) {
                    cmd.setdata(i, 0xFF.toByte())
                }
                cmd.ReadyCmd()
                Home_Screen!!.write(cmd.getdata(), true)
                CmdMsgShow(cmd.getdata())
                if (D1_countx == 2) {
                    D1_countx = 0
                }
            }

            // This is the only preset that passes 6000.0 instead of command_time.
            R.id.read_All_Rx_ID -> PublicBeans.send_test_Command(
                "53 C2 FF FF FF FF FF FF FF 0A",
                6000.0
            )
            R.id.read_Car_ID -> PublicBeans.send_test_Command(
                "53 D0 02 FF FF FF FF FF FF 0A",
                command_time
            )
            R.id.read_Rx_Pos -> PublicBeans.send_test_Command(
                "53 CB A1 11 11 FF FF FF FF 0A",
                command_time
            )
            R.id.read_TPMS -> PublicBeans.send_test_Command(
                "53 A9 01 FF FF FF FF FF FF 0A",
                command_time
            )
            R.id.read_Tire -> PublicBeans.send_test_Command(
                "53 AB 02 FF FF FF FF FF FF 0A",
                command_time
            )
            R.id.read_Tire_ID -> PublicBeans.send_test_Command(
                "53 D1 02 FF FF FF FF FF FF 0A",
                command_time
            )
            R.id.read_rssi -> {
                // Shows the progress dialog before the blocking read starts on a separate thread.
                // Both outcomes dismiss it on the UI thread before showing the complete or failure
                // dialog.
                mDialog!!.ShowProcessDialog(false)
                read_rssi_Text!!.text = "RSSI："
                Thread {
                    val rssi: String = PublicBeans.re_read_RSSI()
                    // "false" and "error" are the two results treated as failure; any other string
                    // is parsed as hex.
                    if ((rssi != "false") and (rssi != "error")) {
                        Home_Screen!!.runOnUiThread {
                            // Byte.toInt keeps the sign, so a first byte of 0xC4 is shown as -60.
                            read_rssi_Text!!.text = "RSSI：" + FormatConvert.StringHexToByte(rssi)!![0].toInt() + "db"
                            mDialog!!.mDialog.dismiss()
                            mDialog!!.ShowCompleteDialog()
                        }
                    } else {
                        Home_Screen!!.runOnUiThread {
                            mDialog!!.mDialog.dismiss()
                            mDialog!!.ShowFailureDialog()
                        }
                    }
                }.start()
            }
            R.id.write_TPMS -> PublicBeans.send_test_Command(
                "53 A8 01 6B 07 FA 07 CB FF 0A",
                command_time
            )
            R.id.write_Tire -> PublicBeans.send_test_Command(
                "53 AA 02 00 02 04 02 FF FF 0A",
                command_time
            )
            R.id.write_Car_ID -> PublicBeans.send_test_Command(
                "53 A0 AB 12 34 56 FF FF FF 0A",
                command_time
            )
            R.id.write_Rx_Pos -> PublicBeans.send_test_Command(
                "53 CA A3 33 33 01 FF FF FF 0A",
                command_time
            )
            R.id.write_rssi -> {
                val intent = Intent(context, Activity_Number_Keyboard::class.java)
                // Tells the keypad activity to use 3 for its NUMBER_LENGTH setting; its answer
                // arrives in onActivityResult under request code ENTER_NUMBER.
                intent.putExtra(NUMBER_LENGTH, 3)
                startActivityForResult(intent, ENTER_NUMBER)
            }
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENTER_NUMBER) {
            if (resultCode == Activity_Number_Keyboard.GET_NUMBER) {
                // Integer.parseInt expects the returned string to be decimal digits.
                val number: String = data!!.getStringExtra("NUMBER")!!
                val readyWriteValue = Integer.parseInt(number)
                // Accepts 30 to 90 inclusive; anything else only shows a toast containing the
                // entered text.
                if ((30 <= readyWriteValue) and (readyWriteValue < 91)) {
                    mDialog!!.ShowProcessDialog(false)
                    Thread {
                        // Stores the value as 256 minus the input in hex, so an input of 60 gives
                        // 196, written as "c4".
                        val writeRSSI = (256 - Integer.parseInt(number)).toString(16)
                        if (PublicBeans.re_Write_RSSI(writeRSSI) == "true") {
                            val rssi: String = PublicBeans.re_read_RSSI()
                            Log.e("writeRSSI", rssi + "," + writeRSSI)
                            // The write counts as verified only if the read-back string equals the
                            // written hex in upper case, for example "C4" for "c4"; otherwise the
                            // failure dialog is shown.
                            if ((rssi == "false") or (rssi == "error") or (rssi != writeRSSI.uppercase())) {
                                Home_Screen!!.runOnUiThread {
                                    mDialog!!.mDialog.dismiss()
                                    mDialog!!.ShowFailureDialog()
                                }
                            } else {
                                Home_Screen!!.runOnUiThread {
                                    read_rssi_Text!!.text = "RSSI：" + FormatConvert.StringHexToByte(rssi)!![0].toInt() + "db"
                                    mDialog!!.mDialog.dismiss()
                                    mDialog!!.ShowCompleteDialog()
                                }
                            }
                        } else {
                            Home_Screen!!.runOnUiThread {
                                mDialog!!.mDialog.dismiss()
                                mDialog!!.ShowFailureDialog()
                            }
                        }
                    }.start()
                } else {
                    Toast.makeText(context, "Error:" + number, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Accepts only strings of exactly 20 hex characters (ten bytes) whose second byte (characters
     * 2–3) is E3, BD, BE, BF or EC and whose last byte (characters 18–19) is 0A. The comparison is
     * case-sensitive, so "e3" does not match. A match is recorded through rx_RecordLogData and
     * returns true, which makes onClickSend stop before sending.
     */
    fun testLogdata(data: String): Boolean {
        if (data.length == 20) {
            val isE3: Boolean =
                ((data.substring(2, 4) == "E3") and (data.substring(18, 20) == "0A"))
            val isBD: Boolean =
                ((data.substring(2, 4) == "BD") and (data.substring(18, 20) == "0A"))
            val isBE: Boolean =
                ((data.substring(2, 4) == "BE") and (data.substring(18, 20) == "0A"))
            val isBF: Boolean =
                ((data.substring(2, 4) == "BF") and (data.substring(18, 20) == "0A"))
            val isEC: Boolean =
                ((data.substring(2, 4) == "EC") and (data.substring(18, 20) == "0A"))
            if (!((isE3) or (isBD) or (isBE) or (isBF) or (isEC))) return false
            Home_Screen!!.mApp!!.rx_RecordLogData(data)
            return true
        }
        return false
    }

    /**
     * Echoes an already built command into the log in the same TX format that send_Command uses.
     */
    fun CmdMsgShow(data: ByteArray?) {
        val string: CharSequence =
            FormatConvert.ByteToStringbyte(data)
        Home_Screen!!.msgShow(
            "---TX:" + FormatConvert.StringToByteMsg(string) + ",",
            FormatConvert.DisplayTime() + "---test"
        )
    }

    fun MsgListNotify() {
        // Returns quietly when the fragment is detached, so a background caller does not fail in
        // that case.
        if (getActivity() == null) return
        getActivity()!!.runOnUiThread { msgAdapter!!.notifyDataSetChanged() }
    }

    fun setRssiText(rssi: Int) {
        // Unlike MsgListNotify, this does not check for a detached fragment and needs an attached
        // activity.
        getActivity()!!.runOnUiThread { rssiText!!.text = rssi.toString() }
    }


    fun set_Read_rssi_Text(rssi: String) {
        getActivity()!!.runOnUiThread { read_rssi_Text!!.text = rssi }
    }

    companion object {
        const val NUMBER_LENGTH = "number_length"
        private const val ENTER_NUMBER = 2

        const val TAG = "RawData_PageFragment"
        /**
         * Shared counter for the button_D1 sequence; it holds 0 or 1 between presses.
         */
        var D1_countx = 0
    }
}
