/*
 * Returns the absolute path of the device's primary external storage directory.
 */
package com.belviren.alecto.storage;

import android.os.Environment;

public class StorageHelper {
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
