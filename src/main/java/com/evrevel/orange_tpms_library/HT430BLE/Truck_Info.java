/*
 * Keeps the state of one truck: its ID, pressure and temperature limits, firmware string and an
 * array of tire records. setTruck_Info reads a received frame and picks a case by its type byte.
 * It updates the matching tire or truck fields and, in most cases, broadcasts the whole frame
 * through the application under an action that names what changed. Tire numbers taken from the
 * frame are shifted or offset by the car byte and checked with isTireIndex before use.
 */
package com.evrevel.orange_tpms_library.HT430BLE;

import android.app.Application;
import android.content.Intent;

import com.evrevel.orange_tpms_library.FormatConvert;

import java.lang.ref.WeakReference;

public class Truck_Info {

    public static final int TP_high_pre_H=1500;
    public static final int TP_high_pre_L=156;
    public static final int TP_low_pre_H=1464;
    public static final int TP_low_pre_L=120;
    public static final int TP_tem_H=100;
    public static final int TP_tem_L=60;

    public static final String TRUCK_NOTICE="Truck_Notice";
    public static final String TIRE_ALARM="Tire_alarm";
    public static final String ID_CHECK="id_check";
    public static final String TP_CHECK="tp_check";
    public static final String TIRE_RECEIVE="Tire_receive";
    public static final String POSITION_CHECK="position_check";
    public static final String TIRE_ODD="Tire_odd";

    public static final byte TRUCK_FRONT=1;
    public static final byte TRUCK_REAR=2;

    /**
     * Gives 17 slots, indices 0 to 16; the position frame uses only slots 1 to 16.
     */
    public static final int tire_total=18-1;
    public static final int low_battery=26;
    public byte[] Truck_ID = new byte[4];
    public Tire_info[] Tire = new Tire_info[tire_total];
    public String Firmware_Ver=null;
    public int high_pre;
    public int low_pre;
    public int high_tem;
    public boolean Enable=false;
    public byte ThisTruck;

    private WeakReference<Application> mApplication;

