/*
 * Record of one registered handler: the method, the instance it runs on, and the parameter type
 * used to parse its message. CallbackHandler reads the fields directly and chooses one- or
 * two-argument invocation by the method's parameter count.
 */
package com.brirolor.mqtt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 保存代理调用方法
 *
 */
final class MethodEntry {

    Method method;
    Object target;
    /**
     * The full generic type, such as ApiMessage<SystemTest>, which Gson needs to build the body as
     * that class.
     */
    Type paramType;

    MethodEntry(Method method, Object target, Type paramType) {
        this.method = method;
        this.target = target;
        this.paramType = paramType;
    }

    private void invokeWithSender(String sender, ApiMessage api) throws IllegalAccessException, InvocationTargetException {
        method.invoke(target, sender, api);
    }

    private void invokeWithMessage(ApiMessage api) throws IllegalAccessException, InvocationTargetException {
        method.invoke(target, api);
    }

    private Type getParamType() {
        return paramType;
    }

    private int getParamCount() {
        return method.getParameterTypes().length;
    }

    @Override
    public final String toString() {
        return "EMethod{" +
                "method=" + method +
                ", object=" + target +
                ", paramType=" + paramType +
                '}';
    }
}
