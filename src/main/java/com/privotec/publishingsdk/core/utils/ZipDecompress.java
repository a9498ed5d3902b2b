/*
 * Unpacks a zip file into a destination folder, recreating its directory entries and writing each
 * file entry's bytes from one shared ZipInputStream. The constructor only stores the two paths;
 * unzip does all the work and reports success as a boolean, logging instead of throwing on
 * IOException.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private static final String TAG = ZipDecompress.class.getSimpleName();

    private final String mZipFile;
    private final String mDestDir;

    public ZipDecompress(String zipFile, String destDir) {
        mZipFile = zipFile;
        mDestDir = destDir;
    }

    /**
     * Extracts every entry of the zip into the destination folder.
     */
    public boolean unzip() {
        File destDir = new File(mDestDir);
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(mZipFile));
            PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
            ZipEntry entry;
            // getNextEntry moves the stream to the next entry's data, so a copy that reads to end
            // of stream stops at the end of that entry.
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here as well, for file entries whose directory entry is
                // absent or comes later in the archive.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                fileUtils.copyStream(zip, out);
                out.close();
            }
            zip.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip: failed to extract " + mZipFile + " - " + e.getMessage());
            return false;
        }
    }
}
