/*
 * Drives a firmware update through Callback_DFU: it loads an S-record file, then sends a
 * handshake, an erase command, one write command per row and an end command, and each stage waits
 * for the device's reply. SendFW parses the file; on success DFU_Process runs the stages in order
 * on the calling thread. Between stages it blocks in wait_process on a CountDownLatch until
 * onReceive, called with each reply, or a failure releases it. Each sent command posts a timeout
 * on mWaitHandler that resends or fails, and any failure resets DFU_status so later stages are
 * skipped.
 */
package com.evrevel.bletriggertool.dfu;

import android.os.Handler;
import android.util.Log;

import com.evrevel.bletriggertool.FormatConvert.FormatConvert;
import com.evrevel.bletriggertool.R;
import com.evrevel.bletriggertool.dfu.S19.Callback_S19;
import com.evrevel.bletriggertool.dfu.S19.S19_Analysis;
import com.evrevel.bletriggertool.dfu.S19.S19_Code;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 蓝牙通信协议解析
 */

public class Service_DFU {
    private static final String TAG = Service_DFU.class.getSimpleName();

    /**
     * The Handler binds to the looper of the thread creating this object, so timeouts run there;
     * each new instance replaces the shared static handler.
     */
    public Service_DFU(Callback_DFU Callback) {
        this.callback = Callback;
        DFU_status = DFU_READY;
        mWaitHandler = new Handler();
    }

    private Callback_DFU callback;
    private int fail_count;
    /**
     * volatile, so a status change made where replies or timeouts are handled is seen by the
     * thread waiting in DFU_Process.
     */
    private volatile int DFU_status;
    /**
     * Index of the S19 row being written; it also feeds the progress percentage.
     */
    private int DFU_Count;

    public final static int DFU_READY       = 0;
    public final static int DFU_UPDATEING   = 1;
    public final static int DFU_DISCONNECTED= 2;

    private long startTime;
    private long endTime;

    public final static int DFU_FAILURE_INFO_FILE = R.string.dfu_file_error;
    public final static int DFU_FAILURE_INFO_DEVICE = R.string.dfu_device_error;

    /**
     * 32768; the first data row must load at this address or the file is rejected.
     */
    public final static int START_ADDR = 0x8000;

    private S19_Analysis analysis;

    private CountDownLatch mWait;

    private S19_Code[] S19data;

    /**
     * rpt_count counts timeout resends; SendingData is the last command sent, kept for resends and
     * for matching replies by its byte at index 1.
     */
    private int rpt_count;
    private static Handler mWaitHandler;
    private byte[] SendingData;

    private static Runnable mRunnable;

    /**
     * The status is set before parsing. S19_Analysis reports through S19Callback from inside its
     * constructor, so the whole update runs within this call. A file that can't be read is
     * reported as a file failure.
     */
    public void SendFW(String filePath){
        try {
            DFU_status = DFU_UPDATEING;
            startTime=System.currentTimeMillis();
            byte[] FileBuf = Folder_DFU.readBytesFromFile(filePath);
            analysis = new S19_Analysis(FileBuf,S19Callback);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IO Exception");
            onSendFailure(DFU_FAILURE_INFO_FILE);
        }
    }

    public void onS19AnalysisSuccess(S19_Code[] S19){
        DFU_check_done();
        S19data = S19;
        mWait = new CountDownLatch(1);
        DFU_Process();
    }

    private void DFU_check_done(){
        callback.onDFUCheckDone();
    }

    private void DFU_Process(){
        if (isUpdateing()) {
            // SendCmd resends the handshake every 5 s and reports a device failure after 30 s with
            // no reply.
            SendCmd(new DFU_Format(DFU_Format.TX_TYPE_HEND_SHAKE).Set_Cmd(),5000);
            wait_process(1);
        }
        if (isUpdateing()) {
            // DeviceClear_init can reject the file before sending anything; wait_process then
            // returns at once because the status is no longer updating.
            DeviceClear_init();
            wait_process(1);
        }
        if (isUpdateing()) {
            // Starts a chain: each successful write reply in onReceive sends the next row, until a
            // row yields no command data and the latch is released.
            onSendDFU();
            wait_process(1);
        }
        if (isUpdateing()) {
            SendCmd(new DFU_Format(DFU_Format.TX_END_BOOT).Set_Cmd(),5000);
            wait_process(1);
        }
    }

