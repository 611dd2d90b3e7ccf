package com.belbezo.android.alqurancordoba;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part for the app's own services, as Android does it: startService and bindService of a
 * service of the app's package create the real service (onCreate, once), then run onStartCommand or
 * onBind and hand the IBinder to the ServiceConnection on the main looper; the last unbind or stop of a
 * service that nobody holds runs onUnbind/onDestroy. Other intents go to Robolectric's own handling.
 * Registered for every test in robolectric.properties (shadows=).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl {

    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static final Map<ComponentName, IBinder> binders = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static final Set<ComponentName> started = new HashSet<>();
    private static final Map<ComponentName, Integer> lastStart = new HashMap<>();
    private static int startId;
    private static Context app;

    /** Each test has its own application: start afresh when it changes. */
    private static Context app() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            binders.clear();
            connections.clear();
            started.clear();
            lastStart.clear();
        }
        return app;
    }

    /** The running instance of an app service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> cls) {
        return (T) running.get(new ComponentName(app(), cls));
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName cn = own(intent);
        super.startService(intent);
        if (cn == null) {
            return null;
        }
        final Intent copy = new Intent(intent);
        post(() -> {
            started.add(cn);
            lastStart.put(cn, ++startId);
            service(cn, copy).onStartCommand(copy, 0, startId);
        });
        return cn;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName cn = own(intent);
        boolean recorded = super.stopService(intent);
        if (cn == null) {
            return recorded;
        }
        boolean wasStarted = started.remove(cn);
        destroyIfUnused(cn);
        return wasStarted;
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ComponentName cn = own(intent);
        if (cn == null) {
            return super.bindService(intent, conn, flags);
        }
        if (!running.containsKey(cn) && (flags & Context.BIND_AUTO_CREATE) == 0) {
            return true;
        }
        connections.put(conn, cn);
        final Intent copy = new Intent(intent);
        post(() -> {
            if (connections.get(conn) != cn) {
                return; // unbound before the host got to it
            }
            Service service = service(cn, copy);
            if (!binders.containsKey(cn)) {
                binders.put(cn, service.onBind(copy));
            }
            IBinder binder = binders.get(cn);
            if (binder != null) {
                conn.onServiceConnected(cn, binder);
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        ComponentName cn = connections.remove(conn);
        if (cn == null) {
            super.unbindService(conn);
            return;
        }
        if (!connections.containsValue(cn) && running.containsKey(cn)) {
            running.get(cn).onUnbind(new Intent().setComponent(cn));
            binders.remove(cn);
        }
        destroyIfUnused(cn);
    }

    /**
     * Service.stopSelf as the host takes it: stopSelf() or stopSelf(the service's latest start id) ends
     * the started state, and the service is destroyed once nobody is bound; any other id does nothing.
     * Opt in with @Config(shadows = HostServices.SelfStop.class).
     */
    @Implements(Service.class)
    public static class SelfStop extends ShadowService {
        @RealObject
        private Service service;

        @Override
        @Implementation
        protected void stopSelf() {
            stopSelf(-1);
        }

        @Override
        @Implementation
        protected void stopSelf(int id) {
            super.stopSelf(id);
            ComponentName cn = new ComponentName(service, service.getClass());
            if (running.get(cn) == service && (id < 0 || Integer.valueOf(id).equals(lastStart.get(cn)))) {
                post(() -> {
                    started.remove(cn);
                    destroyIfUnused(cn);
                });
            }
        }
    }

    private static void destroyIfUnused(ComponentName cn) {
        if (!started.contains(cn) && !connections.containsValue(cn) && running.containsKey(cn)) {
            running.remove(cn).onDestroy();
            binders.remove(cn);
        }
    }

    /** The running service, created (attached, onCreate) on first use; lifecycle calls go straight to it, as Android's main thread makes them. */
    private static Service service(ComponentName cn, Intent intent) {
        Service s = running.get(cn);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(cn, s);
            s.onCreate();
        }
        return s;
    }

    /** The component of a service that the app itself declares, else null. */
    private static ComponentName own(Intent intent) {
        Context ctx = app();
        ResolveInfo info = ctx.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !info.serviceInfo.name.startsWith(ctx.getPackageName())) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
