/*
 * Fetches two device-info strings from a serial-port service in the same app. The first
 * fetchBasicData call only binds and returns false. Once the service connects, the binder is kept
 * and onBound fires if a callback is set. A later call then invokes basicData("vk") on the binder
 * by reflection. A result with two non-null values is stored in deviceInfo as strings, the service
 * is unbound and true is returned.
 */
package com.brirolor.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brirolor.log.LogUtil;

import java.lang.reflect.Method;

final class SerialServiceConnector {
    BindCallback callback;
    IBinder binder;
    Context context;
    String[] deviceInfo;

    SerialServiceConnector(Context context) {
        this.context = context;
    }

    private void setCallback(BindCallback callback) {
        this.callback = callback;
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            LogUtil.info("IBinder onServiceConnected:" + binder);
            if (callback != null) {
                callback.onBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.info("IBinder onServiceDisconnected!");
            // A later fetchBasicData call sees null and binds again.
            binder = null;
        }
    };

    boolean fetchBasicData() {
        LogUtil.info("VKService#deviceBasicData$IBinder:" + binder);
        if (binder != null) {
            try {
                Class<?> binderClass = Class.forName("com.brirolor.serialcommunication.SerialPortService$SerialPortBinder");

                Method basicDataMethod = binderClass.getDeclaredMethod("basicData", String.class);
                basicDataMethod.setAccessible(true);
                final Object value = basicDataMethod.invoke(binder, "vk");
                // The result must be an array with at least two elements; a null in either place
                // returns false and keeps the service bound.
                final Object[] data = (Object[]) value;
                if (data[0] != null && data[1] != null) {
                    deviceInfo = new String[2];
                    deviceInfo[0] = String.valueOf(data[0]);
                    deviceInfo[1] = String.valueOf(data[1]);
                    context.unbindService(serviceConnection);
                    return true;
                }
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
                LogUtil.error("VKService#deviceBasicData$IBinder class or invoke error:" + e.getMessage());
            }
            return false;
        }

        Intent intent = new Intent();
        intent.setAction("com.brirolor.serialcommunication.SerialPortService");
        // bindService needs an explicit target on newer Android, and the package limits the match
        // to this app's own service.
        intent.setPackage(context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return false;
    }

    interface BindCallback {
        void onBound();
    }
}
