/*
 * Builds and parses command frames laid out as a header byte, a type byte, a two-byte length, the
 * payload, an XOR check byte and an end byte. Outgoing frames start with 0x0A and end with 0xF5.
 * The byte-array constructor accepts the reverse order and extracts the payload only when the
 * check byte matches. The S19_Code constructor packs a record into a payload that
 * Set_Write_NVM_Cmd wraps, and the one-byte constructor feeds Set_Cmd for fixed commands. Every
 * position near the end of a frame is derived from mCmdLength, so it must be set before mCmd is
 * checked or filled.
 */
package com.evrevel.bletriggertool.dfu;

import android.util.Log;

import com.evrevel.bletriggertool.FormatConvert.FormatConvert;
import com.evrevel.bletriggertool.dfu.S19.S19_Code;

public class DFU_Format {

    public static final int START_ADDR = 0x8000;
    public static final int END_ADDR = 0x20000;
    public static final int PAGE_SIZE = 512;

    /**
     * Outgoing frames begin with TX_HEADER_BYTE and end with TX_END_BYTE. Incoming frames use the
     * same two values swapped, matching RX_HEADER_BYTE and RX_END_BYTE.
     */
    public static final byte TX_HEADER_BYTE = 0x0A;
    public static final byte TX_END_BYTE = (byte) 0xF5;
    public static final byte TX_READ_NVM_DATA = 0x03;
    public static final byte TX_WRITE_NVM_DATA = 0x02;
    public static final byte TX_DEL_NVM_DATA = 0x01;
    public static final byte TX_TYPE_HEND_SHAKE = 0x00;
    public static final byte TX_TIMEOUT = 0x0C;
    public static final byte TX_WRITE_FLASH_DATA = 0x05;
    public static final byte TX_READ_FLASH_DATA = 0x06;
    public static final byte TX_DEL_FLASH_DATA = 0x04;
    public static final byte TX_END_BOOT = 0x0B;
    public static final byte TX_DEL_OSD_IMAGE = 0x07;
    public static final byte TX_READ_OSD_IMAGE = 0x09;
    public static final byte TX_WRITE_OSD_IMAGE = 0x08;

    /**
     * Shares the value 0x0A with TX_HEADER_BYTE; the two are told apart only by position, since
     * this one goes in the type byte at offset 1.
     */
    public static final byte TX_SYNC_TIME = 0x0A;

    public static final byte RX_HEADER_BYTE = (byte) 0xF5;
    public static final byte RX_END_BYTE = 0x0A;
    public static final byte RX_PASS = 0x00;
    public static final byte RX_FAIL = 0x00;


    // Command frame offsets
    public static final int CMD_Header = 0;
    public static final int CMD_Type = 1;
    public static final int CMD_LengthBytes = 2;
    /**
     * Both length constants are 2, so CMD_LengthBytes + CMD_Length = 4 is where a frame's payload
     * starts. The length value is sent in the byte at offset 3, and offset 2 is set to zero.
     */
    public static final int CMD_Length = 2;
    public static final int CMD_AddrBytes = 4;
    public static final int CMD_Addr = 4;
    /**
     * CMD_Data (8) is an offset inside the S19 payload, after the 4-byte address and the 4-byte
     * data length. It is not an offset in the whole frame.
     */
    public static final int CMD_Data = CMD_Addr + CMD_AddrBytes;

    private byte mType;
    /**
     * Both 4-byte fields hold right-aligned values: the address is copied so that it ends at index
     * 3, and only the last byte of mDataLength is ever set.
     */
    private byte[] mAddr = new byte[4];
    private byte[] mDataLength = new byte[4];
    private byte[] mData;

    /**
     * Set only by the S19_Code constructor. The CMDdataLength() method instead derives the payload
     * size from mCmdLength.
     */
    private int CMDdataLength;//資料長度
    private byte[] CMDdata;

    private byte mLength;

    private byte[] mCmd;
    /**
     * Total frame size. CMD_CRC, CMD_End and CMDdataLength() are all computed from it.
     */
    private int mCmdLength;

