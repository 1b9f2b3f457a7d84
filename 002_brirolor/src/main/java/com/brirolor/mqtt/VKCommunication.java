/*
 * Static bridge between the host app and VKService. init starts the service with its parameters
 * and binds to it. The local binder from that binding is kept in a static field and carries
 * publish and log-upload calls. Each forwarding method throws ApiException 1001 while no binder is
 * held, so a call made after init but before onServiceConnected fails. release must get the
 * Context used in init, because it unbinds that same connection and stops the service.
 */
package com.brirolor.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brirolor.log.LogUtil;

import java.io.File;

/**
 * {@link VKService IOT中台服务}和外部APP交互的联络员
 */
final class VKCommunication {

    /**
     * Held only while the service is connected; cleared when it disconnects.
     */
    private static VKService.LocalBinder binder;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a service in this process that returns its LocalBinder.
            binder = (VKService.LocalBinder) service;
            LogUtil.info("IBinder onServiceConnected: " + binder);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            LogUtil.info("IBinder onServiceDisconnected!");
        }
    };

    /**
     * @return 版本号与版本名称与版本时间的合并
     */
    static String getVersion(){
        return "VERSION_CODE:3,VERSION_NAME:v1.0.3 build20171107";
    }

    /**
     * 初始化IOT-SDK
     *
     * @param context     必须以application的context传递(防止内存泄露)
     * @param serviceArgs IOT参数
     */
    static void init(Context context, MqttComponent serviceArgs) {
        LogUtil.info("init VKCommunication: " + serviceArgs.toString());
        Intent intent = new Intent(context, VKService.class);
        // The parameters travel with the start intent; the bind intent carries no extras.
        intent.putExtra("extra_data", serviceArgs);
        context.startService(intent);
        // Binding is asynchronous, so binder stays null until onServiceConnected runs.
        context.bindService(new Intent(context, VKService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 释放IOT-SDK
     * @param context 必须与{@link #init( Context , MqttComponent)中的Context一致}
     */
    static void release(Context context){
        LogUtil.info("uninit VKCommunication!");
        Intent intent = new Intent(context, VKService.class);
        // Unbinds before stopping; unbindService throws IllegalArgumentException if this
        // connection is not bound to the given Context.
        context.unbindService(serviceConnection);
        context.stopService(intent);
    }

    /**
     * 向平台发布Json报文
     * @param msgJson 符合平台规范的Json
     * @throws ApiException 发布异常
     */
    static void publish(String msgJson) {
        // Checked on every call because the service can disconnect at any time.
        if (binder == null) {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
        binder.publish(msgJson);
    }

    /**
     * 向平台发布Json报文(私有)
     * @param msgJson 符合平台规范的Json
     * @throws ApiException 发布异常
     */
    private static void publishPrivate(String msgJson) {
        if (binder == null) {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
        binder.publish(msgJson);
    }

    /**
     * 上传日志文件
     * @param level 日志等级 {@link Level#INFO,Level#ERROR}
     * @param beginTime 开始时间
     * @param endTime 结束时间
     * @param targetFile 要上传的日志文件
     */
    static void uploadLog(int level, String beginTime, String endTime, File targetFile){
        // Same guard as publish: an upload before the binding completes fails with code 1001.
        if (binder == null) {
            throw new ApiException(1001, "MQTT NOT INIT!");
        }
        binder.uploadLog(level, beginTime, endTime, targetFile);
    }
}
