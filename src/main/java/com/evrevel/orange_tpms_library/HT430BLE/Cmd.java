/*
 * Wraps one 10-byte command frame made of a start byte, a type byte, a car byte, data bytes 3 to
 * 7, an XOR check byte and an end byte. Outgoing frames are built with the empty constructor,
 * filled through setdata, then sealed by ReadyCmd. Incoming bytes go through the array
 * constructor, which drops the buffer when the framing bytes are wrong. getTXdatatype and
 * getRXdatatype map the type byte to a CmdSequenceHandler category, giving CMD_ERROR for codes
 * they do not list.
 */
package com.evrevel.orange_tpms_library.HT430BLE;

import android.util.Log;

import java.util.Arrays;

public class Cmd {

	/**
	 * Start ('S') and end bytes written by the empty constructor; the array constructor also
	 * accepts '_' and 11 in those positions.
	 */
	private static final int CMD_END = 0x0A;
	private static final int CMD_STX = 0x53;

	public static final int CMD_LENGTH = 10;
	public static final int CMD_STX_BYTE = 0;
	public static final int CMD_TYPE_BYTE = 1;
	public static final int CMD_CAR_BYTE = 2;
	public static final int CMD_POSITION_BYTE = 3;
	public static final int CMD_CHECK_BYTE = 8;
	private static final int CMD_END_BYTE = 9;

	private byte[] mData;

	/**
	 * Keeps data only if byte 0 is 'S' or '_' and byte 9 is 10 or 11. Otherwise mData becomes
	 * null, so getdata returns null and the other accessors throw. data needs at least 10 bytes,
	 * or the end-byte check throws.
	 */
	public Cmd(byte[] data) {
		this.mData = data;

		int[] startCMD = { 'S', '_' };
		int[] endCMD = { 10, 11 };
		if (!contains(startCMD, data[0])
				|| !contains(endCMD, data[CMD_END_BYTE])) {
			Log.e("appendMsg", data[0] + "," + data[CMD_END_BYTE] + "null");
			this.mData = null;
		}

	}

	/**
	 * Sorts the caller's array in place before searching, because binarySearch needs sorted input.
	 */
	public static boolean contains(int[] intArray, int key) {
		Arrays.sort(intArray);
		return Arrays.binarySearch(intArray, key) >= 0;
	}

	public Cmd() {

		mData = new byte[CMD_LENGTH];
		mData[CMD_STX_BYTE] = (byte) CMD_STX;
		mData[CMD_END_BYTE] = (byte) CMD_END;

		// Data bytes 3 to 7 start as 0xff, while bytes 1, 2 and 8 stay 0 until set. ReadyCmd must
		// run after the last setdata, or the check byte will not match the frame.
		mData[3] = (byte) 0xff;
		mData[4] = (byte) 0xff;
		mData[5] = (byte) 0xff;
		mData[6] = (byte) 0xff;
		mData[7] = (byte) 0xff;
	}

	public byte[] getdata() {
		return mData;
	}

	public byte getdatabyte(int CMDposition) {
		return mData[CMDposition];
	}

	public void setdata(int CMDposition, byte value) {
		mData[CMDposition] = value;
	}

	/** 校验字节：第0到第7字节的异或值 */
	public byte AddCheckByte() {
		byte CheckByte;

		CheckByte = mData[CMD_STX_BYTE];

		// XORs bytes 0 through 7 (i stops below 8), leaving out the check byte itself and the end
		// byte.
		for (int i = 1; i < CMD_LENGTH - 2; i++) {
			CheckByte = (byte) (CheckByte ^ mData[i]);
		}
		return CheckByte;

	}

	/** 第i帧的校验字节 */
	public byte AddCheckByte(int i) {
		byte CheckByte;

		// Same XOR for frame i inside a buffer of back-to-back 10-byte frames: for i = 2 it covers
		// bytes 20 to 27.
		CheckByte = mData[CMD_STX_BYTE + (i * CMD_LENGTH)];

		for (int j = 1; j < CMD_LENGTH - 2; j++) {
			CheckByte = (byte) (CheckByte ^ mData[j + (i * CMD_LENGTH)]);
		}
		return CheckByte;

	}

