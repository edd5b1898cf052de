/*
 * Reads a whole file or classpath resource into a byte array, and writes a byte array to a file,
 * replacing or appending. Every read ends in readStream, which closes the stream it is given.
 */
package com.galvitix.electroserver.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes whole files.
 */
public class FileTools {

    public static byte[] readFile(String path) throws IOException {
        return readFile(path, false);
    }

    /**
     * With fromClasspath, the path names a classpath resource ("/" is the classpath root).
     */
    public static byte[] readFile(String path, boolean fromClasspath) throws IOException {
        if (!fromClasspath) {
            return readFile(new File(path));
        }
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package; a null result becomes an IOException naming the path.
        InputStream in = FileTools.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Resource not found: " + path);
        }
        return readStream(in);
    }

    public static byte[] readFile(File file) throws IOException {
        return readStream(new FileInputStream(file));
    }

    private static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read returns -1; an empty file gives an empty array.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }

    public static void writeFile(String path, byte[] data) throws IOException {
        writeFile(path, data, false);
    }

    public static void writeFile(String path, byte[] data, boolean append) throws IOException {
        // With append false the file is created or truncated before the write.
        FileOutputStream out = new FileOutputStream(path, append);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
