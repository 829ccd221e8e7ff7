/*
 * Starts the app's background work when the process comes up and keeps a per-day text log of
 * Bluetooth events and tire readings. onCreate launches the upload jobs and two looper threads,
 * builds the front and rear truck records, then opens or creates today's log file before starting
 * the two services. Every record method runs on its own new thread, so logging never blocks the
 * caller. Each one first switches to a new file if the date has changed, then appends to the
 * shared in-memory buffer and rewrites the whole file from it. The static mTruck array and
 * Notify_Flag are shared with the rest of the app through getInstance.
 */
package com.evrevel.ht471a;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import com.evrevel.bletriggertool.service_ble.Service_BLE;
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen;
import com.evrevel.orange_tpms_library.FormatConvert;
import com.evrevel.orange_tpms_library.HT430BLE.Cmd;
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Truck_App extends Application {
    /**
     * Today's log file; every write replaces its whole content with FileData.
     */
    private static File LogdataFile;
    /**
     * Date string from FormatConvert.DisplayToday, used both as the log file name stem and to
     * detect a day change before each write.
     */
    private static String Today;

    private static final String TAG = "Truck_App";

    public static final String BLE_DEVICE_SETTING = "Ble_device_setting";
    public static final String BIND_BLE_ADDRESS = "Bind_Ble_Address";
    public static final String NOTIFY_MODE = "Notify_Mode";

    /**
     * Indices into mTruck; initTruck fills only slots 1 and 2, so slot 0 stays null.
     */
    public static final byte TRUCK_FRONT = 1;
    public static final byte TRUCK_REAR = 2;

    /**
     * Assigned in onCreate so other classes can reach the application object statically; it is
     * null before that runs.
     */
    public static Truck_App getInstance;
    public static Truck_Info[] mTruck = new Truck_Info[3];

    private File[] LogDataFiles;
    private File LogDataPath;
    private final static String FolderName = "logdata";
    /**
     * When the folder holds this many files, NewLogDataFile deletes the lowest-named ones before
     * creating a new file.
     */
    private final static int MAX_FILES = 60;
    /**
     * CheckFileFolder deletes any entry whose name is not exactly twelve characters long, for
     * example an eight-character stem plus ".txt" survives.
     */
    private final static int FILE_NAME_LENGTH = 12;
    /**
     * Holds the full text of today's file, so each write can rewrite the file from it; it is
     * replaced whenever the day's file is opened or created.
     */
    private StringBuffer FileData;
    /**
     * Set and cleared only through the synchronized setNotifyFlag and getNotifyFlag pair.
     */
    public static boolean Notify_Flag;

    @Override
    public void onCreate(){
        super.onCreate();

        getInstance = this;

        PublicBeans.INSTANCE.testJSON();

        UploadService.INSTANCE.start();

        UploadService.INSTANCE.start_RealTime();

        // Each worker prepares its own Looper so the called upload method can use handlers on that
        // thread; loop() then keeps the thread alive.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                MysqDatabase.INSTANCE.upload_updateResult();
                Looper.loop();
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                MysqDatabase.INSTANCE.upload_Logdata(getApplicationContext());
                Looper.loop();
            }
        }.start();

        Log.d(TAG,"onCreate");

        // Per-app external directory named "logdata", which needs no storage permission.
        LogDataPath = getExternalFilesDir(FolderName);

        LogDataFiles = new File(LogDataPath.getPath()).listFiles();

        initTruck();

        // Today must be set before CheckFileFolder, which builds the expected file name from it.
        Today = FormatConvert.DisplayToday();

        //確認log檔案
        CheckFileFolder();

        // The services are started only after mTruck and today's log file are ready.
        startService(new Intent(this,Service_TruckManager.class));
        startService(new Intent(this,Service_BLE.class));
    }

    /**
     * Every lookup resets the configuration to defaults, so system settings such as font scale do
     * not change the app's resources.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Tire data for each truck lives in these objects; RecordLogData and setNotifyFlag read them
     * directly.
     */
    public void initTruck(){
        mTruck[TRUCK_FRONT] = new Truck_Info(TRUCK_FRONT,this);
        mTruck[TRUCK_REAR] = new Truck_Info(TRUCK_REAR,this);
    }

    //確認檔案
    public void CheckFileFolder(){
        // Any failure is only printed, which can leave LogdataFile null.
        try{
            //確認當天的檔案是否存在 如果沒有就創建一個
            LogdataFile = null;
            // The folder is listed again because its contents may have changed since onCreate.
            LogDataFiles = new File(LogDataPath.getPath()).listFiles();

            for (int i =0;i<LogDataFiles.length;i++){
                String name = LogDataFiles[i].getName();

                if(name.length() == FILE_NAME_LENGTH){

                    // Existing content is loaded so new entries are appended to it instead of
                    // replacing it.
                    if(name.equals(Today+".txt")){
                        //找到當天的檔案
                        LogdataFile = LogDataFiles[i];

                        //讀取當天的資料
                        FileData = new StringBuffer(new String(readBytesFromFile(LogdataFile.getPath())));
                    }

                }else{
                    // Names of any other length are removed here, whatever they are.
                    LogDataFiles[i].delete();
                }
            }

            // No file matched today's name, so a new empty one is made.
            if(LogdataFile == null){
                //代表當天的檔案不存在 需要新創
                NewLogDataFile();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With exactly 60 files, 60 - 60 + 1 = 1 file is deleted, and the new file brings the count
     * back to 60; with 65 files, six are deleted.
     */
    private void NewLogDataFile(){
        try{
            //檔案總數達到60個 刪除最早的檔案
            if(LogDataFiles.length >= MAX_FILES){
                // Ascending name order puts the lowest names first, and those are the ones
                // deleted.
                LogDataFiles = orderByName(LogDataPath.getPath());

                for(int i = 0;i<LogDataFiles.length - MAX_FILES +1;i++){
                    LogDataFiles[i].delete();
                }
            }

            //產生新檔案
            Today = FormatConvert.DisplayToday();
            // Opening the stream creates an empty file, or truncates one that already exists.
            LogdataFile = new File(LogDataPath,Today+".txt");
            FileOutputStream fos = new FileOutputStream(LogdataFile);
            fos.close();

            //讀取當天的資料
            FileData = new StringBuffer(new String(readBytesFromFile(LogdataFile.getPath())));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Directories sort before files, and ties are broken by name; Arrays.asList writes through to
     * the array, so the sort reorders files in place.
     */
    public static File[] orderByName(String path) {
        File[] files = new File(path).listFiles();
        Collections.sort(Arrays.asList(files), new Comparator<File>() {
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                if (o1.isFile() && o2.isDirectory())
                    return 1;
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (File f : files) {
            // Prints the sorted names to standard output.
            System.out.println(f.getName());
        }
        return files;
    }

    /*記錄藍芽連線事件*/
    public void RecordBluetoothStatus(final boolean connect){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Checked on each write, so the first entry after midnight starts a new day's
                    // file.
                    if(!Today.equals(FormatConvert.DisplayToday())){
                        //檔案已經換日了
                        //創造一個新的檔案
                        NewLogDataFile();
                    }

                    if(connect){
                        // The status is also published to PublicBeans for other parts of the app.
                        PublicBeans.INSTANCE.setBle_connect("Connected");
                        FileData.append(DisplayRecordTime()+",Connected"+"\n");
                    }else {
                        PublicBeans.INSTANCE.setBle_connect("Disconnected");
                        FileData.append(DisplayRecordTime()+",Disconnected"+"\n");
                    }


                    // The whole buffer is written rather than just the new line, so the file
                    // always mirrors FileData.
                    FileOutputStream fos = new FileOutputStream(LogdataFile);
                    fos.write(FileData.toString().getBytes());
                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*記錄輪胎數據*/
    public void RecordLogData(final Cmd CmdData){
        Log.e(TAG,"RecordLogData");
        //記錄到檔案

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(!Today.equals(FormatConvert.DisplayToday())){
                        //檔案已經換日了
                        //創造一個新的檔案
                        NewLogDataFile();
                    }

                    // Byte 3 of the command selects the rear-truck tire, and byte 6 is written to
                    // the line as one hex byte.
                    byte tireNumber = CmdData.getdatabyte(3);
                    byte getIDLENGTH = CmdData.getdatabyte(6);

                    byte[] writeID = new byte[1];
                    writeID[0] = getIDLENGTH;

                    // Values are taken from mTruck, not from the command, so the tire must already
                    // be updated when this runs.
                    byte[] saveID = mTruck[TRUCK_REAR].Tire[tireNumber].Tire_ID;
                    int tem = mTruck[TRUCK_REAR].Tire[tireNumber].tem;
                    int pre = mTruck[TRUCK_REAR].Tire[tireNumber].pre;

                    StringBuffer tire = new StringBuffer();
                    tire.append(DisplayRecordTime()+",");

                    // Line fields are: date, time, tire number, ID hex, temperature, pressure, and
                    // the byte-6 hex value.
                    tire.append(tireNumber+","+FormatConvert.ByteToStringbyte(saveID)+","+ tem+","+pre+","+ FormatConvert.ByteToStringbyte(writeID)+"\n");

                    // Both alarms together get their own label; otherwise the pressure label is
                    // checked before the temperature one.
                    String status = "success";
                    boolean pre_a = mTruck[TRUCK_REAR].Tire[tireNumber].pre_alarm;
                    boolean tem_a = mTruck[TRUCK_REAR].Tire[tireNumber].tem_alarm;

                    if(pre_a && tem_a)
                        status = "胎溫胎壓異常";
                    else if(pre_a)
                        status = "胎壓異常";
                    else if(tem_a)
                        status = "胎溫異常";

                    //置入database
                    MysqDatabase.INSTANCE.InsertMemory_Command(PublicBeans.INSTANCE.command_Memory()+"\n"+tire,status,false);

                    // The same line also went to the database with the current memory-command text
                    // prefixed to it.
                    FileData.append(tire);

                    // 以字节流方式写入文件
                    FileOutputStream fos = new FileOutputStream(LogdataFile);
                    fos.write(FileData.toString().getBytes());

                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*記錄收到藍芽的訊息*/
    public void rx_RecordLogData(final String CmdData){
        // Parses a 20-character hex string (10 bytes) into a readable line, shows it on the home
        // screen, and sends some kinds to the database; strings of other lengths are ignored.
        Log.e(TAG,"rx_RecordLogData");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(!Today.equals(FormatConvert.DisplayToday())){
                        //檔案已經換日了
                        //創造一個新的檔案
                        NewLogDataFile();
                    }

                    if(CmdData.length() == 20){

                        String show = "";
                        boolean need_submit = false;

                        // Characters 2-4 hold byte 1, the type code, and characters 18-20 hold
                        // byte 9, which must be 0A for every branch.
                        if(CmdData.substring(2,4).equals("BF") && CmdData.substring(18,20).equals("0A")){
                            //輸出藍芽RSSI訊號
                            byte[] db = FormatConvert.StringHexToByte(CmdData.substring(4,6));
                            // The byte is signed, so "C4" is shown as -60.
                            show = "藍芽RSSI數值："+ db[0] + " db";
                        }else if(CmdData.substring(2,4).equals("BD") && CmdData.substring(18,20).equals("0A")){
                            //板車資訊
                            String truckId = CmdData.substring(8,16);
                            // Characters 8-16 are four bytes converted to ASCII text.
                            truckId = PublicBeans.INSTANCE.hexToAscii(truckId);

                            show = "輪數:"+CmdData.substring(4,6)+",Rx數:"+ CmdData.substring(6,8)+",板車ID:"+truckId;

                            need_submit = true;
                        }else if(CmdData.substring(2,4).equals("BE") && CmdData.substring(18,20).equals("0A")){
                            //輪軸數據


                            show = "輪軸:"+CmdData.substring(6,14);

                            need_submit = true;
                        }else if(CmdData.substring(2,4).equals("E3") && CmdData.substring(18,20).equals("0A")){
                            //輪軸電量數據
                            String battery1 = CmdData.substring(6,8);
                            String battery2 = CmdData.substring(8,10);
                            String battery3 = CmdData.substring(10,12);
                            String battery4 = CmdData.substring(12,14);


                            // Each hex pair is parsed base 16, so "64" prints as 100%.
                            show = "車軸:"+CmdData.substring(4,6)+",第1輪:"+Long.parseLong(battery1,16)+"%"+",第2輪:"
                                    +Long.parseLong(battery2,16)+"%"+",第3輪:"+Long.parseLong(battery3,16)+"%"+",第4輪:"+Long.parseLong(battery4,16)+"%";

                            need_submit = true;
                        }else if(CmdData.substring(2,4).equals("EC") && CmdData.substring(18,20).equals("0A")){
                            //錯誤代碼
                            byte[] getdata = FormatConvert.StringHexToByte(CmdData);

                            //第2~4個byte皆介於0xC0~0xCF且相同
                            boolean D0 = getdata[2]>=(byte) 0xC0 && getdata[2]<=(byte) 0xCF? true:false;
                            // Java bytes are signed, so the bounds cast to -64 and -49; 0xC5 is
                            // -59 and passes the check.
                            boolean D1 = getdata[3]>=(byte) 0xC0 && getdata[3]<=(byte) 0xCF? true:false;
                            boolean D2 = getdata[4]>=(byte) 0xC0 && getdata[4]<=(byte) 0xCF? true:false;
                            boolean D3 = getdata[2] == getdata[3] && getdata[2] == getdata[4] ? true:false;


                            //靜止廣播
                            boolean D7 = getdata[6] == (byte) 0xEC? true:false;

                            // The first case needs all three bytes in range and equal; otherwise
                            // byte 6 being EC picks the second label; anything else is shown as a
                            // state code.
                            if (D0 && D1 && D2 && D3){
                                //錯誤廣播
                                need_submit = true;

                                // Shows characters 8-10 separately from characters 10-16.
                                show = "ERROR_CODE："+CmdData.substring(8,10)+" "+CmdData.substring(10,16);

                            }else if(D7){
                                show = "ERROR_CODE："+"EC "+CmdData.substring(4,16);
                            }else{
                                show = "STATE_CODE："+CmdData.substring(4,16);
                            }

                            // Repeats the submit decision so that both error cases are submitted
                            // and a state code is not.
                            if(D0 && D1 && D2 && D3 || D7){
                                need_submit = true;
                            }
                        }

                        // For an unmatched type code, show stays empty, but the line is still
                        // displayed, though it is not submitted.
                        String all_msg="---"+show + ","+DisplayRecordTime();

                        //顯示到前台
                        Activity_HomeScreen.getInstance.msgShow(all_msg,"");

                        if(need_submit){
                            // The raw hex is kept above the readable line in the database entry.
                            String submit_msg = "Rx:" + CmdData + "\n" + all_msg;

                            MysqDatabase.INSTANCE.InsertMemory_Command(submit_msg,show,false);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*記錄資料到檔案*/
    public void memory_RecordLogData(final String CmdData){
        // Appends the given string as one line of today's file; nothing is parsed or sent to the
        // database.
        Log.e(TAG,"rx_RecordLogData");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!Today.equals(FormatConvert.DisplayToday())) {
                        //檔案已經換日了
                        //創造一個新的檔案
                        NewLogDataFile();
                    }
                    StringBuffer line = new StringBuffer();

                    line.append( CmdData+"\n");

                    FileData.append(line);

                    FileOutputStream fos = new FileOutputStream(LogdataFile);
                    fos.write(FileData.toString().getBytes());
                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }



    /**
     * The comma between date and time makes the timestamp fill two comma-separated fields in each
     * log line.
     */
    public static String DisplayRecordTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    public static byte[] readBytesFromFile(String filePath) throws IOException {
        File file = new File(filePath);

        // try-with-resources closes the stream even when reading throws.
        try (InputStream ins = new FileInputStream(file)) {
            return readBytesFromStream(ins);
        }
    }

    public static byte[] readBytesFromStream(InputStream ins) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        byte[] buf = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1 at end of stream.
        while ((len = ins.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, len);
        }
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * Valid numbers are TRUCK_FRONT and TRUCK_REAR; index 0 returns null.
     */
    public Truck_Info getTruck(int Number){
        return mTruck[Number];
    }

    public void saveTruckBleName(String BleName){
        // Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
        SharedPreferences data = getSharedPreferences(BLE_DEVICE_SETTING,0);
        data.edit().putString(BIND_BLE_ADDRESS,BleName).commit();
    }

    public String loadTruckBleName(){
        SharedPreferences data = getSharedPreferences(BLE_DEVICE_SETTING,0);
        // Returns null if no address has been saved.
        return data.getString(BIND_BLE_ADDRESS,null);
    }

    public void ClearSaveTruck(){
        SharedPreferences data = getSharedPreferences(BLE_DEVICE_SETTING,0);
        // Removes every key in the Bluetooth settings file, not just the bound address.
        data.edit().clear().commit();
    }

    public void saveNotifyMode(boolean notify){
        // Kept in a separate preferences file from the Bluetooth binding.
        SharedPreferences data = getSharedPreferences("Other_Setting",0);
        data.edit().putBoolean(NOTIFY_MODE,notify).commit();

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Any notifications already shown are cancelled whenever the mode is saved.
        nm.cancelAll();
    }

    public Boolean loadNotifyMode(){
        SharedPreferences data = getSharedPreferences("Other_Setting",0);
        // Notifications default to on when nothing has been saved.
        return data.getBoolean(NOTIFY_MODE,true);
    }

    /**
     * Passing true always sets the flag; false clears it only when no enabled tire (indices 1 to
     * 16) on an enabled truck is still in alarm.
     */
    public synchronized void setNotifyFlag(boolean notify_flag){
        if(notify_flag)
            Notify_Flag = notify_flag;
        else{
            if(Notify_Flag){
                if(mTruck[TRUCK_FRONT].Enable){
                    for(int i=1;i<17;i++){
                        if(mTruck[TRUCK_FRONT].Tire[i].enable){
                            if(mTruck[TRUCK_FRONT].Tire[i].alarm){
                                return;
                            }
                        }
                    }

                }

                if(mTruck[TRUCK_REAR].Enable){
                    for(int i=1;i<17;i++){
                        if(mTruck[TRUCK_REAR].Tire[i].enable){
                            if(mTruck[TRUCK_REAR].Tire[i].alarm){
                                return;
                            }
                        }
                    }
                }

                Notify_Flag = notify_flag;
            }
        }
    }

    public synchronized boolean getNotifyFlag(){
        return Notify_Flag;
    }





}
