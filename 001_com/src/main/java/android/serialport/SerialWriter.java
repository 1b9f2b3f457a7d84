/*
 * Sends queued packets to an output stream from its own thread, first in first out, with a 100 ms
 * pause after each pass. enqueue adds under the queue lock and opens a ConditionVariable. When the
 * queue is empty, the thread closes the signal and blocks until the next enqueue or shutdown.
 */
package android.serialport;

import android.os.ConditionVariable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public final class SerialWriter extends Thread {

    private OutputStream output;
    private ArrayList<SerialPacket> queue;
    private ConditionVariable signal;
    private volatile boolean stopped = false;
    private String tag = "";

    public SerialWriter(OutputStream output) {
        this.output = output;
        signal = new ConditionVariable(false);
        queue = new ArrayList<>();
    }

    private SerialWriter(OutputStream output, String tag) {
        this.tag = tag;
        this.output = output;
        signal = new ConditionVariable(false);
        queue = new ArrayList<>();
    }

    public final void enqueue(SerialPacket packet) {
        synchronized (queue) {
            queue.add(packet);
        }
        signal.open();
    }

    @Override
    public final void run() {
        super.run();

        while (!stopped) {
            SerialPacket p;
            synchronized (queue) {
                p = dequeue();
                if (p == null) {
                    // Closing while the lock is still held means an enqueue cannot slip in between
                    // the empty check and the close and have its open undone.
                    signal.close();
                }
            }

            if (p != null) {
                try {
                    output.write(p.data);
                } catch (IOException e) {
                    // A failed write drops the packet; it is not put back in the queue.
                    e.printStackTrace();
                }
            } else {
                // block() stays blocked until enqueue or shutdown opens the signal; interrupt alone
                // does not release it.
                signal.block();
            }

            try {
                // The pause limits output to about one packet per 100 ms.
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void shutdown() {
        stopped = true;
        signal.open();
        interrupt();
    }

    private SerialPacket dequeue() {
        if (queue.isEmpty()) {
            return null;
        }
        return queue.remove(0);
    }
}
