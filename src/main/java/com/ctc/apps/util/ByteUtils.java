/*
 * Packs and unpacks numbers as byte arrays for device frames. It covers big- and little-endian
 * integer conversion, growing and reversing arrays, an XOR checksum, and a four-byte base-100 form
 * of a number with six decimals. All methods are static and keep no state.
 */
package com.ctc.apps.util;

import java.util.Arrays;

public final class ByteUtils {
    /**
     * Each byte is masked to 0..255 before shifting so a negative byte does not sign-extend;
     * {0x01, 0x02} gives 258, and an empty array gives 0.
     */
    public static int bytesToIntBE(byte[] a) {
        int len = a.length;
        int value = 0;
        for (int i = 0; i < len; i++) {
            int shift = (len - 1 - i) * 8;
            value += (a[i] & 0x000000FF) << shift;// 往高位游
        }
        return value;
    }

    public static long bytesToLongBE(byte[] a) {
        int len = a.length;
        long value = 0;
        for (int i = 0; i < len; i++) {
            long shift = (len - 1 - i) * 8;
            value += ((long) (a[i] & 0x000000FF)) << shift;// 往高位游
        }
        return value;
    }

    /**
     * The first byte is the lowest, so {0x01, 0x02} gives 0x0201 = 513.
     */
    public static int bytesToIntLE(byte[] a) {
        int len = a.length;
        int value = 0;
        for (int i = 0; i < len; i++) {
            int shift = i * 8;
            value += (a[i] & 0x000000FF) << shift;
        }
        return value;
    }


    /**
     * Writes the low length bytes of value big-endian and drops any higher bytes; value 0x012345
     * with length 3 gives {0x01, 0x23, 0x45}.
     */
    public static byte[] longToBytes(long value, int length) {
        byte[] byteNum = new byte[length];
        for (int ix = length - 1; ix >= 0; --ix) {
            int offset = (byteNum.length - ix - 1) * 8;
            byteNum[ix] = (byte) ((value & ((long) 0xFF << offset)) >> offset);
        }
        return byteNum;
    }

    public static byte[] longToBytesReversed(long value, int length) {
        return reverse(longToBytes(value, length));
    }

    /**
     * Works in place and returns the same array, so longToBytesReversed yields the little-endian
     * form.
     */
    public static byte[] reverse(byte[] array) {
        int n = array.length;
        for (int i = 0; i < n / 2; i++) {
            /* We swap the elements of the array */
            byte temp = array[i];
            array[i] = array[n - i - 1];
            array[n - i - 1] = temp;
        }
        return array;
    }


    /**
     * first is copied through append, so the result is a new array even when rest is empty.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        byte[] result = append(new byte[0], first);
        for (int i = 0; i < rest.length; i++) {
            result = append(result, rest[i]);
        }
        return result;
    }

    public static byte[] append(byte[] source, byte... b) {
    	byte[] dest = Arrays.copyOf(source, source.length + b.length);
        System.arraycopy(b, 0, dest, source.length, b.length);
        return dest;
    }

    public static byte xorChecksum(byte[] bytes, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= (bytes[i] & 0xFF);
        }
        return checksum;
    }

    public static byte checksum(byte[] bytes) {
        return xorChecksum(bytes, bytes.length);
    }


    /**
     * Reads base-100 digits with the first as the whole part: {12, 34, 56, 78} gives 12.345678.
     * The result is then rounded half up to six decimals to drop floating-point error.
     */
    public static double bytesToDouble(byte[] byteArray) throws Exception {
        if (byteArray.length != 4) {
            throw new Exception("字节数组长度必须为4");
        }
        double result = 0;
        for (int i = 0; i < byteArray.length; i++) {
            int byteValue = byteArray[i] & 0x000000FF;
            result += byteValue / Math.pow(100, i);
        }
        double powTemp = Math.pow(10, 6);
        result = Math.floor(result * powTemp + 0.5) / powTemp;
        return result;
    }

    /**
     * Splits value into base-100 digits, most significant first, so 12345678 gives {12, 34, 56,
     * 78}.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            int pow = 3 - i;
            double v = Math.pow(100, pow);
            bytes[i] = (byte) (value / v);
            value = (int) (value % v);
        }
        return bytes;
    }

    /**
     * Scales to six decimals and truncates toward zero, so 12.345678 becomes 12345678 before the
     * split.
     */
    public static byte[] doubleToBytes(double value) {
        int v = (int) (value * 1000000);
        return intToBytes(v);
    }
}
