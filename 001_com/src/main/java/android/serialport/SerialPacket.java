/*
 * Wraps the bytes of one outgoing frame for the writer queues.
 */
package android.serialport;

public final class SerialPacket {

    public byte[] data;

    public SerialPacket(byte[] data) {
        this.data = data;
    }

}
