package com.evrevel.orange_tpms_library;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between the receiver's frames, their hex text and the texts the app logs.
 */
public class FormatConvert {

    /** The day as 8 characters, e.g. 20261218; the day's log file is named after it. */
    public static String DisplayToday() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** The time of day printed after each logged frame, e.g. 10:30:15.042. */
    public static String DisplayTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    /** Two upper-case hex digits a byte: {0x0A, 0xBF} gives "0ABF". */
    public static String ByteToStringbyte(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Hex text to bytes, two digits a byte; spaces are skipped, so "53 AF" gives {0x53, 0xAF}. */
    public static byte[] StringHexToByte(CharSequence hex) {
        String s = hex.toString().replace(" ", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /** Hex text spaced a byte apart, as the log shows frames: "53AFFF" gives "53 AF FF". */
    public static String StringToByteMsg(CharSequence hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            if (i > 0) sb.append(' ');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** The truck ID's bytes as its text. */
    public static String convertASCII(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** The truck ID's text as its bytes. */
    public static byte[] StringToASCIIbyte(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
