/*
 * Connects the extension to the main service in the same process: it binds through Android's
 * bindService, takes the service from its LocalBinder, and registers six callbacks there. Each
 * callback posts its data to the main thread, where it goes to the matching weak listener list.
 * The state that decides binding (bindRequested, listening, pending) is touched only on the main
 * thread; the volatile service and preferences fields may be read from any thread. Registering a
 * listener posts startListening, which first binds and then, from onServiceConnected, registers
 * the callbacks and runs queued commands. Unregistering posts a release check that unbinds once no
 * listener or command remains.
 */
package com.callelia.cycliqpluskaroo.karoo.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionInfo;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceStore;
import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;
import com.callelia.cycliqpluskaroo.karoo.service.listeners.KeyedDataStreamWeakListenerList;
import com.callelia.cycliqpluskaroo.karoo.service.listeners.WeakListenerList;
import com.callelia.cycliqpluskaroo.karoo.service.messages.CustomMessageClient;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.callbacks.IBatteryCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IDevicePreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback;
import com.callelia.cycliqpluskaroo.utils.function.ThrowingConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import timber.log.Timber;

/**
 * The extension's in-process client of CalleliaPlusKarooService (one per process, from
 * CalleliaPlusKarooApplication.getServiceClient).
 * <p>
 * Listeners are held weakly, so their owners keep them in fields; a listener that registers late
 * gets the latest values at once. While there are listeners the client keeps the service bound and
 * its callbacks registered there (the service keeps BLE links only while some connection listener
 * is registered); when the last listener unregisters it lets the service go. Commands bind the
 * service when needed and wait for it. Listeners are called on the main thread, except the replay
 * on registering, which runs on the registering thread.
 */
public class ServiceClient implements ServiceConnection {

    /**
     * Application context, so that binding and unbinding use the same context for the client's
     * whole life, whatever context built it.
     */
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread by the connection callbacks, but read by getPreferences and
     * getSavedDevices on any thread, hence volatile.
     */
    @Nullable
    private volatile CalleliaPlusKarooService service;
    // Main thread only.
    private boolean bindRequested;
    /**
     * True only while the six callbacks are registered with the bound service; it stops a second
     * startListening from registering them twice.
     */
    private boolean listening;
    /**
     * Commands waiting for the bind, run in the order they were queued once the service connects;
     * while any wait, unbindAll keeps the binding.
     */
    private final List<Consumer<CalleliaPlusKarooService>> pending = new ArrayList<>();

    /**
     * Keyed lists: each dispatch carries the device id, so a listener hears every device's updates
     * on one stream.
     */
    private final KeyedDataStreamWeakListenerList<DeviceId, ConnectionInfo> connectionInfoListeners = new KeyedDataStreamWeakListenerList<>();
    private final KeyedDataStreamWeakListenerList<DeviceId, BatteryInfo> batteryInfoListeners = new KeyedDataStreamWeakListenerList<>();
    private final KeyedDataStreamWeakListenerList<DeviceId, ConnectionDataInfo> connectionDataInfoListeners = new KeyedDataStreamWeakListenerList<>();
    private final KeyedDataStreamWeakListenerList<DeviceId, DevicePreferencesView> devicePreferencesListeners = new KeyedDataStreamWeakListenerList<>();
    private final WeakListenerList<Consumer<PreferencesView>> preferencesListeners = new WeakListenerList<>();
    /**
     * Last preferences delivered by the service; replayed to late preference listeners and
     * returned by getPreferences while unbound.
     */
    @Nullable
    private volatile PreferencesView preferences;
    /**
     * The message client gets listen, so that adding a message listener also binds the service and
     * registers the callbacks.
     */
    private final CustomMessageClient customMessageClient = new CustomMessageClient(this::listen);

