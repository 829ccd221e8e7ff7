/*
 * Builds command frames for the TPMS device and tracks each exchange. updateCmd records, for each
 * frame being sent, the reply type to wait for, the number of replies and the number of send
 * attempts, then posts the frame to this handler. updateRXCmd drops incoming frames of any other
 * type and posts the rest. handleMessage turns both kinds of message into broadcasts to the
 * activity and starts, restarts or cancels a retry timer on mWaitHandler that sends SEND_AGAIN or
 * RECEIVE_FAIL. updateCmd must run for a sent frame before its replies arrive, because the filter
 * and counters it sets decide which replies count and when success is broadcast.
 */
package com.evrevel.orange_tpms_library.HT430BLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evrevel.orange_tpms_library.FormatConvert;
import com.evrevel.orange_tpms_library.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CmdSequenceHandler extends Handler{

    /**
     * Held through a WeakReference so that pending messages and timers do not keep the activity
     * reachable; handleMessage reads it once per message.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Runs the retry timers. Each new timer is preceded by removeCallbacks of the current
     * mRunnable, so at most one of them is pending at a time.
     */
    public Handler mWaitHandler;
    private Runnable mRunnable;
    private ProgressDialog mProgress;

    /**
     * Replies still expected from a multi-reply read. updateCmd sets it to 14 or 16, updateRXCmd
     * lowers it by one per matching reply, and success is broadcast once it reaches 0.
     */
    private int ReceiveCount=0;
    /**
     * Send attempts left for the current command. Each timer expiry lowers it by one, and the
     * command fails once it reaches 0 or less.
     */
    private int SendRepeat=0;
    /**
     * Static like Receive_Type, so it is shared by every instance: the car byte (index 2) of the
     * last sent frame, cleared together with Receive_Type on success.
     */
    private static int Receive_Truck;
    /**
     * Static, so it is shared by every instance: the reply type being waited for, or NOT_SPECIFIED
     * (0) when nothing is pending.
     */
    private static int Receive_Type;
    /**
     * Starting value of ReceiveCount, kept so that the AB_CMD timer can restart the count before a
     * resend.
     */
    private int ReceiveCountRecord;

    private static final int NOT_SPECIFIED=0;

    public static final int ABC_CMD=2748;
    public static final int ABC_LEARN_CMD=43964;
    public static final int AB_CMD=171;
    public static final int BC_CMD=188;
    public static final int B_CMD=11;
    public static final int TX_CHECK_CMD=12;
    public static final int CMD_ERROR=0xFF;
    public static final int RECEIVE_CMD=15;
    public static final String RX_CMD_PROCESS="RX_Cmd_Process";
    public static final String TX_CMD_PROCESS="TX_Cmd_Process";

    public static final String ACTION_CMD_SUCCESS="android.intent.action.com.success";
    public static final String ACTION_RECEIVE_CMD="android.intent.action.receive_cmd";
    public static final String ACTION_RECEIVE_FAIL="android.intent.action.receive_fail";
    public static final String ACTION_SEND_AGAIN="android.intent.action.send.again";

    public static final int FRONT=1;
    public static final int REAR=2;

    /**
     * This handler and mWaitHandler both bind to the looper of the constructing thread, since
     * Handler() without arguments uses it; that thread must therefore have a looper.
     */
    public CmdSequenceHandler(Activity activity)
    {
        mActivity = new WeakReference<Activity>(activity);
        mWaitHandler =new Handler();
    }

    /**
     * Called for each incoming frame. With nothing pending every frame passes the filter;
     * otherwise only frames whose type byte equals Receive_Type pass. A passing frame reaches
     * handleMessage with what set from getRXdatatype and its raw bytes stored under
     * RX_CMD_PROCESS.
     */
    synchronized public void updateRXCmd(Cmd mCmd){

        // Reply types are stored from byte constants, which sign-extend to negative ints. The
        // frame byte sign-extends the same way, so they must stay bytes for this comparison to
        // match.
        if(!((Receive_Type==NOT_SPECIFIED)||(mCmd.getdatabyte(Cmd.CMD_TYPE_BYTE)==Receive_Type))){
            Log.e("appendMsg_Receive_Type","false");
            return;
        }else{
            Log.e("appendMsg_Receive_Type","true");

            if((Receive_Type==Cmd.RX_REPLY_TRUCK_TIRE_STATUS)||(Receive_Type==Cmd.RX_REPLY_TRUCK_TIRE_ID)){//multi-reply reads
                // The reply is counted here, before handleMessage runs. So the 14th reply of a
                // front read is queued with ReceiveCount already at 0, and it triggers the success
                // broadcast.
                ReceiveCount--;//接收數減一
            }

            Bundle data=new Bundle();
            data.putByteArray(RX_CMD_PROCESS,mCmd.getdata());
            int msg_type=mCmd.getRXdatatype();//CmdId
            Message msg=this.obtainMessage(msg_type);
            msg.what = msg_type;
            msg.setData(data);

            sendMessage(msg);
        }
    }

    /**
     * Called with each frame about to be sent: byte 1 holds the command code and byte 2 the car
     * byte.
     */
    synchronized public void updateCmd(byte[] msg){

        // Each sent command sets the reply type to wait for and the number of send attempts. A
        // code not listed here keeps both previous values, and TX_READ_LOGDATA keeps the previous
        // attempt count.
        switch (msg[1]){//命令代碼
            case Cmd.TX_SET_TRUCK_ID:
                Receive_Type=Cmd.RX_CHECK_TRUCK_ID;
                SendRepeat=3;
                break;
            case Cmd.TX_SET_LEARN_BY_DEFLATION:
                Receive_Type=Cmd.RX_CHECK_LEARN_BY_DEFLATION;
                SendRepeat=3;
                break;
            case Cmd.TX_SET_TIRE_SWAP:
                Receive_Type=Cmd.RX_CHECK_TIRE_SWAP;
                SendRepeat=3;
                break;
            case Cmd.TX_READ_TRUCK_TIRE_STATUS:
                Receive_Type=Cmd.RX_REPLY_TRUCK_TIRE_STATUS;
                // A front read expects 14 replies and a rear read 16. Any other car byte keeps the
                // earlier counts and attempts.
                if(msg[2]==FRONT){
                    ReceiveCount=14;
                    ReceiveCountRecord=14;
                    SendRepeat=3;
                }else if(msg[2]==REAR){
                    ReceiveCount=16;
                    ReceiveCountRecord=16;
                    SendRepeat=3;
                }
                break;
            case Cmd.TX_READ_TPMS_VER:
                Receive_Type=Cmd.RX_REPLY_TPMS_VER;
                SendRepeat=1;
                break;
            case Cmd.TX_READ_TRUCK_ID:
                Receive_Type=Cmd.RX_REPLY_TRUCK_ID;
                SendRepeat=3;
                break;
            case Cmd.TX_READ_TRUCK_TIRE_ID:
                Receive_Type=Cmd.RX_REPLY_TRUCK_TIRE_ID;
                if(msg[2]==FRONT){
                    ReceiveCount=14;
                    ReceiveCountRecord=14;
                    SendRepeat=3;
                }else if(msg[2]==REAR){
                    ReceiveCount=16;
                    ReceiveCountRecord=16;
                    SendRepeat=3;
                }
                break;
            case Cmd.TX_SET_TIRE_TP:
                Receive_Type=Cmd.RX_CHECK_TIRE_TP;
                SendRepeat=3;
                break;
            case Cmd.TX_READ_TIRE_TP:
                Receive_Type=Cmd.RX_REPLY_TIRE_TP;
                SendRepeat=3;
                break;
            case Cmd.TX_SET_TIRE_POSITION:
                Receive_Type=Cmd.RX_CHECK_TIRE_POSITION;
                SendRepeat=3;
                break;
            case Cmd.TX_READ_TIRE_POSITION:
                Receive_Type=Cmd.RX_REPLY_TIRE_POSITION;
                SendRepeat=3;
                break;
            case Cmd.TX_SYNC_TIME:
                Receive_Type=Cmd.RX_CHECK_TIME;
                SendRepeat=1;
                break;
            case Cmd.TX_OFF_BUZZER:
                Receive_Type=Cmd.RX_CHECK_OFF_BUZZER;
                SendRepeat=3;
                break;
            case Cmd.TX_READ_LOGDATA:
                Receive_Type=Cmd.RX_REPLY_LOGDATA;
                break;
        }
        Receive_Truck=msg[2];
        Bundle data=new Bundle();
        data.putByteArray(TX_CMD_PROCESS,msg);
        Cmd mCmd=new Cmd(msg);
        int msg_type;
        if(mCmd.getdata()!=null){
            msg_type=mCmd.getTXdatatype();//CmdId
            Log.e("appendMsg_send_Command","msg_"+msg_type);
        }
        else {
            Log.e("appendMsg_send_Command","null");
            // A frame with no data only shows the error toast.
            msg_type=CMD_ERROR;
        }
        // The message carries the sent frame under TX_CMD_PROCESS. For timer types, handleMessage
        // captures this bundle, so later SEND_AGAIN and RECEIVE_FAIL broadcasts carry the frame to
        // resend.
        Message sendmsg=this.obtainMessage(msg_type);
        sendmsg.what = msg_type;
        sendmsg.setData(data);

        sendMessage(sendmsg);
    }

    @Override
    synchronized public void handleMessage(final Message msg){

        final Activity activity =mActivity.get();
        switch (msg.what){
            case ABC_CMD:
            case ABC_LEARN_CMD:
                // Removing the pending timer before replacing it keeps a single timer. The attempt
                // count used is the one updateCmd last set.
                mWaitHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    // The bundle is read when the runnable is built, while msg is still being
                    // handled, so every later expiry broadcasts this same bundle.
                    private Bundle data=msg.getData();
                    @Override
                    public void run() {

                        Intent intent;
                        // With SendRepeat 3 and a 4 s timer, SEND_AGAIN goes out at 4 s and 8 s
                        // and RECEIVE_FAIL at 12 s. With 1, or a count already spent, the first
                        // timeout fails at once.
                        SendRepeat--;
                        if(SendRepeat <=0) {
                            intent = new Intent(ACTION_RECEIVE_FAIL);
                            if(mProgress!=null&&mProgress.isShowing()){
                                mProgress.dismiss();
                            }
                        }
                        else {
                            intent = new Intent(ACTION_SEND_AGAIN);
                            // Reposts whatever mRunnable holds. For ABC_LEARN_CMD only the first
                            // wait is 60 s and later waits are 4 s, so with SendRepeat 3 it sends
                            // SEND_AGAIN at 60 s and 64 s and RECEIVE_FAIL at 68 s.
                            mWaitHandler.postDelayed(mRunnable, 4000);
                        }

                        intent.putExtras(data);
                        activity.sendBroadcast(intent);
                    }

                };
                break;
            case AB_CMD:
                mWaitHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    private Bundle data=msg.getData();

                    @Override
                    public void run() {

                        Intent intent;
                        // With SendRepeat 3 on the 2 s timer, SEND_AGAIN goes out at 2 s and 4 s
                        // and RECEIVE_FAIL at 6 s.
                        SendRepeat--;
                        if(SendRepeat <=0) {
                            intent = new Intent(ACTION_RECEIVE_FAIL);
                            // Clamped to 0 so the count does not go negative after a failure.
                            SendRepeat =0;
                            // the failed read waits for no more replies
                            ReceiveCount =0;
                        }
                        else {
                            Log.e("appendMsg_Receive_Type","true");
                            // restart the reply count of a multi-reply read before resending
                            if((Receive_Type==Cmd.RX_REPLY_TRUCK_TIRE_ID)||(Receive_Type==Cmd.RX_REPLY_TRUCK_TIRE_STATUS)){
                                ReceiveCount=ReceiveCountRecord;
                            }
                            intent = new Intent(ACTION_SEND_AGAIN);
                            mWaitHandler.postDelayed(mRunnable, 2000);
                        }
                        intent.putExtras(data);
                        activity.sendBroadcast(intent);
                    }

                };
                break;
            // A check reply ends the wait: the pending retry timer is removed here, and the second
            // switch dismisses the progress dialog.
            case TX_CHECK_CMD:
                mWaitHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    private Bundle data=msg.getData();
                    @Override
                    public void run() {

                        Intent intent;
                        SendRepeat =0;
                        intent = new Intent(ACTION_CMD_SUCCESS);
                        intent.putExtras(data);
                        activity.sendBroadcast(intent);
                    }
                };
                break;
            case B_CMD:
            case BC_CMD:
            case RECEIVE_CMD:
                // Every received message is forwarded with its frame. Clearing Receive_Type after
                // success opens the filter in updateRXCmd to every frame type.
                Intent intent=new Intent(ACTION_RECEIVE_CMD);
                intent.putExtras(msg.getData());
                activity.sendBroadcast(intent);

                // updateCmd does not set ReceiveCount for single-reply commands, so their matching
                // reply succeeds only if the count is already 0.
                if((ReceiveCount==0)&&(Receive_Type != NOT_SPECIFIED)){
                    Intent intent2=new Intent(ACTION_CMD_SUCCESS);
                    intent2.putExtras(msg.getData());
                    activity.sendBroadcast(intent2);
                    Receive_Type=NOT_SPECIFIED;
                    Receive_Truck=NOT_SPECIFIED;
                }
                break;
        }
        // Acts on the timer built above: AB_CMD waits 2 s, ABC_CMD 4 s and ABC_LEARN_CMD 60 s,
        // while BC_CMD stops the timer.
        switch (msg.what){
            case B_CMD:
                // Earlier B_CMD replies leave the timer running; only the last expected reply
                // cancels it.
                if((ReceiveCount==0)){
                    mWaitHandler.removeCallbacks(mRunnable);
                }
                break;
            case TX_CHECK_CMD:
                if(mProgress!=null&&mProgress.isShowing()){
                    mProgress.dismiss();
                }
                break;
            case AB_CMD:
                mWaitHandler.postDelayed(mRunnable, 2000);
                break;
            case BC_CMD:
                if(mProgress!=null&&mProgress.isShowing()){
                    mProgress.dismiss();
                }
                mWaitHandler.removeCallbacks(mRunnable);
                break;
            case CMD_ERROR:
                // Reached for frames whose Cmd had no data in updateCmd.
                Toast.makeText(activity, R.string.cmderror, Toast.LENGTH_SHORT).show();
                break;
            case ABC_CMD:
                mWaitHandler.postDelayed(mRunnable, 4000);
                break;
            case ABC_LEARN_CMD:
                mWaitHandler.postDelayed(mRunnable, 60000);
                break;
        }
    }
    /**
     * Builds the frame for one command code: the type goes in CMD_TYPE_BYTE, Car_Truck in
     * CMD_CAR_BYTE, then any fixed payload bytes, and ReadyCmd is called only after all bytes are
     * set. A code not listed here returns the data of a Cmd with none of these bytes set.
     */
    public byte[] readyTXCmd(byte type,byte Car_Truck){
        Cmd mCMD=new Cmd();
        byte[] time;

        switch (type) {
            case Cmd.TX_SET_TRUCK_ID:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SET_TRUCK_ID);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_SET_LEARN_BY_DEFLATION:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SET_LEARN_BY_DEFLATION);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_SET_TIRE_SWAP:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SET_TIRE_SWAP);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.setdata(5, (byte)0xFF);
                mCMD.setdata(6, (byte)0xFF);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TRUCK_TIRE_STATUS:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TRUCK_TIRE_STATUS);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TPMS_VER:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TPMS_VER);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TRUCK_ID:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TRUCK_ID);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TRUCK_TIRE_ID:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TRUCK_TIRE_ID);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_SYNC_TIME:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SYNC_TIME);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);

                // 0 sends the date, 1 sends the time
                if (Car_Truck==0) {
                    // The six-digit string, for example 093015 at 09:30:15 for the time, goes
                    // through StringHexToByte, and the first three bytes of its result fill bytes
                    // 3 to 5.
                    time = FormatConvert.StringHexToByte(new SimpleDateFormat("yyMMdd").format(new Date()));
                }else if(Car_Truck==1) {
                    time = FormatConvert.StringHexToByte(new SimpleDateFormat("HHmmss").format(new Date()));
                }else
                    time=new byte[3];

                // Any other Car_Truck value sends three zero bytes.
                mCMD.setdata(3, time[0]);
                mCMD.setdata(4, time[1]);
                mCMD.setdata(5, time[2]);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_OFF_BUZZER:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_OFF_BUZZER);
                // The car byte is 0 here whatever Car_Truck holds.
                mCMD.setdata(Cmd.CMD_CAR_BYTE, (byte)0);
                for(int i=3;i<7;i++){
                    mCMD.setdata(i,(byte)0xFF);
                }
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_SET_TIRE_TP:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SET_TIRE_TP);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.setdata(6, (byte)0xFF);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TIRE_TP:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TIRE_TP);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_SET_TIRE_POSITION:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_SET_TIRE_POSITION);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
            case Cmd.TX_READ_TIRE_POSITION:
                mCMD.setdata(Cmd.CMD_TYPE_BYTE, Cmd.TX_READ_TIRE_POSITION);
                mCMD.setdata(Cmd.CMD_CAR_BYTE, Car_Truck);
                mCMD.ReadyCmd();
                break;
        }
        return mCMD.getdata();
    }
}
