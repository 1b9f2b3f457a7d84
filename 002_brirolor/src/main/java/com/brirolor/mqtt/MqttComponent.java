/*
 * Carries the client settings for a group of MQTT connections and turns them into MqttConnection
 * objects. A Builder starts from fixed defaults or from an existing component's settings, and
 * build assigns a fresh random handle. createConnection copies the settings into Paho connect
 * options and adds credentials only for a non-blank user name. It tags the connection with an id
 * built from the handle, and attaches a message callback, creating and keeping a default handler
 * when none is set. The settings travel across Android boundaries as a Parcelable whose read and
 * write orders must match field for field.
 */
package com.brirolor.mqtt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

final class MqttComponent implements Parcelable {

    /**
     * Prefix of the connectionId of every connection this component creates. build fills it with a
     * random UUID.
     */
    private String componentHandle;
    /**
     * cleanSession: 断开连接后是否清除所有状态,默认false(不清除,下次启动后,继续完成任务)
     */
    boolean cleanSession;
    /**
     * if automaticReconnect is set, the client will attempt to reconnect to the
     * server in the event of a connection loss.
     */
    boolean automaticReconnect = true;
    /**
     * keepAliveInterval: 发送ping的时间间隔: (in seconds) default: 60
     */
    int keepAliveInterval;
    /**
     * connectionTimeout: 连接超时间隔: (in seconds) default: 30
     */
    int connectionTimeout;
    /**
     * Sets the "in flight" message limit. The builder's default is 32766.
     */
    int maxInflight;
    /**
     * basicDataClassName: the basic data class name
     */
    String basicDataClassName;
    /**
     * callback handler for mqtt messages
     */
    MqttCallbackHandler mqttCallbackHandler;

    /**
     * Lets Android rebuild a component from a Parcel through the Parcel constructor.
     */
    public static final Creator<MqttComponent> CREATOR = new Creator<MqttComponent>() {
        @Override
        public MqttComponent createFromParcel(Parcel in) {
            return new MqttComponent(in);
        }

        @Override
        public MqttComponent[] newArray(int size) {
            return new MqttComponent[size];
        }
    };

    /**
     * Stores the values as given with no range checks. Paho's option setters reject out-of-range
     * values later, when createConnection runs.
     */
    MqttComponent(String componentHandle, boolean cleanSession, boolean automaticReconnect,
                  int keepAliveInterval, int connectionTimeout, int maxInflight, String basicDataClassName,
                  MqttCallbackHandler mqttCallbackHandler) {
        this.componentHandle = componentHandle;
        this.cleanSession = cleanSession;
        this.automaticReconnect = automaticReconnect;
        this.keepAliveInterval = keepAliveInterval;
        this.connectionTimeout = connectionTimeout;
        this.mqttCallbackHandler = mqttCallbackHandler;
        this.basicDataClassName = basicDataClassName;
        this.maxInflight = maxInflight;
    }

    protected MqttComponent(Parcel in) {
        componentHandle = in.readString();
        // Booleans are stored as single bytes: any non-zero byte reads back as true.
        cleanSession = in.readByte() != 0;
        automaticReconnect = in.readByte() != 0;
        keepAliveInterval = in.readInt();
        connectionTimeout = in.readInt();
        maxInflight = in.readInt();
        basicDataClassName = in.readString();
        // Uses MqttCallbackHandler's class loader so the nested Parcelable can be found. The field
        // is null if a null handler was written.
        mqttCallbackHandler = (MqttCallbackHandler) in.readParcelable(MqttCallbackHandler.class.getClassLoader());
    }

    /**
     * The returned Builder copies the settings but not the handle, so build yields a component
     * with a new handle.
     */
    private Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Passes null credentials, so the connection connects without a user name or password.
     */
    private MqttConnection createConnection(String serverUri, String clientId) {
        return createConnection(serverUri, clientId, null, null);
    }

    final MqttConnection createConnection(String serverUri, String clientId, String userName, String password) {
        // 1. connection options
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(this.cleanSession);
        mqttConnectOptions.setAutomaticReconnect(this.automaticReconnect);
        mqttConnectOptions.setKeepAliveInterval(this.keepAliveInterval);
        mqttConnectOptions.setConnectionTimeout(this.connectionTimeout);
        mqttConnectOptions.setMaxInflight(this.maxInflight);
        // A null or whitespace-only user name skips authentication and ignores the password. A
        // non-blank user name requires a non-null password, because toCharArray is called on it.
        if (userName != null && !userName.trim().equals("")) {
            mqttConnectOptions.setUserName(userName);
            mqttConnectOptions.setPassword(password.toCharArray());
        }
        // 2. connection such as tcp://host:port or ssl://host:port
        MqttConnection mqttConnection = new MqttConnection(mqttConnectOptions, serverUri, clientId);
        // componentID + serverURI + clientID
        mqttConnection.connectionId = this.componentHandle + "--" + mqttConnection.serverUri + mqttConnection.clientId + "--" + UUID.randomUUID().toString();
        // 3. message callback
        if (null == this.mqttCallbackHandler) {
            // The default handler is stored on the component, so later connections and the
            // parcelled form reuse the same ANNOTATION handler.
            this.mqttCallbackHandler = new MqttCallbackHandler();
            mqttConnection.messageCallback = new CallbackHandler(this.mqttCallbackHandler);
        } else {
            // ANNOTATION and INTERFACE both produce a CallbackHandler over the same handler
            // object.
            if (this.mqttCallbackHandler.handlerType == MqttCallbackHandler.HandlerType.ANNOTATION) {
                // both handler types currently use the same callback handler
                mqttConnection.messageCallback = new CallbackHandler(this.mqttCallbackHandler);
            } else {
                mqttConnection.messageCallback = new CallbackHandler(this.mqttCallbackHandler);
            }
        }

        return mqttConnection;
    }

