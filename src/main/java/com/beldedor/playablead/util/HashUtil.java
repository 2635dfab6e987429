package com.beldedor.playablead.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names resource buckets by the MD5 of their key.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masked to 0..255, so each byte gives exactly two hex digits, 32 in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