    // The service calls these on its handler thread; each hands its data to the main thread.
    private final IConnectionInfoCallback connectionInfoCallback = (id, info) -> main.post(() -> connectionInfoListeners.dispatch(id, info));
    private final IBatteryCallback batteryCallback = (id, info) -> main.post(() -> batteryInfoListeners.dispatch(id, info));
    private final IConnectionDataInfoCallback connectionDataInfoCallback = (id, info) -> main.post(() -> connectionDataInfoListeners.dispatch(id, info));
    private final IDevicePreferencesCallback devicePreferencesCallback = (id, prefs) -> main.post(() -> devicePreferencesListeners.dispatch(id, prefs));
    /**
     * ParcelableRunnable kind 1 calls applyPreferences on the main thread with these preferences.
     */
    private final IPreferencesCallback preferencesCallback = prefs -> main.post(new ParcelableRunnable(this, prefs, 1));
    private final IMessageCallback messageCallback = message -> main.post(new ParcelableRunnable(customMessageClient, message, 0));

    /** Each service callback with how it is registered with the bound service and removed again. */
    private final List<Registration> registrations = Arrays.asList(
            new Registration(connectionInfoCallback,
                    callback -> requireService().registerConnectionInfoListener((IConnectionInfoCallback) callback),
                    callback -> requireService().unregisterConnectionInfoListener((IConnectionInfoCallback) callback)),
            new Registration(batteryCallback,
                    callback -> requireService().registerBatteryListener((IBatteryCallback) callback),
                    callback -> requireService().unregisterBatteryListener((IBatteryCallback) callback)),
            new Registration(connectionDataInfoCallback, new ServiceCallbackConsumer(this, 2), new ServiceCallbackConsumer(this, 1)),
            new Registration(devicePreferencesCallback,
                    callback -> requireService().registerDevicePreferencesListener((IDevicePreferencesCallback) callback),
                    callback -> requireService().unregisterDevicePreferencesListener((IDevicePreferencesCallback) callback)),
            new Registration(preferencesCallback, new ServiceCallbackConsumer(this, 5), new ServiceCallbackConsumer(this, 6)),
            new Registration(messageCallback, new ServiceCallbackConsumer(this, 3), new ServiceCallbackConsumer(this, 4)));

    /**
     * The callback is typed Object so that six unrelated callback interfaces fit one list; each
     * add and remove consumer casts it back to its own type.
     */
    private static final class Registration {
        final Object callback;
        final ThrowingConsumer<Object> add;
        final ThrowingConsumer<Object> remove;

        @SuppressWarnings("unchecked")
        Registration(Object callback, ThrowingConsumer add, ThrowingConsumer remove) {
            this.callback = callback;
            this.add = add;
            this.remove = remove;
        }
    }

    public ServiceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    // region Listeners

    public void registerConnectionInfoWeakListener(BiConsumer<DeviceId, ConnectionInfo> listener) {
        // The listener is added before listen posts startListening, so hasListeners is already
        // true when that runs on the main thread.
        connectionInfoListeners.register(listener);
        listen();
    }

    public void unregisterConnectionInfoWeakListener(BiConsumer<DeviceId, ConnectionInfo> listener) {
        connectionInfoListeners.unregister(listener);
        // The release check is posted rather than run here, so it runs after any startListening
        // already queued on the main thread.
        releaseIfUnused();
    }

    public void registerBatteryInfoWeakListener(BiConsumer<DeviceId, BatteryInfo> listener) {
        batteryInfoListeners.register(listener);
        listen();
    }

    public void unregisterBatteryInfoWeakListener(BiConsumer<DeviceId, BatteryInfo> listener) {
        batteryInfoListeners.unregister(listener);
        releaseIfUnused();
    }

    public void registerConnectionDataInfoWeakListener(BiConsumer<DeviceId, ConnectionDataInfo> listener) {
        connectionDataInfoListeners.register(listener);
        listen();
    }

    public void unregisterConnectionDataInfoWeakListener(BiConsumer<DeviceId, ConnectionDataInfo> listener) {
        connectionDataInfoListeners.unregister(listener);
        releaseIfUnused();
    }

    /** Every device's preferences (unfiltered), each device's latest replayed on registering. */
    public void registerUnfilteredDevicePreferencesWeakListener(BiConsumer<DeviceId, DevicePreferencesView> listener) {
        devicePreferencesListeners.register(listener);
        listen();
    }

    public void unregisterUnfilteredDevicePreferencesWeakListener(BiConsumer<DeviceId, DevicePreferencesView> listener) {
        devicePreferencesListeners.unregister(listener);
        releaseIfUnused();
    }

