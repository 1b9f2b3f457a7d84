/*
 * Converts the eight raw serial-number bytes carried in frames to hex text, derives a MAC address
 * from that text, and reads two-byte unsigned values; SerialPortHandlers chains bytesToDeviceId
 * into formatMacAddress when a device ID is read back.
 */
package com.brirolor.serialcommunication;

final class DeviceIdUtils {

    /**
     * The first two characters are dropped and the rest is parsed as decimal. An ID that is too
     * short or not decimal there has no MAC. A MAC is returned only if the value is exactly 10 hex
     * digits long. For example, "AB1099511627775" gives "00:FF:FF:FF:FF:FF".
     */
    static String formatMacAddress(String deviceId) {
        if (deviceId == null || deviceId.length() < 2)
            return null;
        String hex;
        try {
            hex = Long.toHexString(Long.parseLong(deviceId.substring(2)));
        } catch (NumberFormatException e) {
            return null;
        }
        // Ten hex digits are five bytes, and the fixed "00:" prefix supplies the sixth MAC byte.
        if (hex != null && hex.length() == 10) {
            return "00:".concat(DeviceIdUtils.insertSeparators(hex, ":").toUpperCase());
        }
        return null;
    }

    private static String bytesToMacAddress(byte[] bytes) {
        String deviceId = bytesToDeviceId(bytes);
        return formatMacAddress(deviceId);
    }

    static String bytesToDeviceId(byte[] bytes) {
        if (bytes == null || bytes.length != 8)
            return null;
        String hex = "";
        try {
            // Bytes are read from index 7 down to 0, so the last byte gives the most significant
            // digits: {0x01,0x02,0,0,0,0,0,0} gives "0000000000000201", then "201" once leading
            // zeros are stripped.
            for (int i = 7; i >= 0; i--) {
                // >> binds tighter than &, so the sign-extended shifted byte is masked down to its
                // high nibble.
                hex += Character.forDigit(bytes[i] >> 4 & 0x0f, 16);
                hex += Character.forDigit(bytes[i] & 0x0f, 16);
            }
            hex = hex.replaceAll("^(0+)", "");
            hex = hex.toUpperCase();
            return hex;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] deviceIdToBytes(String deviceId) {
        final byte[] bytes = new byte[8];
        char[] chars = deviceId.toCharArray();
        for (int i = deviceId.length() / 2; i > 0; i--)
            bytes[(deviceId.length() / 2) - i] =
                    (byte) ((Integer.parseInt(String.valueOf(chars[i * 2 - 2]), 16))
                            << 4 | Integer.parseInt(String.valueOf(chars[i * 2 - 1]), 16));
        return bytes;
    }

    /**
     * Reads only bytes 0 and 1 as a big-endian unsigned value, so the array needs at least two
     * elements: {0x01,0xF4} gives 500.
     */
    static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            value <<= 8;
            value |= (bytes[i] & 0xff);
        }
        return value;
    }

    private static String insertSeparators(String str, String s) {
        StringBuffer sb = new StringBuffer(str);
        // A separator follows every pair of characters; the i < length - 1 test keeps one off the
        // end, so "ffffffffff" becomes "ff:ff:ff:ff:ff".
        for (int i = 2; sb.length() > 2 && i < sb.length() - 1; i += 3) {
            sb.insert(i, s);
        }
        return sb.toString();
    }
}
