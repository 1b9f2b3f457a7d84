/*
 * Reads a stream on its own thread and hands each gathered chunk to every listener in
 * SerialPortService.dataListeners. Bytes are joined until none are waiting after a 100 ms pause,
 * so a reply split over several reads reaches listeners once.
 */
package android.serialport;

import com.brirolor.serialcommunication.ISerialPort485DataListener;
import com.brirolor.serialcommunication.SerialPortService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SerialReader extends Thread {
	
	private InputStream input;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static final int bufferSize = 64;
    private static final int readDelayMs = 100;
	
	public SerialReader(InputStream input) {
        this.input = input;
    }
	
	public volatile boolean stopped = false;
	
	@Override
	public final void run() {
		super.run();

        byte[] buffer = new byte[bufferSize];
		while (!stopped) {
			try {
				// A read of -1 at end of stream means the port is gone, so the thread ends.
				int len = input.read(buffer);
				if (len < 0)
					break;
				this.buffer.write(buffer, 0, len);
                // This 100 ms pause joins slower pieces than SerialDispatcher's 10 ms, at the cost
                // of later delivery.
                sleep(readDelayMs);
                if (input.available() > 0) {
                    continue;
                }
				byte[] message = this.buffer.toByteArray();
				this.buffer.reset();
				for (ISerialPort485DataListener listener : SerialPortService.dataListeners)
					listener.receivedData(message);
			} catch (IOException e) {
				// A closed port fails every read from now on.
				e.printStackTrace();
				break;
			} catch (Exception e) {
				// Listener exceptions and interrupted sleeps are logged, and the loop then checks
				// stopped again.
				e.printStackTrace();
			}
		}
	}
	
	private void shutdown() {
		stopped = true;
        interrupt();
	}
}
