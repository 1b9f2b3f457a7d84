/*
 * Reads a stream on its own thread, joins the bytes into frames and routes each frame by
 * reflection. A frame ends when no bytes are waiting after a 10 ms pause, and frames whose first
 * byte is not 71 are dropped. Bytes 3 and 4 give the action: the Interceptor may consume the
 * frame, and otherwise the Method registered for that action is invoked.
 */
package android.serialport;

import com.brirolor.serialcommunication.AnnotatedDispatcher;
import com.brirolor.serialcommunication.HexUtils;
import com.brirolor.serialcommunication.Interceptor;
import com.brirolor.serialcommunication.SerialPortHandlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class SerialDispatcher extends Thread {

    private AnnotatedDispatcher<SerialPortHandlers> router;
    private Interceptor handler;
    private InputStream input;
    /**
     * Gathers bytes across reads until the stream goes quiet; the 64-byte array in run is a
     * separate read buffer.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static final int bufferSize = 64;
    private static final int readDelayMs = 10;

    public SerialDispatcher(InputStream input, Interceptor handler) {
        this.input = input;
        this.handler = handler;
    }

    public volatile boolean stopped = false;

    @Override
    public final void run() {
        super.run();

        try {
            router = new AnnotatedDispatcher<SerialPortHandlers>(
                    SerialPortHandlers.class, handler
            );

            byte[] buffer = new byte[bufferSize];
            while (!stopped) {
                try {
                    int len = input.read(buffer);
                    // The stream has ended: the port is gone, so the thread ends.
                    if (len < 0)
                        break;
                    this.buffer.write(buffer, 0, len);

                    // Example: a frame sent as 40 then 20 bytes, with the 20 arriving within the
                    // pause, is parsed once as 60 bytes.
                    sleep(readDelayMs);
                    if (input.available() > 0) {
                        // 如果当前未读完，则跳过本次解析
                        continue;
                    }

                    byte[] message = this.buffer.toByteArray();
                    this.buffer.reset();

                    if (message[0] != 71)
                        continue;

                    // 反射方式调用方法并派发事件
                    dispatch(message);

                } catch (IOException e) {
                    // A closed port fails every read from now on.
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    // Other failures, such as a frame under five bytes reaching dispatch, are
                    // logged and reading goes on.
                    e.printStackTrace();
                }
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    private void shutdown() {
        stopped = true;
        interrupt();
    }

    private void dispatch(byte[] data) {
        try {
            String action = HexUtils.toHexPrefix(new byte[]{data[3],data[4]});

            if (!router.interceptor.intercept(action, data)) {
                // 如果路由里面注册了对应的 Action 处理方法，则将他们 Invoke 一下。
                Method method = router.handlers.get(action);
                if (method != null) {
                    // The whole frame is the single argument, so handlers take one byte[]
                    // parameter.
                    method.invoke(router.instance, new Object[]{data});
                }
            }

        } catch (ReflectiveOperationException e) {
            // An exception thrown by a handler arrives wrapped as InvocationTargetException and is
            // only logged.
            e.printStackTrace();
        }
    }
}
