/*
 * Public entry point that starts and stops the MQTT link and keeps the list of equipment
 * listeners. init sets the shared monitor, builds an MqttComponent from the builder's defaults
 * with annotation-scanning handlers, and hands it to VKCommunication. uninit clears the listeners
 * and the monitor before releasing.
 */
package com.brirolor.mqtt;

import android.content.Context;

import com.brirolor.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EquipmentPublic {
    static final List<IEquipmentFunctionListener> listeners = new ArrayList<>();

    /**
     * init MQTT
     */
    public static void init(Context context) {
        ConnectionMonitor monitor = new ConnectionMonitor();
        LogUtil.info("add Monitor!");
        MonitorHolder.monitor = monitor;
        MqttComponent.Builder builder = new MqttComponent.Builder();
        AnnotationScanStrategy handler = new AnnotationScanStrategy();
        builder.mqttCallbackHandler = handler;
        // A fresh random UUID is the client id, so each init gets a new client id.
        MqttComponent component = new MqttComponent(UUID.randomUUID().toString(), builder.cleanSession, builder.automaticReconnect, builder.keepAliveInterval, builder.connectionTimeout, builder.maxInflight, builder.basicDataClassName, builder.mqttCallbackHandler);
        VKCommunication.init(context, component);
    }

    public static void uninit(Context context) {
        listeners.clear();
        MonitorHolder.monitor = null;
        VKCommunication.release(context);
    }

    public static void addEquipmentFunctionListener(IEquipmentFunctionListener functionListener) {
        // Listeners judged equal by equals are added only once.
        if (!listeners.contains(functionListener))
            listeners.add(functionListener);
    }

    /**
     * MQTT SDK version info
     * @return String
     */
    public static String sdk() {
        // Fixed text matching BuildConfig's version code and name, not read from it.
        return "VERSION_CODE:3,VERSION_NAME:v1.0.3 build20171107";
    }

    public static void removeEquipmentFunctionListener(IEquipmentFunctionListener functionListener) {
        listeners.remove(functionListener);
    }

    private static void clearListeners() {
        listeners.clear();
    }
}
