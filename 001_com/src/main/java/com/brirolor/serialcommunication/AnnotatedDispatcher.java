/*
 * Routes incoming serial frames to handler methods chosen by a four-hex-digit command code. The
 * constructor creates one instance of the target class through its no-argument constructor, then
 * indexes each declared method that carries MethodTag by the tag's value. For each frame, the code
 * taken from bytes 3 and 4 is first offered to the Interceptor. The matching handler is invoked
 * with the whole frame only when the interceptor returns false.
 */
package com.brirolor.serialcommunication;

import android.serialport.MethodTag;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public final class AnnotatedDispatcher<T> {

    public final LinkedHashMap<String, Method> handlers;
    public T instance;
    private Class<T> targetClass;
    public Interceptor interceptor;

    public AnnotatedDispatcher(Class<T> targetClass, Interceptor interceptor)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        this.handlers = new LinkedHashMap<String, Method>();
        this.targetClass = targetClass;
        this.interceptor = interceptor;
        Constructor constructor = targetClass.getDeclaredConstructor();
        // Made accessible so a class whose no-argument constructor is not public can still be
        // instantiated.
        constructor.setAccessible(true);
        this.instance = (T) constructor.newInstance();
        registerHandlers();
    }

    private void dispatchFrame(byte[] frame)
            throws IllegalAccessException, InvocationTargetException {
        // Bytes 3 and 4 become the lookup key, for example 0x02,0x11 gives "0211", so the frame
        // must hold at least five bytes.
        String command = HexUtils.toHexPrefix(new byte[] { frame[3], frame[4] });
        // The interceptor must not be null; a code with no registered method is dropped without
        // any callback.
        if (!isIntercepted(command, frame)) {
            Method handler = this.handlers.get(command);
            if (handler != null)
                handler.invoke(instance, new Object[] { frame });
        }
    }

    private boolean isIntercepted(String action, byte[] frame) {
        return interceptor.intercept(action, frame);
    }

    private void registerHandlers() {
        Method[] methods = targetClass.getDeclaredMethods();
        for (Method method : methods) {
            MethodTag methodTag = method.getAnnotation(MethodTag.class);
            if (methodTag != null) {
                String actionCode = methodTag.value();
                // setAccessible lets private tagged methods be invoked; a repeated tag value
                // replaces the earlier map entry.
                method.setAccessible(true);
                this.handlers.put(actionCode, method);
            }
        }

    }
}
