package com.brirolor.example;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the SDKs under Robolectric, which records startService and bindService
 * but runs no service: a started service is created with a service controller and its binder is
 * handed to every bind of it, by its class or by its action (the class name, as the manifests
 * declare it); stopService destroys it. The main looper runs while {@link #idleUntil} loops.
 */
public class AndroidHost extends ContextWrapper {

    /**
     * One controller per component, created on the first start and kept until stopService.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private final ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());

    public AndroidHost() {
        super(RuntimeEnvironment.getApplication());
        // Android calls onServiceDisconnected only when a service dies, not on unbind.
        shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName name = intent.getComponent();
        // The intent must name its component: the service class is loaded from it.
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Class<? extends Service> serviceClass = serviceClass(name);
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(name, controller);
            // onBind is called only once, right after create; every later bind gets this binder,
            // by class or by action.
            IBinder binder = controller.get().onBind(intent);
            shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(this, serviceClass), name, binder);
            shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(name.getClassName()).setPackage(getPackageName()), name, binder);
        }
        // Each start, including one of a service already running, delivers onStartCommand with a
        // new start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        return name;
    }

    @Override
    public boolean stopService(Intent intent) {
        // Removed first, so a later start creates a fresh service.
        ServiceController<? extends Service> controller = services.remove(intent.getComponent());
        if (controller == null) {
            return false;
        }
        controller.destroy();
        return true;
    }

    /**
     * The created service of that class, or null.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(this, serviceClass));
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * Runs the main looper until done is true or timeoutMs has passed; returns done's last value.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // timeoutMs is added to now, so a caller that wants no limit passes Long.MAX_VALUE / 2;
        // MAX_VALUE would overflow and end the wait at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it timed out; catching it clears the thread's
                // interrupt flag.
                return false;
            }
        }
        // Runs the looper once more, so work posted while done turned true is carried out as well.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            // A class that is not on the classpath can't be started, so this fails the
            // startService call.
            throw new IllegalArgumentException(e);
        }
    }
}
