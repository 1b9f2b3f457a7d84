/*
 * Holds the dispatch settings for MQTT message callbacks: a handler type and an optional array of
 * handler classes. The no-argument constructor fills both from overridable default methods, giving
 * ANNOTATION and a null array unless a subclass changes them. The object can cross process or
 * component boundaries as a Parcelable, and both fields travel through Java serialization.
 */
package com.brirolor.mqtt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MQTT 默认消息回调处理器
 */

class MqttCallbackHandler implements Parcelable {

    HandlerType handlerType;

    /**
     * Null unless a subclass's defaultHandlerClasses returns an array.
     */
    Class<?>[] handlerClasses;

    public static final Creator<MqttCallbackHandler> CREATOR = new Creator<MqttCallbackHandler>() {
        @Override
        public MqttCallbackHandler createFromParcel(Parcel in) {
            return new MqttCallbackHandler(in);
        }

        @Override
        public MqttCallbackHandler[] newArray(int size) {
            return new MqttCallbackHandler[size];
        }
    };

    MqttCallbackHandler() {
        handlerType = defaultHandlerType();
        handlerClasses = defaultHandlerClasses();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Swapping either side breaks
     * unparcelling.
     */
    protected MqttCallbackHandler(Parcel in) {
        handlerType = (HandlerType) in.readSerializable();
        handlerClasses = (Class[]) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(handlerType);
        dest.writeSerializable(handlerClasses);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers.
     */
    HandlerType defaultHandlerType() {
        return HandlerType.ANNOTATION;
    }

    Class<?>[] defaultHandlerClasses() {
        return null;
    }

    private HandlerType getHandlerType() {
        return handlerType;
    }

    private Class<?>[] getHandlerClasses() {
        return handlerClasses;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if handlerType is null. The array is printed by its default
        // identity string, not by its contents.
        return "VKMqttCallbackHandler{" +
                "callbackHandlerType:" + handlerType.name() +
                ",callbackHandlerClasses:" + handlerClasses +
                '}';
    }

    enum HandlerType {
        ANNOTATION, INTERFACE
    }
}