	public void ReadyCmd() {
		mData[CMD_CHECK_BYTE] = AddCheckByte();
	}

	private boolean CheckCmd() {
		if (mData[CMD_CHECK_BYTE] == AddCheckByte())
			return true;
		else
			return false;
	}

	/** 蓝牙设置时间 */
	public static final byte TX_SYNC_TIME = (byte) 0xE0;
	public static final byte TX_CHECK_COMMAND = (byte) 0xC1;
	public static final byte TX_READ_TPMS_VER = (byte) 0xED;

	public static final byte TX_READ_LOGDATA = (byte) 0xE2;

	public static final byte TX_READ_TRUCK_ID = (byte) 0xD0;
	public static final byte TX_READ_TRUCK_TIRE_ID = (byte) 0xD1;

	public static final byte TX_OFF_BUZZER = (byte) 0xE1;

	public static final byte TX_SET_TIRE_POSITION = (byte) 0xAA;
	public static final byte TX_READ_TIRE_POSITION = (byte) 0xAB;

	public static final byte TX_SET_TIRE_TP = (byte) 0xA8;
	public static final byte TX_READ_TIRE_TP = (byte) 0xA9;

	public static final byte TX_SET_TRUCK_ID = (byte) 0xA0;

	public static final byte TX_SET_LEARN_BY_DEFLATION = (byte) 0xA1;
	/**
	 * Both learn modes share 0xA1, so a single case in getTXdatatype covers both; 0xB1 is shared
	 * the same way in getRXdatatype.
	 */
	public static final byte TX_SET_LEARN_BY_ID = (byte) 0xA1;

	public static final byte TX_SET_TIRE_SWAP = (byte) 0xA3;

	public static final byte TX_READ_TRUCK_TIRE_STATUS = (byte) 0xA6;

	/**
	 * Classifies the type byte of an outgoing frame. The five set commands (tire position,
	 * pressure, truck id, learn, swap) map to ABC_CMD, the check command maps to TX_CHECK_CMD, and
	 * the reads, time sync and buzzer-off map to AB_CMD.
	 */
	public int getTXdatatype() {
		Log.e("appendMsg_Txdata", "getTXdatatype");
		switch (mData[CMD_TYPE_BYTE]) {
		case TX_SYNC_TIME:
			return CmdSequenceHandler.AB_CMD;
		case TX_READ_TPMS_VER:
			return CmdSequenceHandler.AB_CMD;

		case TX_READ_LOGDATA:
			return CmdSequenceHandler.AB_CMD;
		case TX_READ_TRUCK_ID:
			return CmdSequenceHandler.AB_CMD;
		case TX_READ_TRUCK_TIRE_ID:
			return CmdSequenceHandler.AB_CMD;
		case TX_CHECK_COMMAND:
			return CmdSequenceHandler.TX_CHECK_CMD;
		case TX_OFF_BUZZER:
			return CmdSequenceHandler.AB_CMD;
		case TX_SET_TIRE_POSITION:
			return CmdSequenceHandler.ABC_CMD;

		case TX_READ_TIRE_POSITION:
			return CmdSequenceHandler.AB_CMD;

		case TX_SET_TIRE_TP:
			return CmdSequenceHandler.ABC_CMD;
		case TX_READ_TIRE_TP:
			return CmdSequenceHandler.AB_CMD;

		case TX_SET_TRUCK_ID:
			return CmdSequenceHandler.ABC_CMD;
		case TX_SET_LEARN_BY_DEFLATION:
			return CmdSequenceHandler.ABC_CMD;
		case TX_SET_TIRE_SWAP:
			return CmdSequenceHandler.ABC_CMD;

		case TX_READ_TRUCK_TIRE_STATUS:
			return CmdSequenceHandler.AB_CMD;

		default:
			return CmdSequenceHandler.CMD_ERROR;
		}
	}

