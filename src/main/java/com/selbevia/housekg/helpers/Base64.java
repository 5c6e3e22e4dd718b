package com.selbevia.housekg.helpers;

/**
 * Base64 decoding for the JWT payload. decodeFast accepts both the standard and the URL-safe
 * alphabet ('+'/'-', '/'/'_'), with or without '=' padding; whitespace and any other character
 * outside the alphabet are skipped.
 */
public class Base64 {

    private static final int[] IA = new int[256];

    static {
        java.util.Arrays.fill(IA, -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            IA[alphabet.charAt(i)] = i;
        }
        IA['-'] = 62;
        IA['_'] = 63;
    }

    private Base64() {}

    public static byte[] decodeFast(String s) {
        if (s == null) {
            return new byte[0];
        }
        byte[] out = new byte[s.length() * 3 / 4 + 3];
        int len = 0;
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = c < 256 ? IA[c] : -1;
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out[len++] = (byte) ((bits >> bitCount) & 0xFF);
            }
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