    public Truck_Info(byte truck, Application application){

        mApplication=new WeakReference<Application>(application);
        ThisTruck=truck;

        for(int i=0;i<tire_total;i++){
            Tire[i]=new Tire_info();
        }
    }
    public void setTruck_Info(Cmd mCmd){

        // For car byte 1, tire number 1 is kept and any other number is raised by 2, for example 3
        // becomes 5.
        int tireNum=(mCmd.getdatabyte(3)&0xff);
        if(mCmd.getdataCar()==1){
            tireNum=(tireNum!=1)?(tireNum+2):tireNum;
        }
        int position;

        switch (mCmd.getdatabyte(Cmd.CMD_TYPE_BYTE)){
            case Cmd.RX_CHECK_TRUCK_ID:
            case Cmd.RX_REPLY_TRUCK_ID:
                Truck_ID[0]=mCmd.getdatabyte(2);
                Truck_ID[1]=mCmd.getdatabyte(3);
                Truck_ID[2]=mCmd.getdatabyte(4);
                Truck_ID[3]=mCmd.getdatabyte(5);
                Truck_Notice(ID_CHECK,mCmd);
                break;
            case Cmd.RX_CHECK_TIRE_SWAP:
                // The swap position comes from byte 4, with the same shift for car 1; car 2
                // subtracts 14, so 16 becomes 2. Both slots are enabled, and the cases below then
                // also store the ID for tireNum.
                position=(mCmd.getdatabyte(4)&0xff);
                if(mCmd.getdataCar()==1){
                    position=(position!=1)?(position+2):position;
                }else if (mCmd.getdataCar()==2){
                    position=position-14;
                }
                if(!isTireIndex(position)||!isTireIndex(tireNum)){
                    break;
                }
                this.Tire[position].setTireEnable(true);
                // fall through
            case Cmd.RX_CHECK_LEARN_BY_DEFLATION:
                if(!isTireIndex(tireNum)){
                    break;
                }
                this.Tire[tireNum].setTireEnable(true);
                // fall through
            case Cmd.RX_REPLY_TRUCK_TIRE_ID:
                if(!isTireIndex(tireNum)){
                    break;
                }
                // Bytes 4 to 6 become the ID of slot tireNum, replacing the tire's array object.
                byte[] id=new byte[3];
                for(int i=0;i<3;i++)
                    id[i]=mCmd.getdatabyte(i+4);
                this.Tire[tireNum].setTire_ID(id);
                Truck_Notice(ID_CHECK,mCmd);
                break;
            case Cmd.RX_CHECK_TIRE_TP:
            case Cmd.RX_REPLY_TIRE_TP:
                // Uses the offset of the readings, Tire_info.tem_ref, so the limit and the readings
                // compare on one scale.
                high_tem=(mCmd.getdatabyte(3)&(0xFF))+Tire_info.tem_ref;
                // Each limit joins two bytes with the higher index first, converts them with
                // FormatConvert and parses the result in base 16.
                byte[] high_pre_B={mCmd.getdatabyte(5),mCmd.getdatabyte(4)};
                byte[] low_pre_B= {mCmd.getdatabyte(7),mCmd.getdatabyte(6)};
                high_pre=(int) Long.parseLong(FormatConvert.ByteToStringbyte(high_pre_B),16);
                low_pre=(int)Long.parseLong(FormatConvert.ByteToStringbyte(low_pre_B),16);
                Truck_Notice(TP_CHECK,mCmd);
                break;
            case Cmd.RX_CHECK_TIRE_POSITION:
            case Cmd.RX_REPLY_TIRE_POSITION:
                byte[] truck_position=new byte[1];
                // Bytes 3 to 6 each cover four slots, byte 3+i covering slots i*4+1 to i*4+4. "04"
                // enables all four, "02" only the first and last, and "00" none; any other value
                // leaves the group unchanged. For example, "02" in byte 3 enables slots 1 and 4
                // and disables slots 2 and 3.
                for(int i=0;i<4;i++){
                    truck_position[0]=mCmd.getdatabyte(3+i);
                    String position_str=FormatConvert.ByteToStringbyte(truck_position);
                    for(int j=0;j<4;j++){
                        if(position_str.equals("04")){
                            this.Tire[(i*4+j+1)].setTireEnable(true);
                        }
                        if(position_str.equals("02")){
                            if((j==0)||(j==3)){
                                this.Tire[(i*4+j+1)].setTireEnable(true);
                            }
                            if((j==1)||(j==2)){
                                this.Tire[(i*4+j+1)].setTireEnable(false);
                            }
                        }
                        if(position_str.equals("00")){
                            this.Tire[(i*4+j+1)].setTireEnable(false);
                        }
                    }
                }
                Truck_Notice(POSITION_CHECK,mCmd);
                break;
            case Cmd.RX_TIRE_STATUS:
            case Cmd.RX_REPLY_TRUCK_TIRE_STATUS:
                if(!isTireIndex(tireNum)){
                    break;
                }
                // FE FE in bytes 4 and 5 sets both init and signal true. FF FF clears signal and
                // zeroes the readings, which setTire_status turns into tem -50 and battery 22.
                if((mCmd.getdatabyte(4)==(byte)0xFE)&&(mCmd.getdatabyte(5)==(byte)0xFE)){
                    this.Tire[tireNum].setTire_odd(true,true);
                    Truck_Notice(TIRE_ODD,mCmd);
                }
                else if((mCmd.getdatabyte(4)==(byte)0xFF)&&(mCmd.getdatabyte(5)==(byte)0xFF)){
                    this.Tire[tireNum].setTire_odd(true,false);
                    this.Tire[tireNum].setTire_status(0x00,0x00,0x00);
                    Truck_Notice(TIRE_ODD,mCmd);
                }
                else{
                    this.Tire[tireNum].setTire_odd(false,true);

                    // Pressure comes from bytes 5 and 6, byte 5 first, and temperature from byte
                    // 4. Battery is passed as 0, so it reads 22.
                    byte[] hex_pre={mCmd.getdatabyte(5),mCmd.getdatabyte(6)};
                    long pre=Long.parseLong(FormatConvert.ByteToStringbyte(hex_pre),16);

                    this.Tire[tireNum].setTire_status(mCmd.getdatabyte(4),(int)pre,0x00);

                    // A pressure outside low_pre..high_pre, or a temperature above high_tem, sets
                    // its own alarm and sends TIRE_ALARM, so one frame can send two alarms before
                    // TIRE_RECEIVE. The limits come from the last TP frame and are 0 until one
                    // arrives.
                    if((this.Tire[tireNum].getTire_pre()<low_pre)||(this.Tire[tireNum].getTire_pre()>high_pre)){
                        this.Tire[tireNum].pre_alarm=true;
                        Truck_Notice(TIRE_ALARM, mCmd);
                    }else {
                        this.Tire[tireNum].pre_alarm=false;
                    }
                    if (this.Tire[tireNum].getTire_tem()>high_tem){
                        this.Tire[tireNum].tem_alarm =true;
                        Truck_Notice(TIRE_ALARM, mCmd);
                    }else this.Tire[tireNum].tem_alarm =false;
                    Truck_Notice(TIRE_RECEIVE,mCmd);
                }
                break;
            case Cmd.RX_TIRE_LOSS:
                if(!isTireIndex(tireNum)){
                    break;
                }
                this.Tire[tireNum].setTire_odd(false, false);
                Truck_Notice(TIRE_ODD,mCmd);
                break;
            case Cmd.RX_REPLY_TPMS_VER:
                byte[] VerbyteArr=new byte[4];
                // Bytes 3 to 6 become the version string; this case sends no broadcast.
                System.arraycopy(mCmd.getdata(),3,VerbyteArr,0,4);
                Firmware_Ver= FormatConvert.ByteToStringbyte(VerbyteArr);
                break;
        }
    }

    private boolean isTireIndex(int index){
        return index>=0&&index<Tire.length;
    }

    /**
     * The given message becomes the intent action, and the extra TRUCK_NOTICE holds the full frame
     * bytes.
     */
    public void Truck_Notice(String message,Cmd mCmd){
        Application application = mApplication.get();
        Intent intent = new Intent(message);
        intent.putExtra(TRUCK_NOTICE,mCmd.getdata());
        application.sendBroadcast(intent);
    }
}
