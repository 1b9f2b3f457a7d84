/*
 * Receives MQTT callbacks and routes each incoming message to a registered handler. The
 * constructor fills the api table once, built-in handlers first and then the classes named by the
 * config. messageArrived reads the api number out of the JSON payload, has Gson build the typed
 * ApiMessage and calls the matching method. Connection and delivery callbacks only log.
 */
package com.brirolor.mqtt;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import com.brirolor.log.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class CallbackHandler extends DefaultMqttCallback {
    private static final String HANDLER_CLASS = "com.brirolor.mqtt.CommonFunction";
    private Gson gson;
    private LinkedHashMap<Integer, MethodEntry> handlers = new LinkedHashMap<>();

    /**
     * @param config handler config
     */
    CallbackHandler(MqttCallbackHandler config) {
        try {
            gson = new Gson();
            // The built-in handler class CommonFunction is always registered first, so config classes
            // cannot take api numbers 1, 2 or 3 without a repeat error.
            Class<?> handlerClass = Class.forName(HANDLER_CLASS);
            LogUtil.info("reflex classes:" + handlerClass.toString());
            // A reflection failure here is caught below and also skips the config classes. A
            // repeated api number instead throws ApiException, which is unchecked and leaves this
            // constructor.
            ApiRegistry.registerClass(handlerClass, handlers);
            Class<?>[] classes = config.handlerClasses;
            if (classes != null) {
                LogUtil.info("reflex classes:" + classes.toString());
                ApiRegistry.registerClasses(classes, handlers);
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            LogUtil.error("reflex classes error:" + e.getMessage());
        }
    }


    @Override
    public final void connectComplete(boolean reconnect, String serverURI) {
        LogUtil.verbose("VKService$CallbackHandler connectComplete!");
    }


    @Override
    public final void connectionLost(Throwable throwable) {
        LogUtil.verbose("VKService$CallbackHandler connectionLost :" + throwable.getMessage());
    }


    @Override
    public final void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        LogUtil.info("VKService$CallbackHandler messageArrived : " + mqttMessage.getId());
        // An exception thrown from here makes the client drop the connection, so a message that
        // can't be read or handled is only logged.
        try {
            dispatchMessage(topic, mqttMessage);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("VKService$CallbackHandler messageArrived error : " + e.getMessage());
        }
    }

    /**
     * Scans only the top-level object and stops at the first "api" key. For
     * {"mode":4,"api":2,"body":{}} it skips mode, reads 2 and leaves body unread, and Gson then
     * parses the full text a second time.
     */
    private void dispatchMessage(String topic, MqttMessage message) throws IllegalAccessException, InvocationTargetException {
        Integer api = null;
        JsonReader jsonReader = new JsonReader(new StringReader(message.toString()));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("api")) {
                    api = jsonReader.nextInt();
                    break;
                } else {
                    jsonReader.skipValue();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error("VKService$CallbackHandler messageArrived parse error : " + e.getMessage());
        } finally {
            try {
                jsonReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //#如果nertApi不存在 ,则直接返回，不做方法方法调用。
        if (api == null)
            return;
        // An api number with no registered handler is ignored without logging.
        MethodEntry entry = handlers.get(api);
        if (entry != null) {
            final Type paramType = entry.paramType;
            // paramType carries the handler's body class, so the body arrives as that class rather
            // than as a generic map.
            ApiMessage msg = gson.fromJson(message.toString(), paramType);
            // The handler's parameter count picks the form: one argument gets the message, and two
            // get the topic first.
            if (entry.method.getParameterTypes().length == 1) {
                entry.method.invoke(entry.target, msg);
            } else {
                entry.method.invoke(entry.target, topic, msg);
            }
        }
    }

    @Override
    public final void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        LogUtil.info("VKService$CallbackHandler deliveryComplete !");
    }

}
