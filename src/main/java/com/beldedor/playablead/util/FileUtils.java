package com.beldedor.playablead.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the ad resources. A resource is a zip; an encrypted one is that zip Base64-encoded.
 */
public final class FileUtils {
    /**
     * unzip returns only these two values.
     */
    private static final int UNZIP_FAILED = 0;
    private static final int UNZIP_SUCCEEDED = 3;

    private FileUtils() {
    }

    /**
     * The app's external files dir, or null while external storage is unavailable.
     */
    public static String getExternalDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static void delete(Context context, String path) {
        // The context is not used; path may be a file or a directory.
        delete(new File(path));
    }

    private static void delete(File file) {
        // Children go first, since a directory that still holds files is not deleted. listFiles is
        // null for a plain file or an unreadable directory. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * True when the file does not start as a zip does.
     */
    public static boolean isEncrypted(String path) {
        byte[] head = new byte[4];
        try {
            InputStream in = new FileInputStream(path);
            try {
                // Fewer than four bytes, an empty file included, counts as encrypted.
                if (in.read(head) < head.length) {
                    return true;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file also counts as encrypted.
            return true;
        }
        // A zip starts with the local file header "PK" 3 4; any other start, an empty zip's
        // included, counts as encrypted.
        return !(head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4);
    }

    /**
     * Writes the zip that the encrypted file at source holds to target.
     */
    public static void decrypt(String source, String target) {
        try {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(source);
            try {
                copy(in, encoded);
            } finally {
                in.close();
            }
            new File(target).getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                // The whole file is held in memory and decoded in one step. Invalid Base64 throws
                // before anything is written, leaving an empty target file.
                out.write(Base64.decode(encoded.toByteArray(), Base64.DEFAULT));
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Failures are only printed; the caller learns nothing and must look at the target.
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the zip into dir; returns 3 when it held entries and every one was written, 0
     * otherwise.
     */
    public static int unzip(String zipPath, String dir) {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
            try {
                boolean empty = true;
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    empty = false;
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Entries may come without their directory entries, so parents are made here.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Reading the zip stream ends at the end of the current entry, not of the
                        // file.
                        copy(zip, out);
                    } finally {
                        out.close();
                    }
                }
                // No entries counts as failure; a file that is not a zip gives no entries, so it
                // yields 0 rather than an exception.
                return empty ? UNZIP_FAILED : UNZIP_SUCCEEDED;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // Entries written before the error stay on disk.
            return UNZIP_FAILED;
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the caller closes both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
