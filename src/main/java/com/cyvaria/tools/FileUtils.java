/*
 * Copies an in-memory byte stream into a file, replacing what the file held, and reports the
 * outcome as a boolean instead of throwing.
 */
package com.cyvaria.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** File helpers. */
public class FileUtils {

    /** Writes the stream's bytes to the file (replacing it); true on success. */
    public static boolean byteArrayOutputStreamToFile(ByteArrayOutputStream bos, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bos.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    // Runs after both the success and the failure return; a failure while closing
                    // is swallowed, so a true result still stands.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
