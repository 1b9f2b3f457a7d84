/*
 * Builds the table from api number to handler method by reflection. Each class is instantiated
 * once through its no-argument constructor, even a private one. Its declared methods that carry
 * ApiMethod and have a fitting signature become MethodEntry records, which CallbackHandler later
 * looks up and invokes. Entries keep insertion order in the shared LinkedHashMap.
 */
package com.brirolor.mqtt;

import com.brirolor.log.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * API消息回调处理类
 *
 */
final class ApiRegistry {

    static void registerClasses(Class<?>[] classes, LinkedHashMap<Integer, MethodEntry> handlers) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        for (Class<?> clazz : classes) {
            registerClass(clazz, handlers);
        }
    }

    static void registerClass(Class<?> clazz, LinkedHashMap<Integer, MethodEntry> handlers) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object invoker = constructor.newInstance();
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            ApiMethod annotation = method.getAnnotation(ApiMethod.class);
            if (annotation != null) {
                // The repeat check runs before the signature check, so a method that would be
                // skipped for its parameters still fails on a taken number. The unchecked
                // exception leaves earlier entries in the map.
                if (handlers.containsKey(annotation.api())) {
                    //#API接口重复。
                    throw new ApiException(ApiException.CODE_API_REPEATED, "MQTT MESSAGE API REPEATED !");
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                // Accepted shapes are (String, ApiMessage) and (ApiMessage), and the String
                // receives the topic. Any other shape is skipped without a log line.
                if ((parameterTypes.length == 2 &&
                        parameterTypes[0].getName() == getStringClassName() &&
                        parameterTypes[1].getName() == getMessageClassName())
                        ||
                        (parameterTypes.length == 1 &&
                                parameterTypes[0].getName() == getMessageClassName())) {
                    Type messageType = null;
                    for (Type type : method.getGenericParameterTypes()) {
                        if ((type instanceof ParameterizedType) && ((Class<?>) ((ParameterizedType) type).getRawType()).getName() == getMessageClassName()) {
                            messageType = type;
                        }
                    }
                    // A raw ApiMessage parameter has no type argument for Gson to fill the body
                    // with, so such a method is silently not registered.
                    if (messageType != null) {
                        LogUtil.info("reflex method: " + annotation.api() + "," + method.getName());
                        method.setAccessible(true);
                        handlers.put(annotation.api(), new MethodEntry(method, invoker, messageType));
                    }

                }
            }
        }
    }


    private static String getStringClassName() {
        return String.class.getName();
    }

    private static String getMessageClassName() {
        return ApiMessage.class.getName();
    }

}
