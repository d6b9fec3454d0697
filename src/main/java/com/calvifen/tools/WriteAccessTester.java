package com.calvifen.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteAccessTester {

    /**
     * getExternalFilesDir can return null when shared storage is unavailable, and testWriteAccess
     * treats null as no access.
     */
    public static File getAppExternalStorage(Context c){
        return c.getExternalFilesDir(null);
    }

    /**
     * Writes a file named "testFile" into dir and deletes it afterwards. The result is true only
     * if the write succeeded and left a non-empty file. An existing file with that name is
     * overwritten and removed.
     */
    public static boolean testWriteAccess(File dir){

        // try to write a file to the given directory and detect saved size
        boolean writeAccess = false;

        if (dir == null) return false;

        if (!dir.isDirectory()) return false;

        File testFile = new File(dir.getAbsolutePath()+"/testFile");
        FileOutputStream testStream = null;
        try {
            testStream = new FileOutputStream(testFile);
            testStream.write("this is a test file to ensure write access".getBytes());
            testStream.flush();
            testStream.close();
            if (testFile.length() != 0){
                writeAccess = true;
            }
        } catch (IOException e) {
        }finally{
            // Runs whether or not the write succeeded, so neither the stream stays open nor the
            // probe file behind.
            try { if (testStream != null) testStream.close(); } catch (IOException e) {}
            testFile.delete();
        }

        Log.d("app", "write access is " + writeAccess);

        return writeAccess;
    }

}
