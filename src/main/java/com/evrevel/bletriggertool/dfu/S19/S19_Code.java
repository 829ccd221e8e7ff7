/*
 * Holds one parsed S-record row: its type number, its address bytes and its data bytes, with the
 * data length fixed at construction. isUpdateData is true only for S1, S2 and S3 rows, which carry
 * memory content.
 */
package com.evrevel.bletriggertool.dfu.S19;

/**
 * *.S19 中每一行有效資料都會產生一個 S19 的物件
 */
public class S19_Code {
    private int mDataLength; // S19 data length
    private int Type;
    private byte[] mData;
    private byte[] mAddress;

    /**
     * Each type value equals the digit after 'S'.
     */
    public static final int TYPE_S0 = 0;
    public static final int TYPE_S1 = 1;
    public static final int TYPE_S2 = 2;
    public static final int TYPE_S3 = 3;
    public static final int TYPE_S5 = 5;
    public static final int TYPE_S7 = 7;
    public static final int TYPE_S8 = 8;
    public static final int TYPE_S9 = 9;

    public S19_Code(int type, byte[] bytes , byte[] address){
        Type = type;
        mData = bytes;
        mAddress = address;
        // The length is taken once and bytes must be non-null; both arrays are stored by
        // reference.
        mDataLength = bytes.length;
    }

    public boolean isUpdateData(){
        return ( (Type == TYPE_S1) || (Type == TYPE_S2) || (Type == TYPE_S3) );
    }

    public int getType(){
        return  Type;
    }

    public byte[] getData(){
        return mData;
    }

    public byte[] getAddress(){
        return mAddress;
    }

    public int getDataLength(){return mDataLength;}

}
