/*
 * Converts between byte arrays and uppercase two-digit hex text, with each byte followed by a
 * space; for example, {0x0A, 0xFF} gives "0A FF ".
 */
package com.ctc.apps.util;

public class HexUtil {

    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            sb.append(HexUtil.byteToHex(b)).append(" ");
        }
        return sb.toString().toUpperCase();
    }

    /**
     * toHexString sign-extends negative bytes, so only the last two digits are kept: -128 gives
     * "ffffff80", then "80". One digit is padded: 5 gives "05".
     */
    public static String byteToHex(byte b) {
        StringBuilder sb = new StringBuilder();
        String hex = Integer.toHexString(b);
        sb.append(hex);
        if (sb.length() == 1) {
            sb.insert(0, 0);
        } else if (sb.length() > 2) {
            sb.delete(0, (sb.length() - 2));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] hexToBytes(String str) {
        if (str == null || str.equals("")) {
            return null;
        }

        // Spaces are removed first, so the output of toHexString reads back. With an odd length,
        // the last character is dropped.
        str = str.toUpperCase().replaceAll(" ", "");
        int length = str.length() / 2;
        char[] hexChars = str.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte hexCharToNibble(char hex) {
        return (byte) "0123456789ABCDEF".indexOf(hex);
    }
}
