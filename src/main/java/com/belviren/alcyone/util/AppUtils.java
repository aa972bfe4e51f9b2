/*
 * Static device checks: whether external storage is mounted, and whether a given package, or the
 * store app in particular, is installed.
 */
package com.belviren.alcyone.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.belviren.alcyone.StringTable;

public class AppUtils {
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for an unknown package, so that exception is
        // the false answer. Flag 0 asks for no extra package details.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the store app, strings[36], is installed.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        return isAppInstalled(context, StringTable.strings[36]);
    }
}
