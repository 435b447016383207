/*
 * Computes the lowercase hex MD5 digest of a string, leaving an unavailable algorithm for the
 * caller to handle.
 */
package com.zalmelix.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String md5(String s) throws  NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(s.getBytes());
        byte[] a = digest.digest();
        int len = a.length;
        StringBuilder sb = new StringBuilder(len<<1);
        for (int i=0; i<len; i++) {
            // Each byte yields two digits, high nibble first: 0xA3 gives a then 3, so 16 bytes
            // make 32 characters.
            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(a[i] & 0x0f, 16));
        }
        return sb.toString();
    }

}
