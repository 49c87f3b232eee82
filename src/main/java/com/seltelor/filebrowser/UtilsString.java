package com.seltelor.filebrowser;

import java.text.DecimalFormat;

public class UtilsString {

    /**
     * True when value starts with one of the prefixes in array.
     */
    public static boolean startsWith(String[] array, String value) {
        return UtilsDevice.startsWith(array, value);
    }

    /**
     * A size in bytes as text with a unit: 0 gives "0", 1536 gives "1.5 KB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