    /**
     * Picks the callback with the same rules as step 3 of createConnection, including lazily
     * storing a default handler.
     */
    private MqttCallback createMessageCallback() {
        // message callback
        if (null == this.mqttCallbackHandler) {
            this.mqttCallbackHandler = new MqttCallbackHandler();
            return new CallbackHandler(this.mqttCallbackHandler);
        } else {
            if (this.mqttCallbackHandler.handlerType == MqttCallbackHandler.HandlerType.ANNOTATION) {
                // both handler types currently use the same callback handler
                return new CallbackHandler(this.mqttCallbackHandler);
            } else {
                return new CallbackHandler(this.mqttCallbackHandler);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: handle, cleanSession, automaticReconnect, keepAliveInterval,
        // connectionTimeout, maxInflight, basicDataClassName, handler. It must stay identical to
        // the read order in the Parcel constructor.
        dest.writeString(componentHandle);
        dest.writeByte((byte) (cleanSession ? 1 : 0));
        dest.writeByte((byte) (automaticReconnect ? 1 : 0));
        dest.writeInt(keepAliveInterval);
        dest.writeInt(connectionTimeout);
        dest.writeInt(maxInflight);
        dest.writeString(basicDataClassName);
        dest.writeParcelable(mqttCallbackHandler, flags);
    }

    private boolean isCleanSession() {
        return cleanSession;
    }

    private boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    private int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    private int getConnectionTimeout() {
        return connectionTimeout;
    }

    private int getMaxInflight() {
        return maxInflight;
    }

    private String getBasicDataClassName() {
        return basicDataClassName;
    }

    private MqttCallbackHandler getMqttCallbackHandler() {
        return mqttCallbackHandler;
    }

    @Override
    public String toString() {
        // Prints "null" for a missing handler instead of calling toString on it.
        return "VKMqttComponent{" +
                "componentHandle='" + componentHandle + '\'' +
                ", cleanSession=" + cleanSession +
                ", automaticReconnect=" + automaticReconnect +
                ", keepAliveInterval=" + keepAliveInterval +
                ", connectionTimeout=" + connectionTimeout +
                ", maxInflight=" + maxInflight +
                ", basicDataClassName=" + basicDataClassName +
                ", mqttCallbackHandler=" + (mqttCallbackHandler != null ? mqttCallbackHandler.toString() : "null") +
                '}';
    }

    /**
     * Defaults give a persistent session and automatic reconnect, a 60 s keep-alive, a 30 s
     * connect timeout and up to 32766 in-flight messages.
     */
    static final class Builder {
        boolean cleanSession = false;
        boolean automaticReconnect = true;
        int keepAliveInterval = 60;
        int connectionTimeout = 30;
        int maxInflight = 32766;
        String basicDataClassName;
        MqttCallbackHandler mqttCallbackHandler;

        Builder() {
        }

        /**
         * Copies the five numeric and boolean settings and shares the same handler instance.
         * basicDataClassName is not copied and stays null unless set again.
         */
        Builder(MqttComponent component) {
            this.cleanSession = component.cleanSession;
            this.automaticReconnect = component.automaticReconnect;
            this.keepAliveInterval = component.keepAliveInterval;
            this.connectionTimeout = component.connectionTimeout;
            this.maxInflight = component.maxInflight;
            this.mqttCallbackHandler = component.mqttCallbackHandler;
        }

        private Builder setCleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        private Builder setAutomaticReconnect(boolean automaticReconnect) {
            this.automaticReconnect = automaticReconnect;
            return this;
        }

        private Builder setKeepAliveInterval(int keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        private Builder setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        private Builder setMaxInflight(int maxInflight) {
            this.maxInflight = maxInflight;
            return this;
        }

        private Builder setBasicDataClassName(String basicDataClassName) {
            this.basicDataClassName = basicDataClassName;
            return this;
        }

        private Builder setMqttCallbackHandler(MqttCallbackHandler mqttCallbackHandler) {
            this.mqttCallbackHandler = mqttCallbackHandler;
            return this;
        }

        private MqttComponent build() {
            // A new random UUID becomes the handle, so two builds with identical settings still
            // give distinct connection id prefixes.
            String uniqueId = UUID.randomUUID().toString();
            return new MqttComponent(uniqueId, cleanSession, automaticReconnect, keepAliveInterval, connectionTimeout,
                    maxInflight, basicDataClassName, mqttCallbackHandler);
        }
    }
}
