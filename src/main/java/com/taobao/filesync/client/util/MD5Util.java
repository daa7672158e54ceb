/*
 * Hashes the bytes of a string with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters. All callers share one instance. The charset picks the bytes, and so the hash: the
 * same text hashed as UTF-8 and as GBK gives different results.
 */
package com.taobao.filesync.client.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * 计算内容的MD5（32位小写十六进制）
 *
 */
public class MD5Util {

    private static final MD5Util INSTANCE = new MD5Util();

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static MD5Util getInstance() {
        return INSTANCE;
    }

    public String getMD5String(String content, String encode) {
        try {
            return toHex(content.getBytes(encode));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("unsupported encode [" + encode + "]", e);
        }
    }

    public String getMD5String(String content) {
        // Uses the JVM default charset, so for non-ASCII text the result can differ between hosts
        // with different defaults.
        return toHex(content.getBytes(Charset.defaultCharset()));
    }

    private String toHex(byte[] bytes) {
        try {
            // A fresh MessageDigest on each call keeps concurrent users of the shared instance
            // from mixing their digest state.
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            char[] result = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // High nibble first. Byte 0xAB is -85; >> 4 sign-extends it to 0xFFFFFFFA, and &
                // 0xf leaves 0xa, so the output is 'a' then 'b'.
                result[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                result[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to support MD5, so this is not reached on a standard
            // JVM.
            throw new IllegalStateException(e);
        }
    }
}