	public static final byte RX_REPLY_TPMS_VER = (byte) 0xFD;

	public static final byte RX_REPLY_LOGDATA = (byte) 0xF2;

	public static final byte RX_REPLY_TRUCK_ID = (byte) 0xE0;
	public static final byte RX_REPLY_TRUCK_TIRE_ID = (byte) 0xE1;

	public static final byte RX_CHECK_TRUCK_ID = (byte) 0xB0;

	public static final byte RX_CHECK_OFF_BUZZER = (byte) 0xF1;
	public static final byte RX_CHECK_LEARN_BY_ID = (byte) 0xB1;
	public static final byte RX_CHECK_LEARN_BY_DEFLATION = (byte) 0xB1;
	public static final byte RX_CHECK_TIRE_SWAP = (byte) 0xB3;

	public static final byte RX_REPLY_TIRE_POSITION = (byte) 0xBB;
	public static final byte RX_CHECK_TIRE_POSITION = (byte) 0xBA;

	public static final byte RX_REPLY_TIRE_TP = (byte) 0xB9;
	public static final byte RX_CHECK_TIRE_TP = (byte) 0xB8;

	public static final byte RX_REPLY_TRUCK_TIRE_STATUS = (byte) 0xB6;
	public static final byte RX_TIRE_LOSS = (byte) 0xB7;
	public static final byte RX_TIRE_STATUS = (byte) 0xB5;

	public static final byte RX_CHECK_TIME = (byte) 0xF0;

	/**
	 * Classifies an incoming type byte. The time check and every reply code map to B_CMD, while
	 * the other check codes (buzzer, truck id, tire position, learn, swap, pressure) map to
	 * BC_CMD. Tire loss and tire status frames map to RECEIVE_CMD. 0xE0 is read here as a truck-id
	 * reply, although the same value is the outgoing time-sync code.
	 */
	public int getRXdatatype() {
		switch (mData[CMD_TYPE_BYTE]) {
		case RX_REPLY_TPMS_VER:
			return CmdSequenceHandler.B_CMD;
		case RX_REPLY_LOGDATA:
			return CmdSequenceHandler.B_CMD;
		case RX_REPLY_TRUCK_ID:
			return CmdSequenceHandler.B_CMD;
		case RX_REPLY_TRUCK_TIRE_ID:
			return CmdSequenceHandler.B_CMD;
		case RX_CHECK_TIME:
			return CmdSequenceHandler.B_CMD;
		case RX_CHECK_OFF_BUZZER:
			return CmdSequenceHandler.BC_CMD;
		case RX_CHECK_TRUCK_ID:
			return CmdSequenceHandler.BC_CMD;
		case RX_CHECK_TIRE_POSITION:
			return CmdSequenceHandler.BC_CMD;

		case RX_REPLY_TIRE_POSITION:
			return CmdSequenceHandler.B_CMD;
		case RX_CHECK_LEARN_BY_DEFLATION:
			return CmdSequenceHandler.BC_CMD;
		case RX_CHECK_TIRE_SWAP:
			return CmdSequenceHandler.BC_CMD;
		case RX_TIRE_LOSS:
			return CmdSequenceHandler.RECEIVE_CMD;
		case RX_TIRE_STATUS:
			return CmdSequenceHandler.RECEIVE_CMD;
		case RX_CHECK_TIRE_TP:
			return CmdSequenceHandler.BC_CMD;

		case RX_REPLY_TIRE_TP:
			return CmdSequenceHandler.B_CMD;

		case RX_REPLY_TRUCK_TIRE_STATUS:
			return CmdSequenceHandler.B_CMD;

		default:
			return CmdSequenceHandler.CMD_ERROR;
		}

	}

	public byte getdataCar() {
		return mData[CMD_CAR_BYTE];
	}

}