    private Callback_S19 S19Callback = new Callback_S19() {

        @Override
        public void onAnalysisSuccess(S19_Code[] S19) {
            for (int i=0;i< S19.length;i++) {
                Log.d(TAG, "Row:" + S19.length +
                        "\nAddr:" + FormatConvert.ByteToStringbyte(S19[i].getAddress()) +
                        "\nData:" + FormatConvert.ByteToStringbyte(S19[i].getData()));
            }
            onS19AnalysisSuccess(S19);
        }

        @Override
        public void onAnalysisFailure() {
            Log.d(TAG, "Failure!!!!");
            onSendFailure(Service_DFU.DFU_FAILURE_INFO_FILE);
        }
    };

    /**
     * Only the first S1/S2/S3 row is checked. Its address must equal START_ADDR (0x8000),
     * otherwise the file is rejected. DFU_Count is set to that row's index, so writing starts
     * there and skips S0 header rows. A file with no data rows is rejected too.
     */
    public void DeviceClear_init(){
        /*
        * 找到第一筆 S1/S2/S3 資料，起始位址正確才送出清除指令
        * */
        DFU_Format format = null;
        DFU_Count=0;
        int StartAddr =0;
        int i;
        for (i=0;i<S19data.length;i++){
            if (S19data[i].isUpdateData()){
                format = new DFU_Format(S19data[i]);
                StartAddr = FormatConvert.ByteArray2Int(format.getAddr());
                if (StartAddr == START_ADDR) {
                    Log.d(TAG, "Start Addr:"+StartAddr);
                    DFU_Count = i;
                    SendDFUCmd(new DFU_Format(DFU_Format.TX_DEL_NVM_DATA).Set_Cmd(),30000);
                }
                else
                    onSendFailure(DFU_FAILURE_INFO_FILE);

                break;
            }
        }
        if (format == null)
            onSendFailure(DFU_FAILURE_INFO_FILE);
    }

    public synchronized void onSendDFU(){

        // DFU_Count must be a valid row index here; DFU_Format builds the write command from that
        // row.
        DFU_Format format = new DFU_Format(S19data[DFU_Count]);

        byte[] CmdData= format.getCmdData();

        if (CmdData != null) {
            fail_count=0;
            SendDFUCmd(format.Set_Write_NVM_Cmd(), 30000);
        } else {
            if (mWait != null)
                mWait.countDown();
        }
    }

    /**
     * Sends now, then resends every Delay ms, and after five resends the next tick reports a
     * device failure; with Delay 5000 the command goes out at 0, 5, 10, 15, 20 and 25 s and
     * failure comes at 30 s unless onReceive removes the runnable first.
     */
    private synchronized void SendCmd(byte[] Cmd ,int Delay) {
        rpt_count =0;
        SendingData = Cmd;

        callback.onDFUSendData(SendingData);

        mRunnable = new Runnable(){

            @Override
            public void run() {
                if (rpt_count<5) {
                    callback.onDFUSendData(SendingData);
                    rpt_count++;
                    mWaitHandler.postDelayed(mRunnable, Delay);
                }
                else
                    onSendFailure(DFU_FAILURE_INFO_DEVICE);
            }
        };

        mWaitHandler.postDelayed(mRunnable, Delay);
    }

