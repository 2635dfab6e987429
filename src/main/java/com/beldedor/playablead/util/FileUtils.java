package com.beldedor.playablead.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the ad resources. A resource is a zip; an encrypted one is that zip Base64-encoded.
 */
public final class FileUtils {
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
        delete(new File(path));
    }

    private static void delete(File file) {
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
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(head) < head.length) {
                return true;
            }
        } catch (IOException e) {
            return true;
        }
        return !(head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4);
    }

    /**
     * Writes the zip that the encrypted file at source holds to target.
     */
    public static void decrypt(String source, String target) {
        try {
            byte[] zip = Base64.decode(Files.readAllBytes(new File(source).toPath()), Base64.DEFAULT);
            new File(target).getParentFile().mkdirs();
            Files.write(new File(target).toPath(), zip);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the zip into dir; returns 3 when every entry was written, 0 otherwise.
     */
    public static int unzip(String zipPath, String dir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            boolean empty = true;
            while ((entry = zip.getNextEntry()) != null) {
                empty = false;
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return empty ? UNZIP_FAILED : UNZIP_SUCCEEDED;
        } catch (IOException e) {
            return UNZIP_FAILED;
        }
    }
}
