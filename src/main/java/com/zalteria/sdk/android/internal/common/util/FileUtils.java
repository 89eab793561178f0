package com.zalteria.sdk.android.internal.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Text after the last dot of the last path segment, without the dot: "a/b.jpg" gives "jpg",
     * and a name without a dot (or null) gives "".
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Last segment of the path: "/a/b.jpg" gives "b.jpg"; null gives "".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static boolean deleteFile(String path) {
        return path != null && deleteRecursive(new File(path), true);
    }

    /**
     * Deletes everything inside a folder, and the file or folder itself when deleteRoot is true.
     * Returns whether all of that is gone.
     */
    public static boolean deleteRecursive(File file, boolean deleteRoot) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursive(child, true);
            }
        }
        if (deleteRoot) {
            ok &= file.delete();
        }
        return ok;
    }

    /**
     * Copies the file, creating the destination's folders and replacing an existing file. Returns
     * false, leaving no partial copy, if it fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        File dst = new File(dstPath);
        boolean writing = false;
        try (InputStream in = new FileInputStream(srcPath)) {
            writing = true;
            writeFile(dst, in);
            return true;
        } catch (IOException e) {
            if (writing) {
                dst.delete();
            }
            return false;
        }
    }

    /**
     * Renames the file, or copies it and deletes the source when a rename is not possible (for
     * example across file systems).
     */
    public static boolean moveFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        return copyFile(srcPath, dstPath) && src.delete();
    }

    /**
     * Writes the rest of the stream to the file, creating its folders. The stream is not closed.
     */
    public static void writeFile(File file, InputStream in) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Whole file as text in the given charset. A file that is missing or cannot be read gives an
     * empty builder.
     */
    public static StringBuilder readFile(String path, String charset) {
        StringBuilder content = new StringBuilder();
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            content.append(bytes.toString(charset));
        } catch (IOException e) {
            // empty result
        }
        return content;
    }
}
