package com.brirolor.serialcommunication;

import java.security.MessageDigest;

/**
 * Formats bytes as uppercase hex text: a spaced dump for display, a compact two-byte command key,
 * and a shortened MD5 digest of a string.
 */
public final class HexUtils
{
    /**
     * Uppercase hex digits.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Each byte gives two digits and a space, with an extra space after every fourth byte and a
     * newline instead after every twentieth: 0A 1B 2C 3D 4E gives "0A 1B 2C 3D  4E ".
     */
    public static String toHexString(final byte[] arr)
    {
        final StringBuilder hex = new StringBuilder();
        for (int i = 1; i <= arr.length; ++i)
        {
            hex.append(HEX_DIGITS[(arr[i - 1] & 0xF0) >>> 4]);
            hex.append(HEX_DIGITS[arr[i - 1] & 0xF]);
            hex.append(" ");
            if (i % 20 == 0)
            {
                hex.append("\n");
            }
            else if (i % 4 == 0)
            {
                hex.append(" ");
            }
        }
        return hex.toString();
    }

    /**
     * Uses only the first two bytes with no separators, e.g. 0x02,0x0A gives "020A"; the array
     * needs at least two elements.
     */
    public static String toHexPrefix(final byte[] arr)
    {
        final StringBuilder hex = new StringBuilder();
        for (int i = 1; i <= 2; ++i)
        {
            hex.append(HEX_DIGITS[(arr[i - 1] & 0xF0) >>> 4]);
            hex.append(HEX_DIGITS[arr[i - 1] & 0xF]);
        }
        return hex.toString();
    }

    public static String md5Hex(String src)
    {
        try
        {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes differently
            // across platforms.
            final byte[] bs = src.getBytes();
            md5.update(bs);
            final byte[] results = md5.digest();
            final int len = results.length;
            final char[] out = new char[len * 2];
            int i = 0;
            for (int j = 0; i < len; ++i)
            {
                int k = results[i];
                out[j++] = HEX_DIGITS[k >>> 4 & 0xF];
                out[j++] = HEX_DIGITS[k & 0xF];
            }
            String key = new String(out);
            // A 32-digit digest is cut to its middle 16 digits, indexes 8 to 23; on any exception
            // the input is returned unchanged.
            if (key.length() == 32)
            {
                key = key.substring(8, 24);
            }
            return key;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return src;
        }
    }
}