    public DFU_Format(byte[] frame) {
        mCmdLength = frame.length;
        // A received frame starts with 0xF5 and ends with 0x0A, the reverse of an outgoing frame.
        if (frame[CMD_Header] == TX_END_BYTE && frame[CMD_End()] == TX_HEADER_BYTE) {
            mCmd = frame;
            // If the check byte does not match, CMDdata stays null, just as it does when the
            // header or end byte is wrong.
            if (CheckByte()) {
                mType = frame[CMD_Type];
                mLength = frame[CMD_Length];
                // The payload runs from offset 4 to just before the check byte, so a 9-byte frame
                // gives 9 - 6 = 3 payload bytes.
                CMDdata = new byte[CMDdataLength()];
                System.arraycopy(mCmd, CMD_LengthBytes + CMD_Length, CMDdata, 0, CMDdataLength());
            }
        } else {
            CMDdata = null;
        }
    }

    public DFU_Format(byte type) {
        mType = type;
    }

    /**
     * Packs a record into CMDdata as a 4-byte address, a 4-byte data length and then the data.
     * Record types other than 1, 2 or 3 leave CMDdata null.
     */
    public DFU_Format(S19_Code code) {
        mType = (byte) code.getType();
        if (mType == 1) {
            // Types 1, 2 and 3 copy the address to offset 2, 1 or 0 of mAddr, so an address of 2,
            // 3 or 4 bytes ends exactly at index 3.
            System.arraycopy(code.getAddress(), 0, mAddr, 3 - 1, code.getAddress().length);
        } else if (mType == 2) {
            System.arraycopy(code.getAddress(), 0, mAddr, 3 - 2, code.getAddress().length);
        } else if (mType == 3) {
            System.arraycopy(code.getAddress(), 0, mAddr, 3 - 3, code.getAddress().length);
        } else {
            CMDdata = null;
            return;
        }

        // The (byte) cast keeps only the low 8 bits: 16 data bytes give 0x10, while 256 would give
        // 0.
        mDataLength[mDataLength.length - 1] = (byte) code.getData().length;
        mData = new byte[code.getData().length];
        if (code.getData() != null) {
            System.arraycopy(code.getData(), 0, mData, 0, code.getData().length);
        }

        // With 16 data bytes, CMDdataLength = 4 + 4 + 16 = 24.
        CMDdataLength = mAddr.length + mDataLength.length + mData.length;
        CMDdata = new byte[CMDdataLength];
        System.arraycopy(mAddr, 0, CMDdata, CMD_Addr - 4, mAddr.length);
        System.arraycopy(mDataLength, 0, CMDdata, CMD_Addr, mDataLength.length);
        System.arraycopy(mData, 0, CMDdata, CMD_Data, mData.length);
    }

    /**
     * Needs an object built by the S19_Code constructor from a record of type 1 to 3, because it
     * copies CMDdata. A 24-byte payload makes a 30-byte frame whose length byte is 26, which
     * counts the payload plus the check and end bytes.
     */
    public byte[] Set_Write_NVM_Cmd() {
        mCmdLength = (CMD_Length + CMD_LengthBytes + 2 + CMDdataLength);
        mCmd = new byte[mCmdLength];
        mCmd[0] = TX_HEADER_BYTE;
        mCmd[1] = TX_WRITE_NVM_DATA;
        mCmd[2] = 0x00;
        // Only the low byte of the length is sent, so payloads above 253 bytes would wrap.
        mCmd[3] = (byte) (CMDdataLength + 2);
        System.arraycopy(CMDdata, 0, mCmd, CMD_LengthBytes + CMD_Length, CMDdata.length);
        // The check byte is computed only after the payload is in place, because it XORs every
        // byte before it. The end byte is written afterwards and is not covered.
        mCmd[CMD_CRC()] = getCheckByte();
        mCmd[CMD_End()] = TX_END_BYTE;
        return mCmd;
    }

