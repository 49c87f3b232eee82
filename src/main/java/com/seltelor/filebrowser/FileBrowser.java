/*
 * Keeps a navigable listing of one directory at a time for a picker screen. A null current
 * directory stands for a virtual root that lists the registered starting directories.
 * build(FileBrowserItem) moves into a directory, goes up, or returns to that root, notifies the
 * callback, and then build() refills one item list that is reused across calls. Files enter the
 * list only in files mode and only if they pass the extension filter. Starting directories and the
 * filter must be set before the first build(), and the list is read through get(), size() or the
 * snapshot methods.
 */
package com.seltelor.filebrowser;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.seltelor.iptw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class FileBrowser {

    /**
     * In directories mode build() lists no files at all, so only navigation entries and
     * subdirectories appear.
     */
    public static final int FILEBROWSER_MODE_FILES = 1;
    public static final int FILEBROWSER_MODE_DIRECTORIES = 2;

    /**
     * The type values also set the sort order: root entry, parent entry, directories, then files.
     */
    public static final int TYPE_FILE_ROOT = 1;
    public static final int TYPE_FILE_PARENT = 2;
    public static final int TYPE_FILE_DIR = 3;
    public static final int TYPE_FILE_FILE = 4;

    private Context mContext;
    /**
     * Null means the virtual root, where the list holds the starting directories instead of a real
     * folder's contents.
     */
    private File mCurrentDir;
    private ArrayList<FileBrowserItem> mCurrentDirList;
    /**
     * An empty set accepts every file. Entries are matched against the text after the last dot, so
     * they must be stored without the dot.
     */
    private HashSet<String> mAllowExtension;
    private ArrayList<FileBrowserItem> mInitialDirs;
    private FileBrowserCallback mFileBrowserCallback;

    private Integer mIconResDir;
    private Integer mIconResRoot;
    private Integer mIconResParent;
    public int mMode;
    private Integer mIconResSD;
    private Integer mIconResUSB;
    /**
     * init() leaves this null, so file rows show no icon in the adapter.
     */
    private Integer mIconResFile;

    public FileBrowser(Context context, int mode) {
        mContext = context;
        mMode = mode;
        init();
    }

    /**
     * One row of the listing. For starting directories the filename holds a full path; for other
     * entries it holds just the name within the current directory.
     */
    public class FileBrowserItem {
        private Integer mType;
        private String mFilename;
        private String mTitle;
        private String mInfo;
        private Integer mIconRes;

        public FileBrowserItem(int type, String filename, String title, String info, Integer iconRes) {
            mType = type;
            mFilename = filename;
            mTitle = title;
            mInfo = info;
            mIconRes = iconRes;
        }

        public Integer getType() {
            return mType;
        }

        public String getFilename() {
            return mFilename;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getInfo() {
            return mInfo;
        }

        public Integer getIconRes() {
            return mIconRes;
        }

    }

    public interface FileBrowserCallback {
        public void onSelectDir(File currentDir, FileBrowserItem selectedDir);
        public void onSelectFile(File currentDir, FileBrowserItem selectedFile);
    }

    /**
     * Calling this again after setup also drops the starting directories, the extension filter and
     * the callback, and returns to the virtual root.
     */
    public void init() {
        mCurrentDirList = new ArrayList<FileBrowserItem>();
        mInitialDirs = new ArrayList<FileBrowserItem>();
        mAllowExtension = new HashSet<String>();
        mCurrentDir = null;
        mFileBrowserCallback = null;
        mIconResDir = R.drawable.ic_filebrowser_folder;
        mIconResRoot = R.drawable.ic_filebrowser_root;
        mIconResParent = R.drawable.ic_filebrowser_parent;
        mIconResSD = R.drawable.ic_filebrowser_sdcard;
        mIconResUSB = R.drawable.ic_filebrowser_usb;
        mIconResFile = null;
    }

    public boolean isRoot() {
        return mCurrentDir == null;
    }

    /**
     * Returns the text after the last dot: "movie.mp4" gives "mp4", "a.tar.gz" gives "gz" and
     * "README" gives "". Case is kept, so "MP4" does not match a filter entry "mp4".
     */
    private String getFileExtension(String filename) {
        String ext = "";
        try {
            int pos = filename.lastIndexOf('.');
            if (pos > -1) {
                ext = filename.substring(pos + 1);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return ext;
    }

    /**
     * Orders by type first, then by filename in case-sensitive String order, so "Zeta" sorts
     * before "alpha".
     */
    Comparator mComparator = new Comparator<FileBrowserItem>() {
        public int compare(FileBrowserItem o1, FileBrowserItem o2) {
            if (o1 == null || o2 == null) return 0;
            if (o2.getType() != o1.getType()) {
                return o1.getType().compareTo(o2.getType());
            } else {
                return o1.getFilename().compareTo(o2.getFilename());
            }
        }
    };

    /**
     * Only the primary external storage path gets the localized label; any other mount shows its
     * raw path.
     */
    private String getInitTitle(String path) {
        if (path.equals(Environment.getExternalStorageDirectory().getPath())) {
            return mContext.getResources().getString(R.string.filebrowser_externalstorage);
        } else {
            return path;
        }
    }

    /**
     * A path containing "usb" anywhere, or "/udis", gets the USB icon; every other path gets the
     * SD card icon.
     */
    private Integer getInitIcon(String path) {
        if (path.contains("usb") || path.contains("/udis")) {
            return mIconResUSB;
        } else {
            return mIconResSD;
        }
    }

    /**
     * True when dir is one of the starting directories, meaning a step up from it leads back to
     * the virtual root instead of to its real parent.
     */
    private boolean isRoot(File dir) {
        String s = dir.getPath();
        for (FileBrowserItem f : mInitialDirs) {
            if (f.getFilename().equals(s)) {
                return true;
            }
        }
        return false;
    }

    public void addAllowExtension(String extension) {
        mAllowExtension.add(extension.trim());
    }

    /**
     * Splits on commas and trims each piece: "mp4, mkv,avi" adds mp4, mkv and avi.
     */
    public void addAllowExtensionlist(String extensionlist) {
        String[] exts = extensionlist.split(",");
        for (String ext : exts) {
            addAllowExtension(ext);
        }
    }

    public void addInitialDir(String filename, String title, String info, Integer iconRes) {
        mInitialDirs.add(new FileBrowserItem(TYPE_FILE_DIR, filename, title, info, iconRes));
    }

    /**
     * Fixed fallback set: /mnt always, plus the primary and secondary storage paths when those
     * constants are not null.
     */
    public void addSystemInitialDirs() {
        addInitialDir ("/mnt", "Mounted dirs", null, mIconResDir);
        if (UtilsDevice.EXTERNAL_STORAGE_DIRECTORY != null) {
            addInitialDir (UtilsDevice.EXTERNAL_STORAGE_DIRECTORY, "Primary SDCARD", null, mIconResSD);
        }
        if (UtilsDevice.SECONDARY_STORAGE_DIRECTORY != null) {
            addInitialDir (UtilsDevice.SECONDARY_STORAGE_DIRECTORY, "Secondary SDCARD", null, mIconResSD);
        }
    }

    /**
     * Moves according to the chosen item, then reports the new directory through onSelectDir
     * before build() refills the list, so the callback still sees the previous listing in
     * getSnapshot().
     */
    public void build(FileBrowserItem selectedItem) {
        switch (selectedItem.getType()) {
            case TYPE_FILE_DIR:
                if (mCurrentDir != null) Log.w("!!!", mCurrentDir.getPath() + " | " + mCurrentDir.getAbsolutePath());
                // At the virtual root the item's filename is already a full path, so it is used
                // alone. Deeper down the name is appended: /storage/sdcard1 plus Movies gives
                // /storage/sdcard1/Movies.
                mCurrentDir = new File((mCurrentDir == null ? "" : mCurrentDir.getPath() + File.separator)
                        + selectedItem.getFilename());
                break;

            case TYPE_FILE_PARENT:
                // From a starting directory this goes back to the virtual root; elsewhere it takes
                // the real parent. getParentFile() yields null at the filesystem top, which also
                // lands on the virtual root.
                if (isRoot(mCurrentDir)) {
                    mCurrentDir = null;
                } else {
                    mCurrentDir = mCurrentDir.getParentFile();
                }
                break;

            case TYPE_FILE_FILE:
                // Choosing a file changes neither the directory nor the list, so the early return
                // skips onSelectDir and the rebuild.
                if (mFileBrowserCallback != null) mFileBrowserCallback.onSelectFile(mCurrentDir, selectedItem);
                return;

            case TYPE_FILE_ROOT:
                mCurrentDir = null;
        }
        if (mFileBrowserCallback != null) mFileBrowserCallback.onSelectDir(mCurrentDir, selectedItem);
        build();
    }

    /**
     * Jumps straight to an existing path without calling the callback; a missing path leaves the
     * state and list unchanged.
     */
    public void build(String path) {
        File f = new File(path);
        if (f.exists()) {
            mCurrentDir = f;
            build();
        }
    }

    /**
     * Rebuilds in place the same list object that the snapshot methods and adapters hold.
     */
    public void build() {
        mCurrentDirList.clear();
        if (mCurrentDir == null) {
            // Starting directories are copied in the order they were added and stay unsorted.
            mCurrentDirList.addAll(mInitialDirs);
        } else {
            String name;
            // Navigation entries have a null title, so the adapter shows "." or ".." as the name
            // and the localized label as info.
            mCurrentDirList.add(new FileBrowserItem(TYPE_FILE_ROOT, ".", null,
                    mContext.getResources().getString(R.string.filebrowser_root), mIconResRoot));
            mCurrentDirList.add(new FileBrowserItem(TYPE_FILE_PARENT, "..", null,
                    mContext.getResources().getString(R.string.filebrowser_parent), mIconResParent));

            // listFiles() returns null when the directory cannot be listed, which leaves only the
            // two navigation entries.
            File[] files = mCurrentDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    name = f.getName();
                    // Unreadable entries and names starting with a dot are hidden in both modes.
                    if (!f.canRead() || name.startsWith(".")) continue;

                    if (f.isDirectory()) {
                        mCurrentDirList.add(new FileBrowserItem(TYPE_FILE_DIR, name, null, null, mIconResDir));
                    } else {
                        // In files mode a file is kept when the filter is empty or contains its
                        // extension; its info is the size text from UtilsString.readableFileSize.
                        if (mMode == FILEBROWSER_MODE_FILES && (mAllowExtension.size() == 0 ||
                                (mAllowExtension.size() > 0 && mAllowExtension.contains(getFileExtension(name))))) {
                            mCurrentDirList.add(new FileBrowserItem(TYPE_FILE_FILE, name, null,
                                    UtilsString.readableFileSize(f.length()), mIconResFile));
                        }
                    }
                }
            }
        }
        // sort
        if (mCurrentDir != null) Collections.sort(mCurrentDirList, mComparator);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
     */
    public FileBrowserItem get(int index) {
        return mCurrentDirList.get(index);
    }

    public int size() {
        return mCurrentDirList == null ? 0 : mCurrentDirList.size();
    }

    public File getCurrentPath() {
        return mCurrentDir;
    }

    public String getCurrentPathString() {
        // Returns an empty string at the virtual root.
        return mCurrentDir != null ? mCurrentDir.getPath() : "";
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setCallback(FileBrowserCallback callback) {
        mFileBrowserCallback = callback;
    }

    /**
     * Replaces the starting directories with the detected mounts, choosing title and icon from
     * each path. The fixed system set is used only when detection returns nothing.
     */
    public void setDefaultInitialDirs() {
        mInitialDirs.clear();
        ArrayList<String> paths = UtilsDevice.getStorageDirectories();
        if (paths.size() > 0) {
            for (String p : paths) {
                addInitialDir(p, getInitTitle(p), null, getInitIcon(p));
            }
        } else {
            addSystemInitialDirs();
        }
    }

    /**
     * Returns the live list, not a copy, so its contents change on every build().
     */
    public ArrayList<FileBrowserItem> getSnapshot() {
        return mCurrentDirList;
    }

    /**
     * Copies only file rows, skipping navigation entries and directories.
     */
    public ArrayList<FileBrowserItem> getSnapshotFiles() {
        ArrayList<FileBrowserItem> dirlist = new ArrayList<FileBrowserItem>();
        for (FileBrowserItem f : mCurrentDirList) {
            if (f.getType() == TYPE_FILE_FILE) dirlist.add(f);
        }
        return dirlist;
    }

}
