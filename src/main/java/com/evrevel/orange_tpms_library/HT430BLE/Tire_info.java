/*
 * Holds one tire's sensor ID, readings and status flags, which Truck_Info fills in from received
 * frames.
 */
package com.evrevel.orange_tpms_library.HT430BLE;

public class Tire_info {

    public byte[] Tire_ID = new byte[3];
    public boolean signal=true;
    public boolean init=true;
    public boolean alarm=false;
    public boolean pre_alarm=false;
    public boolean tem_alarm =false;
    public boolean battery_alarm=false;
    public boolean enable=false;

    public static final int pre_rat =6;//tp mCmd計算公式
    public static final int tem_ref=-50;
    public static final int battery_ref=22;

    public int pre;
    public int battery;
    public int tem;


    public Tire_info(){
        Tire_ID[0]=(byte)0xff;
        Tire_ID[1]=(byte)0xff;
        Tire_ID[2]=(byte)0xff;
    }
    public void setTire_ID(byte[] tire_id){
        this.Tire_ID =tire_id;

    }
    /**
     * Pressure is stored as given. Temperature and battery are masked to 0..255 and then offset,
     * which also handles sign-extended bytes: (byte)0xC8 arrives as -56, masks to 200 and gives
     * tem 150, and a zero battery gives 22.
     */
    public void setTire_status(int temp,int pre,int battery){
        this.pre=pre;
        this.tem=(temp&0xff)+tem_ref;
        this.battery=(battery&0xff)+battery_ref;
    }
    public int getTire_pre(){
        return pre;
    }
    public int getTire_tem(){
        return tem;
    }
    public int getTire_battery(){
        return battery;
    }
    public void setTire_odd(boolean init,boolean signal){
        this.init=init;
        this.signal=signal;
    }
    /**
     * Besides setting enable, puts every status flag back to its value from construction.
     */
    public void setTireEnable(boolean enable){
        this.enable=enable;
        signal=true;
        init=true;
        pre_alarm =false;
        tem_alarm =false;
        battery_alarm=false;
        alarm =false;
    }
}