    /**
     * Builds a fixed command frame for the type held in mType. Any other type returns null and
     * leaves mCmd unchanged.
     */
    public byte[] Set_Cmd() {
        switch (mType) {
            case TX_TYPE_HEND_SHAKE: {
                // Handshake frame with one zero payload byte, giving 7 bytes in all and a length
                // byte of 3.
                mCmdLength = (CMD_Length + CMD_LengthBytes + 2 + 1);
                mCmd = new byte[mCmdLength];
                mCmd[0] = TX_HEADER_BYTE;
                mCmd[1] = mType;
                mCmd[2] = 0x00;
                mCmd[3] = (byte) (0 + 2 + 1);
                mCmd[4] = 0x00;
                mCmd[CMD_CRC()] = getCheckByte();
                mCmd[CMD_End()] = TX_END_BYTE;
                return mCmd;
            }
            case TX_DEL_NVM_DATA: {
                // start address, end address and page size, 4 bytes each
                mCmdLength = (CMD_Length + CMD_LengthBytes + 2 + 12);
                mCmd = new byte[mCmdLength];
                mCmd[0] = TX_HEADER_BYTE;
                mCmd[1] = mType;
                mCmd[2] = 0x00;
                mCmd[3] = (byte) (0 + 2 + 12);
                // Each value is converted to 4 bytes by FormatConvert.InttoByte and written at
                // offsets 4, 8 and 12, giving an 18-byte frame with a length byte of 14.
                byte[] start = FormatConvert.InttoByte(START_ADDR, 4);
                System.arraycopy(start, 0, mCmd, 4, start.length);
                byte[] end = FormatConvert.InttoByte(END_ADDR, 4);
                System.arraycopy(end, 0, mCmd, 8, end.length);
                byte[] page = FormatConvert.InttoByte(PAGE_SIZE, 4);
                System.arraycopy(page, 0, mCmd, 12, page.length);
                mCmd[CMD_CRC()] = getCheckByte();
                mCmd[CMD_End()] = TX_END_BYTE;
                return mCmd;

            }
            case TX_END_BOOT: {
                // Same 7-byte layout as the handshake; only the type byte differs.
                mCmdLength = (CMD_Length + CMD_LengthBytes + 2 + 1);
                mCmd = new byte[mCmdLength];
                mCmd[0] = TX_HEADER_BYTE;
                mCmd[1] = mType;
                mCmd[2] = 0x00;
                mCmd[3] = (byte) (0 + 2 + 1);
                mCmd[4] = 0x00;
                mCmd[CMD_CRC()] = getCheckByte();
                mCmd[CMD_End()] = TX_END_BYTE;
                return mCmd;

            }
            case TX_SYNC_TIME: {
                // Time sync carries 6 payload bytes, taken from FormatConvert.DisplayTime() after
                // StringHexToByte converts its hex text, for a 12-byte frame.
                mCmdLength = (CMD_Length + CMD_LengthBytes + 2 + 6);
                mCmd = new byte[mCmdLength];
                mCmd[0] = TX_HEADER_BYTE;
                mCmd[1] = mType;
                mCmd[2] = 0x00;
                mCmd[3] = (byte) (0 + 2 + 6);

                byte[] time = FormatConvert.StringHexToByte(FormatConvert.DisplayTime());
                Log.e("test", time.toString());
                System.arraycopy(time, 0, mCmd, CMD_LengthBytes + CMD_Length, time.length);
                mCmd[CMD_CRC()] = getCheckByte();
                mCmd[CMD_End()] = TX_END_BYTE;
                return mCmd;

            }
        }
        return null;
    }


    /**
     * Compares the stored check byte with a fresh XOR over the frame, so mCmd and mCmdLength must
     * already be set.
     */
    public boolean CheckByte() {
        if (mCmd[CMD_CRC()] == getCheckByte()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * XOR of bytes 0 through CMD_CRC()-1. For example, the handshake bytes 0x0A, 0x00, 0x00, 0x03,
     * 0x00 give 0x09.
     */
    public byte getCheckByte() {
        byte check = 0;
        for (int i = 0; i < CMD_CRC(); i++) {
            check = (byte) (check ^ mCmd[i]);
        }
        return check;
    }


    public byte getType() {
        return mType;
    }

    public byte[] getAddr() {
        return mAddr;
    }

    public byte[] getCmdData() {
        return CMDdata;
    }

    /**
     * For a 7-byte frame the check byte sits at 5 and the end byte at 6, and CMDdataLength() gives
     * 7 - 6 = 1.
     */
    public int CMD_CRC() {
        return mCmdLength - 2;
    }

    public int CMD_End() {
        return mCmdLength - 1;
    }

    public int CMDdataLength() {
        return mCmdLength - CMD_Length - CMD_LengthBytes - 2;
    }
}
