package com.evrevel.bletriggertool.FormatConvert;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions for the firmware update frames and the S19 file.
 */
public class FormatConvert {

    public static String ByteToStringbyte(byte[] data) {
        return com.evrevel.orange_tpms_library.FormatConvert.ByteToStringbyte(data);
    }

    public static byte[] StringHexToByte(CharSequence hex) {
        return com.evrevel.orange_tpms_library.FormatConvert.StringHexToByte(hex);
    }

    /** Big-endian: {0x00, 0x00, 0x80, 0x00} gives 0x8000. */
    public static int ByteArray2Int(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /** value in length bytes, big-endian: (0x8000, 4) gives {0x00, 0x00, 0x80, 0x00}. */
    public static byte[] InttoByte(int value, int length) {
        byte[] data = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    /** Date and time as 12 digits, yyMMddHHmmss, packed two a byte into the time-sync frame. */
    public static String DisplayTime() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    }

    /** The S19 file's text as chars. */
    public static char[] getChars(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1).toCharArray();
    }
}
