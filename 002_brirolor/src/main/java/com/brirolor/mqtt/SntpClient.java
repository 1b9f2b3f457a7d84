package com.brirolor.mqtt;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client class for retrieving network time.
 */
final class SntpClient {
    
    private static final String TAG = "SntpClient";
    
    private static final int REFERENCE_TIME_OFFSET = 16;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int PACKET_SIZE = 48;
    
    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    
    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    
    // system time computed from NTP server response
    long ntpTime;
    
    // value of SystemClock.elapsedRealtime() corresponding to ntpTime
    long ntpElapsedRealtime;
    
    // round trip time in milliseconds
    private long roundTripTime;
    
    
    public final boolean requestTime(String ntpServerHost) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The receive waits at most 3 seconds; a timeout lands in the catch and returns false.
            socket.setSoTimeout(3000);
            InetAddress address = InetAddress.getByName(ntpServerHost);
            byte[] buffer = new byte[PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // get current time and write it to the request packet
            long requestTime = System.currentTimeMillis();
            // The elapsed-realtime clock is used for the interval because wall-clock time can jump
            // while a request is in flight.
            long requestTicks = SystemClock.elapsedRealtime();
            // The request time goes into the transmit field, and the server echoes it back as the
            // originate timestamp.
            writeTimestamp(buffer, requestTime);

            socket.send(request);
            // read the response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Response wall time is derived from the request time plus elapsed ticks, never read
            // from the wall clock a second time.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // extract the results
            long originateTime = readTimestampMillis(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimestampMillis(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestampMillis(buffer, TRANSMIT_TIME_OFFSET);
            // Round Trip Delay = (T3 - T0) - (T2 - T1)
            // Clock Offset = ((T1 - T0) + (T2 - T3)) / 2
            long delay = responseTicks - requestTicks - (transmitTime - receiveTime);
            // Example: receive minus originate = 120 and transmit minus response = 80 give an
            // offset of 100 ms.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            
            // save our results - use the times on this side of the network latency
            ntpTime = responseTime + clockOffset;
            // ntpTime stays valid by pairing it with this tick count: current time = ntpTime +
            // (now ticks - ntpElapsedRealtime).
            ntpElapsedRealtime = responseTicks;
            roundTripTime = delay;

            return true;
        } catch (Exception e) {
            // Any failure, such as DNS, timeout or IO, returns false and leaves the earlier
            // results unchanged.
            return false;
        }finally {
            if(socket!=null){
                socket.close();
            }
        }
    }
    
    private long getNtpTime(){
        return ntpTime;
    };
    
    private long getNtpElapsedRealtime(){
        return ntpElapsedRealtime;
    };
    
    private long getRoundTripDelay(){
        return roundTripTime;
    };
    
    /**
     * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
     */
    private static long readUnsignedInt(byte[] buffer, int offset) {
        byte byte1 = buffer[offset];
        byte byte2 = buffer[offset + 1];
        byte byte3 = buffer[offset + 2];
        byte byte4 = buffer[offset + 3];
        
        // Convert signed bytes to unsigned values
        long value = 0;
        // Each signed byte is mapped to 0..255 before it is shifted in; for example (byte)0xFF
        // becomes 255, not -1.
        value += ((byte1 & 0x80) == 0x80) ? (byte1 & 0x7F) + 0x80 : byte1;
        value <<= 8;
        value += ((byte2 & 0x80) == 0x80) ? (byte2 & 0x7F) + 0x80 : byte2;
        value <<= 8;
        value += ((byte3 & 0x80) == 0x80) ? (byte3 & 0x7F) + 0x80 : byte3;
        value <<= 8;
        value += ((byte4 & 0x80) == 0x80) ? (byte4 & 0x7F) + 0x80 : byte4;
        
        return value;
    }

    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    private static long readTimestampMillis(byte[] buffer, int offset) {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        // The fraction is in units of 1/2^32 second; for example 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }
    
    /**
     * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp
     * at the given offset in the buffer.
     */
    private static void writeTimestamp(byte[] buffer, long time) {
        // Get seconds since Jan 1, 1900
        long seconds = time / 1000L;
        // Splits off the sub-second part; for example a time of 1500 gives 1 s and 500 ms.
        long milliseconds = time - seconds * 1000L;
        
        // Convert seconds to 1900 time
        seconds += OFFSET_1900_TO_1970;
        
        // write seconds in big endian format
        buffer[TRANSMIT_TIME_OFFSET + 0] = (byte)(seconds >> 24);
        buffer[TRANSMIT_TIME_OFFSET + 1] = (byte)(seconds >> 16);
        buffer[TRANSMIT_TIME_OFFSET + 2] = (byte)(seconds >> 8);
        buffer[TRANSMIT_TIME_OFFSET + 3] = (byte)(seconds >> 0);
        
        // 500 ms becomes 0x80000000, half of 2^32.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // write fraction in big endian format
        buffer[TRANSMIT_TIME_OFFSET + 4] = (byte)(fraction >> 24);
        // Only the top three fraction bytes hold the time, which gives a resolution of about
        // 1/2^24 second.
        buffer[TRANSMIT_TIME_OFFSET + 5] = (byte)(fraction >> 16);
        buffer[TRANSMIT_TIME_OFFSET + 6] = (byte)(fraction >> 8);
        // low order bits should be random data
        buffer[TRANSMIT_TIME_OFFSET + 7] = (byte)(Math.random() * 255.0);
    }
}
