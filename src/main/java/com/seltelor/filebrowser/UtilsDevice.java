/*
 * Static storage helpers for the file browser. getStorageDirectories reads the kernel mount table
 * line by line and collects likely user storage mount points after the primary external storage
 * path, dropping duplicates by full mount path or by final name. The other helpers test storage
 * state, cut paths to their last segment and match string prefixes. The path constants and the
 * flag are computed once when the class loads.
 */
package com.seltelor.filebrowser;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.fixAnonymous;

public class UtilsDevice {
	/**
	 * Resolved once at class load, so it does not follow later mount changes.
	 */
	public final static String EXTERNAL_STORAGE_DIRECTORY
    = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Null when the SECONDARY_STORAGE environment variable is not set; addSystemInitialDirs checks
	 * for that.
	 */
	public final static String SECONDARY_STORAGE_DIRECTORY = System.getenv("SECONDARY_STORAGE");
	
	/**
	 * False only when fixAnonymous.AnonMe() returns either of two fixed strings.
	 */
	static final boolean showInternalStorage = !TextUtils.equals(fixAnonymous.AnonMe(), "Swisscom")
            && !TextUtils.equals(fixAnonymous.AnonMe(), "sprint");

    /**
     * Keeps the part after the last slash: "/mnt/usb" gives "usb", "name" stays "name", null gives
     * "", and a trailing slash gives "".
     */
    public static String getFileNameFromPath (String path) {
        String s = path == null ? "" : path;
        int i = s.lastIndexOf('/');
        if (i > -1) s = s.substring(i + 1);
        return s;
    }

    /**
     * Searches from the end and returns the last index whose entry ends with name, or -1. Matching
     * is by suffix, so "sd" also matches "/mnt/extsd".
     */
    static int containsName(List<String> list, String name) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).endsWith(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * determine if device has external storage
     *
     * @return boolean
     */
    public static boolean hasExternalStorage() {
        // True only for the mounted state; read-only media report a different state.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * get external storage directories
     *
     * @return external storage directories in a list.
     */
    public static ArrayList<String> getStorageDirectories() {
        // DEFAULT
        String defaultMountFile = "/proc/mounts";

        // ArrayList that holds the mount points
        ArrayList<String> mounts = new ArrayList<String>();

        // add default external storage first.
        mounts.add(EXTERNAL_STORAGE_DIRECTORY);

        // accepted filesystem types
        List<String> fileSystemsType = Arrays.asList("vfat",
                "exfat",
                "sdcardfs",
                "fuse",
                "ntfs",
                "fat32",
                "ext3",
                "ext4",
                "esdfs");
        List<String> ignoredFileSystemsType = Arrays.asList("tmpfs");

        // A mount whose point starts with one of these prefixes is accepted even when its
        // filesystem type is not in the accepted list.
        String[] mountPointPrefix = new String[]{"/mnt", "/Removable", "/storage"};
        String[] mountPointException = new String[] {
                "/mnt/secure",
                "/mnt/shell",
                "/mnt/asec",
                "/mnt/obb",
                "/mnt/media_rw/extSdCard",
                "/mnt/media_rw/sdcard",
                "/storage/emulated"
        };
        // A mount is kept only if its device path starts with one of these.
        String[] deviceException = new String[] {
                "/dev/block/vold",
                "/dev/fuse",
                "/mnt/media_rw",
        };

        BufferedReader bufferedReader = null;

        try {
            // If /proc/mounts cannot be opened or read, the exception is swallowed and the list
            // keeps whatever was gathered, at least the primary path.
            bufferedReader = new BufferedReader(new FileReader(defaultMountFile));

            // read each line of file
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is split on spaces into device, mount point and filesystem type; the
                // remaining fields are ignored.
                StringTokenizer tokens = new StringTokenizer(line, " ");
                String device = tokens.nextToken(); // /dev/block/vold/179:0
                String mount_point = tokens.nextToken(); // /mnt/external0
                String filesystem_type = tokens.nextToken(); // vfat

                // The checks run in order and stop at the first rejection: already listed, tmpfs,
                // excluded mount point, or device outside the allowed prefixes.
                boolean badPoint = mounts.contains(mount_point);
                if (!badPoint) {
                    // check ignoredFileSystemsType
                    badPoint = ignoredFileSystemsType.contains(filesystem_type);

                    if (!badPoint) {
                        badPoint = UtilsString.startsWith(mountPointException, mount_point)
                                || !startsWith(deviceException, device);

                        if (!badPoint) {
                            // check fileSystemsType OR mountPointPrefix
                            badPoint = fileSystemsType.contains(filesystem_type)
                                    || startsWith(mountPointPrefix, mount_point);

                            // At this step badPoint true means accept. For example, a vfat mount
                            // from a /dev/block/vold device whose point is outside the exception
                            // list is added.
                            if (badPoint) {
                                // если такая папка уже была в списке, то удаляем ее старую.
                                int i = containsName(mounts, UtilsDevice.getFileNameFromPath(mount_point));
                                if (i > -1) mounts.remove(i);
                                mounts.add(mount_point);
                            }
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The primary path stays first unless a later mount with the same final name replaced it.
        return mounts;
    }

    public static boolean showInternalStorage()
    {
        return showInternalStorage;
    }

    /**
     * True when value begins with any entry; an empty array gives false.
     */
    static boolean startsWith(String[] array, String value) {
        boolean found = false;
        for (String compare : array) {
            if (value.startsWith(compare)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
