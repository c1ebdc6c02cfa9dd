package org.jallator.android.moapp2.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names the cache file of a downloaded URL: the hex SHA-1 digest of the URL, so that different
 * URLs get different files.
 */
public class CacheFileNames {
    public static String getFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte unsigned and with its leading zero, so -1 gives "ff" and 10
                // gives "0a". The 20-byte digest always becomes 40 lowercase hex characters.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