    /**
     * Sends once with no resend; if no matching reply removes the runnable within delay ms, a
     * device failure is reported.
     */
    private synchronized void SendDFUCmd(byte[] Cmd,int delay){
        rpt_count=0;
        SendingData = Cmd;

        callback.onDFUSendData(Cmd);
        mRunnable = new Runnable(){

            @Override
            public void run() {
                onSendFailure(DFU_FAILURE_INFO_DEVICE);
            }
        };
        mWaitHandler.postDelayed(mRunnable, delay);
    }
    public synchronized void onReceive(byte[] data){
        DFU_Format format = new DFU_Format(data);
        byte[] CmdData = format.getCmdData();
        if (CmdData !=null){
            // A reply counts only when its type equals byte 1 of the last command sent; replies
            // with no command data or of another type are ignored, and the timeout keeps running.
            if (format.getType()==SendingData[1]) {
                // The matching reply cancels the pending timeout before any resend posts a new
                // one.
                mWaitHandler.removeCallbacks(mRunnable);
                int progress;
                switch (format.getType()) {
                    case DFU_Format.TX_TYPE_HEND_SHAKE:
                        if (mWait != null)
                            mWait.countDown();
                        break;
                    case DFU_Format.TX_DEL_NVM_DATA:
                        // Status byte 0 means done; otherwise the erase is resent, up to 5 times
                        // as counted by fail_count, each time with a fresh 30 s timeout.
                        if (CmdData[0] == 0) {
                            if (mWait != null)
                                mWait.countDown();
                        } else {
                            if (fail_count < 5) {
                                SendDFUCmd(SendingData, 30000);
                                fail_count++;
                            } else
                                onSendFailure(DFU_FAILURE_INFO_DEVICE);
                        }
                        break;
                    case DFU_Format.TX_WRITE_NVM_DATA:
                        if (CmdData[0] == 0) {
                            // Integer percent using the row index before it is incremented: row 50
                            // of 200 gives 25.
                            progress = DFU_Count*100 / S19data.length;
                            callback.onDFUChange(progress);
                            DFU_Count++;
                            // The next row is sent straight from the reply handler; the waiting
                            // thread stays blocked until the chain ends.
                            onSendDFU();
                        }
                        else
                            onSendFailure(DFU_FAILURE_INFO_DEVICE);
                        break;
                    case DFU_Format.TX_SYNC_TIME:
                        if (CmdData[0] == 0) {
                            progress = DFU_Count*100 / S19data.length;
                            callback.onDFUChange(progress);
                            DFU_Count++;
                            if (mWait != null)
                                mWait.countDown();
                        }else {
                            if (fail_count < 5) {
                                SendCmd(SendingData,5000);
                                fail_count++;
                            } else
                                onSendFailure(DFU_FAILURE_INFO_DEVICE);
                        }
                        break;
                    case DFU_Format.TX_END_BOOT:
                        // The end reply releases the last wait and reports success with the
                        // elapsed time.
                        if (CmdData[0] == 0) {
                            progress = DFU_Count*100 / S19data.length;
                            callback.onDFUChange(progress);
                            DFU_Count++;
                            if (mWait != null)
                                mWait.countDown();
                            onSendSuccess();
                        }else {
                            if (fail_count < 5) {
                                SendCmd(SendingData,5000);
                                fail_count++;
                            } else
                                onSendFailure(DFU_FAILURE_INFO_DEVICE);
                        }
                        break;
                }
            }

            }

    }

    public void onSendSuccess(){
        DFU_status=DFU_READY;
        DFU_Count=0;
        endTime=System.currentTimeMillis();
        // The cast applies to the millisecond difference before the division, so 125400 ms reports
        // 125 s.
        int UseTime = (int)(endTime - startTime)/1000;
        callback.onDFUSuccess(UseTime);
        // -1 marks that no update is being timed until SendFW sets startTime again.
        startTime=-1;
        endTime=-1;
    }

    /**
     * The status is reset and the stage's latch released. DFU_Process checks isUpdateing before
     * each stage.
     */
    public void onSendFailure(int Error){
        DFU_status=DFU_READY;
        if (mWait != null)
            mWait.countDown();
        callback.onDFUFailure(Error);

    }

    public boolean isUpdateing(){
        return DFU_status== DFU_UPDATEING;
    }

    public int getDfuStatus(){
        return DFU_status;
    }

    //等待 DFU 處理完 command
    private void wait_process(int times){
        //讓主緒停下來，事件響應完才會繼續
        // Blocks the calling thread until onReceive or a failure counts the latch down; after a
        // failure there is nothing to wait for. An interrupt is only printed, and the next stage
        // check follows. The next stage's latch is made before that stage sends, so a reply that
        // comes back at once still finds it.
        try {
            if (isUpdateing())
                mWait.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every call in DFU_Process passes 1, so each stage waits for a single release.
        mWait = new CountDownLatch(times);
    }

}
