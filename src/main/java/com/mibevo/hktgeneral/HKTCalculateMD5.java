/*
 * Streams a file through an MD5 digest in 8 KB chunks, so a large file is never held whole in
 * memory, and formats the 16-byte result as 32 hex digits.
 */
package com.mibevo.hktgeneral;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HKTCalculateMD5 {
    /**
     * Lower-case hex MD5 of the file's contents, or null when it cannot be read.
     */
    public static String fileMD5(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking gives 0 to 255, so a byte of -1 prints as ff, and %02x pads 10 to 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
