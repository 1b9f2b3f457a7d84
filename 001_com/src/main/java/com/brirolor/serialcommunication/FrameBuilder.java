/*
 * Completes outgoing frames from a header template, optionally filling in a parameter, then writes
 * a checksum into the second-to-last byte.
 */
package com.brirolor.serialcommunication;

final class FrameBuilder {
    // 基本的串口帧
    protected static byte[] buildFrame(final byte[] frame) {
        return appendChecksum(frame);
    }

    // 带一字节参数的串口帧
    protected static byte[] buildFrameWithByte(final byte[] frame, final int n) {
        frame[7] = (byte) n; // size = 7 + 1 + 2
        return appendChecksum(frame);
    }

    // 带多字节参数的串口帧
    protected static byte[] buildFrameWithData(final byte[] frame, final byte[] data) {
        // size = size1 + size2 + 2
        byte[] newFrame = new byte[frame.length + data.length + 2];
        // This writes the payload length into byte 6 of the caller's own array before its first
        // seven bytes are copied.
        frame[6] = (byte) (data.length);
        System.arraycopy(frame, 0, newFrame, 0, 7);
        System.arraycopy(data, 0, newFrame, 7, data.length);
        newFrame[newFrame.length - 2] = 0x01;
        newFrame[newFrame.length - 1] = 0x0d;
        return appendChecksum(newFrame);
    }

    private static byte[] appendChecksum(final byte[] newFrame) {
        newFrame[newFrame.length - 2] = 0;
        // Sums bytes 1 through length-3 with byte overflow wrapping, skipping the first byte and
        // the last two: 0xFF plus 0x02 stores 0x01.
        for (int i = 1, len = newFrame.length; i < len - 2; ++i) {
            newFrame[newFrame.length - 2] = (byte) (newFrame[newFrame.length - 2] + newFrame[i]);
        }
        return newFrame;
    }

}
