/*
 * Finds and creates firmware folders on shared external storage and loads whole files into memory.
 * getExternalStoragePublicDir creates a fixed top folder and a named subfolder under the public
 * storage root, and DATA_DIR names that same Firmware subfolder as a path string.
 * readBytesFromFile opens a path and hands the stream to readBytesFromStream, which returns the
 * entire content as one array.
 */
package com.evrevel.bletriggertool.dfu;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Folder_DFU {
    public boolean isExternalStorageWritable(){
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts as writable; a read-only mount returns false here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable(){
        String state = Environment.getExternalStorageState();
        // Read-only media is accepted as well as a normal mount, so this can be true while
        // isExternalStorageWritable is false.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can at least read the media
            return true;
        }
        return false;
    }

    private static File getExternalStoragePublicDir(String folderName) {
        // Get the app's public directory and create the requested sub directory in it.
        File dir = Environment.getExternalStoragePublicDirectory("Orange BLE Tool");
        // mkdir results are ignored: an existing folder is left as it is, and a folder that can't
        // be made only shows up when a file is later opened in it.
        dir.mkdir();
        File file = new File(dir, folderName);
        file.mkdir();
        return file;
    }

    public static void Myfile(){
        File folder = getExternalStoragePublicDir("Firmware");

        File file = new File(folder, "test_file");

        try {
            // Writes the nine ASCII bytes of "test file" and replaces any earlier content; any
            // exception, including a missing folder, is only printed.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write("test file".getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static byte[] readBytesFromFile(String filePath) throws IOException {
        File file =new File(filePath);
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = new FileInputStream(file)) {
            return readBytesFromStream(in);
        }
    }

    public static byte[] readBytesFromStream(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int count;

        // read returns -1 only at end of stream, so partial chunks are kept; an empty file gives
        // an empty array.
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();

        return out.toByteArray();
    }

    /**
     * Resolved once, when the class loads. DATA_DIR is the same folder
     * getExternalStoragePublicDir("Firmware") builds, with a trailing slash.
     */
    public static final String EXTERNAL =  Environment.getExternalStoragePublicDirectory("Orange BLE Tool").getAbsolutePath();
    public static final String DATA_DIR = EXTERNAL + "/Firmware/";

    public static final String FOLDER_DFU ="/Firmware/";
    public static final String CHOOSE_PATH = "DFU_choose_file";


}