    public void registerPreferencesWeakListener(Consumer<PreferencesView> listener) {
        // Unlike the keyed lists, the replay happens here: the stored preferences go to the new
        // listener at once, on the calling thread, before the service is bound.
        preferencesListeners.add(listener);
        PreferencesView latest = preferences;
        if (latest != null) listener.accept(latest);
        listen();
    }

    public CustomMessageClient getCustomMessageClient() {
        return customMessageClient;
    }

    /** The app's preferences: the service's when bound, else the latest the client received. */
    @Nullable
    public PreferencesView getPreferences() {
        CalleliaPlusKarooService bound = service;
        // For example, before the first bind this returns the stored copy, or null if no
        // preferences have arrived yet.
        return bound != null ? bound.getPreferences() : preferences;
    }

    /** The main service's preferences callback, on the main thread (ParcelableRunnable kind 1). */
    void applyPreferences(PreferencesView preferences) {
        // Stored before the listeners run, so a listener that calls getPreferences while unbound
        // already sees the new value.
        this.preferences = preferences;
        preferencesListeners.forEach(listener -> listener.accept(preferences));
    }

    private boolean hasListeners() {
        // Message listeners count too, so a client that only listens for custom messages keeps the
        // service bound.
        return !connectionInfoListeners.isEmpty() || !batteryInfoListeners.isEmpty() || !connectionDataInfoListeners.isEmpty()
                || !devicePreferencesListeners.isEmpty() || !preferencesListeners.isEmpty() || customMessageClient.hasListeners();
    }

    private void listen() {
        // Posted, so that binding and registration state change only on the main thread.
        main.post(new ServiceRunnable(this, 0));
    }

    private void releaseIfUnused() {
        main.post(new ServiceRunnable(this, 2));
    }

    // endregion

    // region Binding (main thread)

    /** Registers the client's callbacks with the service, binding it first if needed (ServiceRunnable kind 0). */
    void startListening() {
        // First call: no service, so only bind runs. When the service connects, onServiceConnected
        // calls this again, and the else branch registers the callbacks.
        if (service == null) {
            bind();
        } else if (!listening && hasListeners()) {
            listening = true;
            for (Registration registration : registrations) registration.add.accept(registration.callback);
        }
    }

    /** Removes the client's callbacks from the service (ServiceRunnable kind 1). */
    void stopListening() {
        // The callbacks are removed only while a service is bound; the flag is cleared in every
        // case.
        if (listening && service != null) {
            for (Registration registration : registrations) registration.remove.accept(registration.callback);
        }
        listening = false;
    }

    /** Once no listener and no command is left, stops listening and unbinds (ServiceRunnable default kind). */
    public static void unbindAll(ServiceClient client) {
        // Pending commands keep the binding, so a command sent just before the last listener left
        // still reaches the service.
        if (client.hasListeners() || !client.pending.isEmpty()) return;
        client.stopListening();
        if (client.bindRequested) {
            // Unbinding only when a bind was requested; service is cleared by hand because the
            // system does not call onServiceDisconnected after an unbind.
            client.context.unbindService(client);
            client.bindRequested = false;
            client.service = null;
        }
    }

    private void bind() {
        // A bind already in flight is not repeated. When bindService returns false, bindRequested
        // stays false, so the next listen or command tries again.
        if (bindRequested) return;
        bindRequested = context.bindService(CalleliaPlusKarooService.getIntent(), this, Context.BIND_AUTO_CREATE);
        if (!bindRequested) Timber.w("ServiceClient: could not bind the main service");
    }

