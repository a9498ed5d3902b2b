/*
 * File and stream helpers over java.io, with paths given as strings. Reading and copying share
 * copyStream, which moves 8 KB chunks until the end of the stream. convertStreamToString and
 * saveStringToFile use UTF-8, while appendLine's FileWriter uses the platform's default charset.
 * Methods that catch IOException log it and return null or false. The File-based ones pass on the
 * platform's boolean result. Clearing and copying walk folders recursively.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PublishingSDKFileUtils {
    private static final String TAG = PublishingSDKFileUtils.class.getSimpleName();

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public String getStringFromFile(String path) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // gives null.
            return convertStreamToString(new FileInputStream(path));
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile: failed to read " + path + " - " + e.getMessage());
            return null;
        }
    }

    public String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        // The input is closed once it has been fully read, so callers must not read it again.
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Writes what is left of the input into the output; closes neither.
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public boolean saveStringToFile(String path, String content) {
        try {
            File file = new File(path);
            // The path must include a folder, since getParentFile is null for a bare name. Missing
            // folders are created first, and an existing file is replaced.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveStringToFile: failed to write " + path + " - " + e.getMessage());
            return false;
        }
    }

    /**
     * Appends the line and a line break.
     */
    public void appendLine(String path, String line) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            // Opened in append mode, so each call adds to the end; the file is created when
            // absent.
            FileWriter writer = new FileWriter(file, true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "appendLine: failed to write " + path + " - " + e.getMessage());
        }
    }

    /**
     * The file's size in bytes, 0 when it does not exist.
     */
    public long getFileSize(String path) {
        // File.length also gives 0 when the file can't be read.
        return new File(path).length();
    }

    public boolean removeFile(String path) {
        // File.delete removes a folder only when it is empty, which is why removeDir clears it
        // first.
        return new File(path).delete();
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public boolean makeDir(String path) {
        return new File(path).mkdirs();
    }

    public File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }

    /**
     * Removes everything inside the folder; the folder itself stays. A missing folder is left as it is.
     */
    public void clearDir(String dir) {
        // listFiles gives null for a missing path or a plain file, and then nothing is done.
        File[] files = listFiles(dir);
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    removeDir(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
    }

    public boolean removeDir(String dir) {
        clearDir(dir);
        // Gives false when anything inside could not be removed, since the folder is then not
        // empty.
        return new File(dir).delete();
    }

    /**
     * Copies the folder's content, sub folders included, into the destination, which is created when missing.
     */
    public boolean copyDirContent(String from, String to) {
        File[] files = listFiles(from);
        if (files == null) {
            return false;
        }
        new File(to).mkdirs();
        for (File file : files) {
            String target = to + "/" + file.getName();
            if (file.isDirectory()) {
                // Stops at the first failing entry and returns false, leaving whatever was copied
                // so far in place.
                if (!copyDirContent(file.getPath(), target)) {
                    return false;
                }
            } else {
                try {
                    FileInputStream in = new FileInputStream(file);
                    // A file of the same name in the destination is overwritten; other files there
                    // are kept.
                    FileOutputStream out = new FileOutputStream(target);
                    copyStream(in, out);
                    in.close();
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyDirContent: failed to copy " + file + " - " + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }
}
