/*
 * Opens a serial device through the native serial_port library and exposes an input and output
 * stream over its descriptor.
 */
package android.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileDescriptor descriptor;
	public FileInputStream input;
	public FileOutputStream output;
	
	static {
		// Runs once when the class is first used; the native methods fail without it.
		System.loadLibrary("serial_port");
	}

	private static native FileDescriptor open(String path, int baudRate);
	public native void close();
	
	public SerialPort(String devicePath, int baudRate) throws IOException {
		this(new File(devicePath), baudRate);
	}
	
	private SerialPort(File device, int baudRate) throws IOException {

		descriptor = open(device.getAbsolutePath(), baudRate);
		
		// The native open reports failure as null, which becomes an IOException with no message.
		if (descriptor == null) {
			throw new IOException();
		}
		
		// Both streams share one descriptor.
		input = new FileInputStream(descriptor);
		output = new FileOutputStream(descriptor);

	}
	
	private InputStream getInput() {
		return input;
	}

	private OutputStream getOutput() { return output; }
}