    private CalleliaPlusKarooService requireService() {
        CalleliaPlusKarooService bound = service;
        // Thrown by the registration consumers; startListening and stopListening call them only
        // while a service is set.
        if (bound == null) throw new IllegalStateException("main service not bound");
        return bound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only the service's LocalBinder carries a service object to call directly; any other
        // binder is logged and ignored, and the client stays unbound.
        if (!(binder instanceof CalleliaPlusKarooService.LocalBinder)) {
            Timber.w("ServiceClient: unexpected binder %s from %s", binder, name);
            return;
        }
        service = ((CalleliaPlusKarooService.LocalBinder) binder).getService();
        Timber.i("ServiceClient: main service connected");
        // Callbacks are registered before the queued commands run, so updates caused by those
        // commands reach the listeners.
        startListening();
        // The queue is copied and cleared before the commands run, so it is empty while they run;
        // any command queued meanwhile waits in the cleared list.
        List<Consumer<CalleliaPlusKarooService>> commands = new ArrayList<>(pending);
        pending.clear();
        for (Consumer<CalleliaPlusKarooService> command : commands) command.accept(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.i("ServiceClient: main service disconnected");
        // bindRequested stays true: with BIND_AUTO_CREATE the system connects again when the
        // service comes back, and clearing listening lets startListening register the callbacks
        // anew then.
        service = null;
        listening = false;
    }

    // endregion

    // region Static registration helpers (ServiceCallbackConsumer kinds)

    public static void addConnectionDataCallback(ServiceClient client, IConnectionDataInfoCallback callback) {
        // ServiceCallbackConsumer kind 2 adds this callback and kind 1 removes it; for messages
        // and preferences, kinds 3 to 6 map to the methods below in the same add and remove pairs.
        client.requireService().registerConnectionDataInfoListener(callback);
    }

    public static void removeConnectionDataCallback(ServiceClient client, IConnectionDataInfoCallback callback) {
        client.requireService().unregisterConnectionDataInfoListener(callback);
    }

    public static void addMessageCallback(ServiceClient client, IMessageCallback callback) {
        client.requireService().registerMessageListener(callback);
    }

    public static void removeMessageCallback(ServiceClient client, IMessageCallback callback) {
        client.requireService().unregisterMessageListener(callback);
    }

    public static void addPreferencesCallback(ServiceClient client, IPreferencesCallback callback) {
        client.requireService().registerPreferencesListener(callback);
    }

    public static void removePreferencesCallback(ServiceClient client, IPreferencesCallback callback) {
        client.requireService().unregisterPreferencesListener(callback);
    }

    // endregion

    // region Commands

    /** Runs [command] with the service on the main thread, binding and waiting for it first if needed. */
    private void withService(Consumer<CalleliaPlusKarooService> command) {
        // Posted even when bound, so that every command runs on the main thread and in the order
        // it was sent.
        main.post(() -> {
            CalleliaPlusKarooService bound = service;
            if (bound != null) {
                command.accept(bound);
            } else {
                // Queued before bind is called; onServiceConnected then runs it with the service.
                pending.add(command);
                bind();
            }
        });
    }

    /** The saved devices: the service's when bound, else the device store's. */
    public List<DeviceId> getSavedDevices() {
        CalleliaPlusKarooService bound = service;
        // Unbound: a fresh list built from the on-disk device store, so callers may keep or change
        // it.
        return bound != null ? bound.getSavedDevices() : new ArrayList<>(new DeviceStore(context).getDevices());
    }

    public void sendMessage(Message message) {
        // Each command below only forwards its arguments to the matching service method through
        // withService, so it runs on the main thread, or later when the service binds.
        withService(bound -> bound.sendMessage(message));
    }

    public void reconnectDevice(DeviceId deviceId) {
        withService(bound -> bound.reconnectDevice(deviceId));
    }

    public void sendBleNextLightMode(DeviceId deviceId) {
        withService(bound -> bound.sendBleNextLightMode(deviceId));
    }

    public void sendBleRecord(DeviceId deviceId, boolean start) {
        withService(bound -> bound.sendBleRecord(deviceId, start));
    }

    public void sendBleTriggerIncident(DeviceId deviceId) {
        withService(bound -> bound.sendBleTriggerIncident(deviceId));
    }

    public void sendBleImageCapture(DeviceId deviceId) {
        withService(bound -> bound.sendBleImageCapture(deviceId));
    }

    public void sendBlePower(DeviceId deviceId, boolean on) {
        withService(bound -> bound.sendBlePower(deviceId, on));
    }

    public void sendBleSync(DeviceId deviceId) {
        withService(bound -> bound.sendBleSync(deviceId));
    }

    public void sendBleSetTime(DeviceId deviceId) {
        withService(bound -> bound.sendBleSetTime(deviceId));
    }

    public void sendBleRequestStatus(DeviceId deviceId) {
        withService(bound -> bound.sendBleRequestStatus(deviceId));
    }

    // endregion
}
