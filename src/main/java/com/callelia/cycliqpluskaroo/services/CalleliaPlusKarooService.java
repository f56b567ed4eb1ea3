/*
 * Runs as a bound Android service that owns the device, preference and message stores and mediates
 * between bound clients and BLE devices. Clients register callbacks into copy-on-write lists. Each
 * registration replays current state to the new callback, then re-evaluates connections or
 * scanning on serviceHandler. Connection status and data from BleConnectionManager are folded into
 * connectionsDataManager on the handler thread and then fanned out to listeners through
 * broadcastData. Broadcast receivers and incoming messages (ride status, audio alert switches,
 * update notices) trigger reconnects, power-on and power-off commands. Most work is posted to
 * serviceHandler, so state changes happen in posting order.
 */
package com.callelia.cycliqpluskaroo.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication;
import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.ble.BleConnectionManager;
import com.callelia.cycliqpluskaroo.ble.CharTarget;
import com.callelia.cycliqpluskaroo.ble.CommandCodec;
import com.callelia.cycliqpluskaroo.ble.DeviceProfile;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataManager;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionsDataManager;
import com.callelia.cycliqpluskaroo.data.connection.IDeviceConnectionListener;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceStore;
import com.callelia.cycliqpluskaroo.data.device.DeviceType;
import com.callelia.cycliqpluskaroo.data.info.DataType;
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo;
import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.message.MessageManager;
import com.callelia.cycliqpluskaroo.data.message.RideStatusMessage;
import com.callelia.cycliqpluskaroo.data.message.UpdateAvailableMessage;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesStore;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesStore;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;
import com.callelia.cycliqpluskaroo.data.ride.RideStatus;
import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.callelia.cycliqpluskaroo.services.callbacks.IBatteryCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IDevicePreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IManufacturerInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IScanCallback;
import com.callelia.cycliqpluskaroo.services.handler.ServiceHandler;
import com.callelia.cycliqpluskaroo.update.background.BackgroundUpdateChecker;
import com.callelia.cycliqpluskaroo.update.background.IUpdateCheckerListener;
import com.callelia.cycliqpluskaroo.update.post.PostUpdateActions;
import com.callelia.cycliqpluskaroo.update.post.PostUpdateContext;

import io.hammerhead.karooext.KarooSystemService;
import io.hammerhead.karooext.models.ReleaseBluetooth;
import io.hammerhead.karooext.models.RequestBluetooth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Acts as the client-facing API, as the connection listener handed to BleConnectionManager and as
 * the update checker listener. Fields are set up in onCreate and torn down in onDestroy, so none
 * of them may be used before onCreate has run.
 */
public class CalleliaPlusKarooService extends Service implements ICalleliaPlusKarooService, IDeviceConnectionListener, IUpdateCheckerListener {

    /**
     * Battery percentage at or below which, when not charging, shutdown and Bluetooth-off
     * power-off commands are skipped.
     */
    private static final int KAROO_LOW_BATTERY_SHUTDOWN_PERCENT = 2;
    /**
     * The same id is used to request Bluetooth when the Karoo system connects and to release it in
     * onDestroy, so the two must match.
     */
    private static final String BT_RESOURCE_ID = "cycliqpluskaroo-svc";

    /**
     * Serialises the service's work; most methods post to it instead of acting on the caller's
     * thread.
     */
    private ServiceHandler serviceHandler;

    private MessageManager messageManager;
    private DeviceStore deviceStore;
    private PreferencesStore preferencesStore;
    private DevicePreferencesStore devicePreferencesStore;
    /**
     * Holds one ConnectionDataManager per connected device; the code below reads and writes it
     * from serviceHandler actions.
     */
    ConnectionsDataManager connectionsDataManager;
    private BleConnectionManager bleConnectionManager;
    private BackgroundUpdateChecker backgroundUpdateChecker;

    /**
     * Copy-on-write lists let the handler thread iterate a snapshot while binder callers register
     * or unregister, without a ConcurrentModificationException. Whether the first four lists are
     * empty decides in processConnections whether devices stay connected.
     */
    private final CopyOnWriteArrayList<IConnectionDataInfoCallback> callbackListConnectionDataInfo = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IConnectionInfoCallback> callbackListConnectionInfo = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IManufacturerInfoCallback> callbackListManufacturerInfo = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IBatteryCallback> callbackListBattery = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IScanCallback> callbackListScan = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IMessageCallback> callbackListMessage = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IPreferencesCallback> callbackListPreferences = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<IDevicePreferencesCallback> callbackListDevicePreferences = new CopyOnWriteArrayList<>();

    /**
     * A single binder instance is returned for every bind, and it hands out this service object
     * directly.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Null until onCreate and again after onDestroy, which is why onDestroy checks it before
     * releasing.
     */
    private KarooSystemService karooSystem;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Pre-init runs before any field is built, so the context it receives carries a null
        // deviceStore; it must not depend on the stores.
        PostUpdateActions.executePreInit(getPostUpdateContext());

        messageManager = new MessageManager();
        bleConnectionManager = new BleConnectionManager(this);
        // Published to the application object so other components can reach the same manager;
        // onDestroy resets it to null before shutting the manager down.
        CalleliaPlusKarooApplication.setBleConnectionManager(bleConnectionManager);
        serviceHandler = new ServiceHandler();
        deviceStore = new DeviceStore(this);
        connectionsDataManager = new ConnectionsDataManager();
        backgroundUpdateChecker = new BackgroundUpdateChecker(this, this);
        // Change callbacks are passed as method references, so store changes end up posted to
        // serviceHandler via onPreferencesChanged and onDevicePreferencesChanged.
        preferencesStore = new PreferencesStore(this, this::onPreferencesChanged);
        devicePreferencesStore = new DevicePreferencesStore(this, this::onDevicePreferencesChanged);

        // Post-init runs once every store exists, so the context now carries the real deviceStore.
        PostUpdateActions.executePostInit(getPostUpdateContext());

        // Seeds the device preference store with the saved device list; processConnections keeps
        // the two in step later.
        devicePreferencesStore.setDevices(deviceStore.getDevices());

        // Register receivers
        registerReceiver(receiverReconnectDevices, new IntentFilter("io.hammerhead.action.RECONNECT_DEVICES"), Context.RECEIVER_EXPORTED);
        // The in-ride broadcast is turned into a synthetic ONGOING ride status message, which goes
        // through the same path as a received message.
        registerReceiver(receiverInRide, new IntentFilter("io.hammerhead.action.IN_RIDE"), Context.RECEIVER_EXPORTED);
        registerReceiver(receiverShutdown, new IntentFilter(Intent.ACTION_SHUTDOWN), Context.RECEIVER_EXPORTED);
        // Bluetooth state changes are watched so devices can be sent an emergency power-off while
        // the adapter is turning off.
        registerReceiver(receiverBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);

        karooSystem = new KarooSystemService(this);
        // The connect callback may report false; Bluetooth is requested only when connected is
        // true, and the lambda must return Unit because the callback is a Kotlin function type.
        karooSystem.connect(connected -> {
            Timber.i("Main service Karoo system connected=%s", connected);
            if (connected) {
                Timber.i("Main service requesting Bluetooth via Karoo SDK");
                karooSystem.dispatch(new RequestBluetooth(BT_RESOURCE_ID));
            }
            return Unit.INSTANCE;
        });

        Timber.i("Service created");
    }

    @Override
    public void onDestroy() {
        Timber.i("Service destroyed");
        if (karooSystem != null) {
            // Releases the Bluetooth resource requested in onCreate under the same id before
            // disconnecting from the Karoo system.
            karooSystem.dispatch(new ReleaseBluetooth(BT_RESOURCE_ID));
            karooSystem.disconnect();
            karooSystem = null;
        }
        CalleliaPlusKarooApplication.setBleConnectionManager(null);
        // Scanning and every BLE link are stopped here because nothing restarts them once the
        // service is gone.
        bleConnectionManager.stopScan();
        bleConnectionManager.disconnectAll();

        // Clearing every callback list drops references to client objects so no late broadcast
        // reaches an unbound client.
        callbackListManufacturerInfo.clear();
        callbackListBattery.clear();
        callbackListScan.clear();
        callbackListConnectionDataInfo.clear();
        callbackListConnectionInfo.clear();
        callbackListMessage.clear();
        callbackListPreferences.clear();
        callbackListDevicePreferences.clear();

        backgroundUpdateChecker.dispose();
        serviceHandler.dispose();

        // Each receiver registered in onCreate is unregistered here; a receiver missing from
        // either list would leak or throw on unregister.
        unregisterReceiver(receiverReconnectDevices);
        unregisterReceiver(receiverInRide);
        unregisterReceiver(receiverShutdown);
        unregisterReceiver(receiverBluetoothState);

        super.onDestroy();
    }

    /**
     * Builds an explicit intent naming package and class directly, so binding resolves to this
     * service without an intent filter.
     */
    public static Intent getIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.callelia.cycliqpluskaroo",
                "com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService"));
        return intent;
    }

    /**
     * A new context is built on each call, so it captures whatever deviceStore holds at that
     * moment.
     */
    private PostUpdateContext getPostUpdateContext() {
        return new PostUpdateContext(this, deviceStore);
    }

    @Override
    public List<DeviceId> getSavedDevices() {
        // Returns a new list, so callers can modify it without touching the store's own
        // collection.
        return new ArrayList<>(deviceStore.getDevices());
    }

    @Override
    public void saveDevice(final DeviceId deviceId) {
        // Persists the device at once on the caller's thread; the connection update and preference
        // broadcast follow later on the handler.
        deviceStore.saveDevice(deviceId);

        // processConnections picks up the new device, then its preferences, if any exist yet, are
        // pushed to preference listeners in a second posted action.
        serviceHandler.postRetriableAction(() -> {
            processConnections();

            DevicePreferencesView devicePreferences = devicePreferencesStore.getDevicePreferences(deviceId);
            if (devicePreferences != null) {
                serviceHandler.postRetriableAction(() -> broadcastData(callbackListDevicePreferences, () -> devicePreferences, (callback, data) -> callback.onDevicePreferences(deviceId, data)));
            }
        });
    }

    @Override
    public void reconnectDevice(final DeviceId deviceId) {
        // Disconnect, drop and re-add the data manager, then connect, so listeners see the device
        // start again from fresh, empty connection data rather than stale values.
        serviceHandler.postRetriableAction(() -> {
            bleConnectionManager.disconnect(deviceId);
            connectionsDataManager.removeConnection(deviceId);
            connectionsDataManager.addConnection(deviceId);
            bleConnectionManager.connect(deviceId, this, true);
        });
    }

    @Override
    public void deleteDevice(final DeviceId deviceId) {
        // Device and its preferences are removed synchronously; processConnections then drops the
        // link and data manager for it on the handler.
        deviceStore.deleteDevice(deviceId);
        devicePreferencesStore.deletePreferences(deviceId);

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void registerManufacturerInfoListener(final IManufacturerInfoCallback callback) {
        // A null callback is ignored entirely, so no replay or connection change happens either.
        if (callback == null) {
            return;
        }

        // addIfAbsent keeps a callback that registers twice from receiving every broadcast twice.
        callbackListManufacturerInfo.addIfAbsent(callback);

        // Replays the manufacturer info already known for each connected device, but only to the
        // new callback; devices without that data yet are skipped.
        serviceHandler.postAction(() -> {
            for (ConnectionDataManager dataManager : connectionsDataManager.getDataManagers()) {
                ManufacturerInfo manufacturerInfo = (ManufacturerInfo) dataManager.getData(DataType.MANUFACTURER_INFO);
                if (manufacturerInfo != null) {
                    callback.onManufacturerInfo(dataManager.getDeviceId(), manufacturerInfo);
                }
            }
        });

        // Registering may turn the listener lists from empty to non-empty, which makes
        // processConnections start connecting saved devices.
        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void unregisterManufacturerInfoListener(final IManufacturerInfoCallback callback) {
        if (callback != null) {
            callbackListManufacturerInfo.remove(callback);
        }

        // Runs even for a null callback; if this removal empties all four connection-related
        // lists, processConnections disconnects everything.
        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void registerBatteryListener(final IBatteryCallback callback) {
        if (callback == null) {
            return;
        }

        callbackListBattery.addIfAbsent(callback);

        // Replays the last battery info per device to the new callback only; devices with no
        // battery data yet are skipped.
        serviceHandler.postAction(() -> {
            for (ConnectionDataManager dataManager : connectionsDataManager.getDataManagers()) {
                BatteryInfo batteryInfo = (BatteryInfo) dataManager.getData(DataType.BATTERY);
                if (batteryInfo != null) {
                    callback.onBattery(dataManager.getDeviceId(), batteryInfo);
                }
            }
        });

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void unregisterBatteryListener(final IBatteryCallback callback) {
        if (callback != null) {
            callbackListBattery.remove(callback);
        }

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void restartDeviceScan() {
        // Stopping first makes processScan start a new scan rather than continue an existing one,
        // provided a scan listener is registered.
        serviceHandler.postRetriableAction(() -> {
            bleConnectionManager.stopScan();
            processScan();
        });
    }

    @Override
    public void registerScanListener(final IScanCallback callback) {
        if (callback != null) {
            callbackListScan.addIfAbsent(callback);
        }

        // Unlike the other register methods, a null callback still triggers processScan, which
        // then follows whatever listeners are already present.
        serviceHandler.postRetriableAction(this::processScan);
    }

    @Override
    public void unregisterScanListener(final IScanCallback callback) {
        if (callback != null) {
            callbackListScan.remove(callback);
        }

        // Once the last scan listener is gone, processScan stops scanning.
        serviceHandler.postRetriableAction(this::processScan);
    }

    @Override
    public void restartDeviceConnections() {
        // Tears down every link and data manager, then rebuilds them from the saved devices, if
        // any listener still needs connections.
        serviceHandler.postRetriableAction(() -> {
            bleConnectionManager.disconnectAll();
            connectionsDataManager.clearConnections();
            processConnections();
        });
    }

    @Override
    public void registerConnectionInfoListener(final IConnectionInfoCallback callback) {
        if (callback == null) {
            return;
        }

        callbackListConnectionInfo.addIfAbsent(callback);

        // Sends the new callback a connection info snapshot for every device currently tracked,
        // with no null check since buildConnectionInfo is used as is.
        serviceHandler.postAction(() -> {
            for (ConnectionDataManager dataManager : connectionsDataManager.getDataManagers()) {
                callback.onConnectionInfo(dataManager.getDeviceId(), dataManager.buildConnectionInfo());
            }
        });

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void unregisterConnectionInfoListener(final IConnectionInfoCallback callback) {
        if (callback != null) {
            callbackListConnectionInfo.remove(callback);
        }

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void registerConnectionDataInfoListener(final IConnectionDataInfoCallback callback) {
        if (callback == null) {
            return;
        }

        callbackListConnectionDataInfo.addIfAbsent(callback);

        // Sends the new callback a connection data snapshot for every tracked device.
        serviceHandler.postAction(() -> {
            for (ConnectionDataManager dataManager : connectionsDataManager.getDataManagers()) {
                callback.onConnectionDataInfo(dataManager.getDeviceId(), dataManager.buildConnectionDataInfo());
            }
        });

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void unregisterConnectionDataInfoListener(final IConnectionDataInfoCallback callback) {
        if (callback != null) {
            callbackListConnectionDataInfo.remove(callback);
        }

        serviceHandler.postRetriableAction(this::processConnections);
    }

    @Override
    public void onConnectionStatus(DeviceId deviceId, ConnectionStatus status) {
        // Calls from other threads are re-posted to the handler, so connectionsDataManager is
        // updated and listeners are called on the handler thread.
        if (!serviceHandler.isOnServiceHandlerThread()) {
            serviceHandler.postAction(() -> onConnectionStatus(deviceId, status));
            return;
        }

        // Listeners are notified only when the data manager reports a change, so repeated
        // identical statuses produce no broadcasts.
        boolean updated = connectionsDataManager.onConnectionStatus(deviceId, status);
        if (updated) {
            broadcastData(callbackListConnectionInfo, () -> connectionsDataManager.buildConnectionInfo(deviceId), (callback, info) -> callback.onConnectionInfo(deviceId, info));

            broadcastData(callbackListConnectionDataInfo, () -> connectionsDataManager.buildConnectionDataInfo(deviceId), (callback, info) -> callback.onConnectionDataInfo(deviceId, info));
        }
    }

    @Override
    public void onData(DeviceId deviceId, DataType dataType, Parcelable data) {
        // UNKNOWN data is only logged and never stored or broadcast.
        if (dataType == DataType.UNKNOWN) {
            Timber.d("[%s] Unsupported data (type=%s, value=%s)", deviceId, dataType, data);
        } else {
            serviceHandler.postAction(() -> {
                // Always posted, whatever the calling thread, so data updates are applied in
                // arrival order on the handler.
                boolean updated = connectionsDataManager.onData(deviceId, dataType, data);

                if (updated) {
                    // Battery and manufacturer info also go to their own listener lists; every
                    // changed type, these two included, then goes to connection data listeners.
                    switch (dataType) {
                        case BATTERY:
                            broadcastData(callbackListBattery, () -> (BatteryInfo) connectionsDataManager.getData(deviceId, dataType), (callback, info) -> callback.onBattery(deviceId, info));
                            break;

                        case MANUFACTURER_INFO:
                            broadcastData(callbackListManufacturerInfo, () -> (ManufacturerInfo) connectionsDataManager.getData(deviceId, dataType), (callback, info) -> callback.onManufacturerInfo(deviceId, info));
                            break;
                    }

                    broadcastData(callbackListConnectionDataInfo, () -> connectionsDataManager.getDataManager(deviceId).buildConnectionDataInfo(), (callback, info) -> callback.onConnectionDataInfo(deviceId, info));

                    // Events are cleared only after the connection data broadcast, so listeners
                    // see them in that one snapshot and not again later.
                    connectionsDataManager.clearEvents(deviceId);
                }
            });

        }
    }

    @Override
    public void sendBleTriggerIncident(DeviceId deviceId) {
        // Each public send method passes dispatchBleCommand a log label plus the matching builder
        // below; the label only appears in logs.
        dispatchBleCommand(deviceId, "IMT", () -> sendBleTriggerIncidentCommand(deviceId));
    }

    @Override
    public void sendBleGetBatteryLevel(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "GET_BAT", () -> sendBleGetBatteryLevelCommand(deviceId));
    }

    @Override
    public void sendBleGetLightMode(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "GET_LGT", () -> sendBleGetLightModeCommand(deviceId));
    }

    @Override
    public void sendBleLightMode(DeviceId deviceId, String mode) {
        dispatchBleCommand(deviceId, "LGT " + mode, () -> sendBleLightModeCommand(deviceId, mode));
    }

    @Override
    public void sendBleSetLightPattern(DeviceId deviceId, int pattern) {
        dispatchBleCommand(deviceId, "SET_LFS", () -> sendBleSetLightPatternCommand(deviceId, pattern));
    }

    @Override
    public void sendBleNextLightMode(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "NEXT_LGT", () -> sendBleNextLightModeCommand(deviceId));
    }

    @Override
    public void sendBleHandshake(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "HANDSHAKE", () -> sendBleHandshakeCommand(deviceId));
    }

    @Override
    public void sendBlePower(DeviceId deviceId, boolean turnOn) {
        dispatchBleCommand(deviceId, turnOn ? "POWER_ON" : "POWER_OFF", () -> sendBlePowerCommand(turnOn, deviceId));
    }

    @Override
    public void sendBleImageCapture(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "PIV", () -> sendBleImageCaptureCommand(deviceId));
    }

    @Override
    public void sendBleSetTime(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "SET_TIME", () -> sendBleSetTimeCommand(deviceId));
    }

    @Override
    public void sendBleRecord(DeviceId deviceId, boolean start) {
        dispatchBleCommand(deviceId, start ? "REC_START" : "REC_STOP", () -> sendBleRecordCommand(deviceId, start));
    }

    @Override
    public void sendBleGetBleMode(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "GET_BLT", () -> sendBleGetBleModeCommand(deviceId));
    }

    @Override
    public void sendBleSetBleMode(DeviceId deviceId, int mode) {
        dispatchBleCommand(deviceId, "SET_BLT " + mode, () -> sendBleSetBleModeCommand(deviceId, mode));
    }

    @Override
    public void sendBleGetSerialNumber(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "GET_SNO", () -> sendBleGetSerialNumberCommand(deviceId));
    }

    @Override
    public void sendBleRequestStatus(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "REQUEST_STATUS", () -> sendBleRequestStatusCommand(deviceId));
    }

    @Override
    public void sendBleSync(DeviceId deviceId) {
        dispatchBleCommand(deviceId, "SYNC", () -> sendBleSyncCommand(deviceId));
    }

    /**
     * Runs the sender on the handler. A false result means the manager had nothing to send through
     * and is logged as a warning, and any exception is caught and logged so a failed command does
     * not escape the posted action.
     */
    private void dispatchBleCommand(DeviceId deviceId, String action, Supplier<Boolean> sender) {
        serviceHandler.postAction(() -> {
            try {
                Timber.i("BLE cmd %s -> %s", action, deviceId);
                boolean sent = sender.get();
                if (!sent) {
                    Timber.w("BLE cmd %s skipped; no active client for %s", action, deviceId);
                }
            } catch (Exception e) {
                Timber.e(e, "BLE cmd %s failed for %s", action, deviceId);
            }
        });
    }

    @Override
    public void registerDevicePreferencesListener(final IDevicePreferencesCallback callback) {
        if (callback == null) {
            return;
        }

        // Preference listeners do not affect connections, so no processConnections is posted here.
        callbackListDevicePreferences.addIfAbsent(callback);

        // Replays the preferences of every device the store knows to the new callback only.
        serviceHandler.postAction(() -> {
            for (Map.Entry<DeviceId, DevicePreferencesView> entry : devicePreferencesStore.getDevicePreferences().entrySet()) {
                callback.onDevicePreferences(entry.getKey(), entry.getValue());
            }
        });
    }

    @Override
    public void unregisterDevicePreferencesListener(final IDevicePreferencesCallback callback) {
        if (callback != null) {
            callbackListDevicePreferences.remove(callback);
        }
    }

    @Override
    public void registerMessageListener(final IMessageCallback callback) {
        if (callback == null) {
            return;
        }

        callbackListMessage.addIfAbsent(callback);

        // Replays every message currently held by messageManager to the new callback only.
        serviceHandler.postAction(() -> {
            for (Message message : messageManager.getMessages()) {
                callback.onMessage(message);
            }
        });
    }

    @Override
    public void unregisterMessageListener(final IMessageCallback callback) {
        if (callback != null) {
            callbackListMessage.remove(callback);
        }
    }

    @Override
    public void clearMessage(final String text) {
        // Removes messages from the manager only; listeners are not told here.
        messageManager.clearMessage(text);
    }

    @Override
    public void clearMessages() {
        messageManager.clearMessages();
    }

    @Override
    public void registerPreferencesListener(final IPreferencesCallback callback) {
        if (callback == null) {
            return;
        }

        callbackListPreferences.addIfAbsent(callback);

        // Sends the current preferences to the new callback only, on the handler.
        serviceHandler.postAction(() -> callback.onPreferences(preferencesStore.getPreferences()));
    }

    @Override
    public void unregisterPreferencesListener(final IPreferencesCallback callback) {
        if (callback != null) {
            callbackListPreferences.remove(callback);
        }
    }

    @Override
    public PreferencesView getPreferences() {
        return preferencesStore.getPreferences();
    }

    @Override
    public List<Message> getMessages() {
        return messageManager.getMessages();
    }

    @Override
    public DevicePreferencesView getDevicePreferences(final DeviceId deviceId) {
        return devicePreferencesStore.getDevicePreferences(deviceId);
    }

    @Override
    public void sendMessage(final Message message) {
        // Routes the client's message through the same handling as internal messages, including
        // the ride status and audio alert switches.
        onMessage(message);
    }

    <TData, TCallback> void broadcastData(final CopyOnWriteArrayList<TCallback> list, final Supplier<TData> getData, final UnsafeBroadcastInvoker<TCallback, TData> invoker) {
        // Empty lists return before getData runs, so snapshots are not built when nobody listens.
        // A null snapshot is dropped without calling any callback.
        if (list.isEmpty()) {
            return;
        }

        TData data = getData.get();
        if (data == null) {
            return;
        }

        // Iterates a snapshot of the list; callbacks added or removed during the loop do not
        // affect this broadcast.
        for (TCallback callback : list) {
            invoker.invoke(callback, data);
        }
    }

    private Collection<DeviceId> getEnabledDevices() {
        // Returns a copy of all saved devices; no device is filtered out at this point.
        return new ArrayList<>(deviceStore.getDevices());
    }

    void processConnections() {
        Collection<DeviceId> deviceIds = deviceStore.getDevices();
        // Keeps the device preference store matching the saved device list on each pass.
        devicePreferencesStore.setDevices(deviceIds);

        // Only the four connection-related lists count; scan, message and preference listeners
        // alone do not keep devices connected. For example, with only a message listener bound,
        // all links are dropped.
        if (callbackListConnectionInfo.isEmpty() && callbackListBattery.isEmpty() && callbackListConnectionDataInfo.isEmpty() && callbackListManufacturerInfo.isEmpty()) {
            bleConnectionManager.disconnectAll();
            connectionsDataManager.clearConnections();
        } else {
            ArrayList<DeviceId> deviceIdList = new ArrayList<>(deviceIds);
            // Data managers are added first so status callbacks fired during connectOnly find an
            // entry. setConnections then trims the manager set to exactly this list, dropping
            // devices that were deleted.
            connectionsDataManager.addConnections(deviceIdList);
            bleConnectionManager.connectOnly(deviceIdList, this);
            connectionsDataManager.setConnections(deviceIdList);
        }
    }

    void processScan() {
        if (!callbackListScan.isEmpty()) {
            // Results arrive through onBleScanResult, which re-posts them to the handler before
            // notifying scan listeners.
            bleConnectionManager.startScan(this::onBleScanResult);
        } else {
            bleConnectionManager.stopScan();
        }
    }

    void onBleScanResult(DeviceId deviceId) {
        serviceHandler.postAction(() -> {
            for (IScanCallback callback : callbackListScan) {
                callback.onScanResult(deviceId);
            }
        });
    }

    private void onMessage(Message message) {
        // Null messages are ignored; they are not stored or broadcast.
        if (message == null) {
            return;
        }

        // Stored before broadcasting, so a listener registering meanwhile still gets it in its
        // replay.
        messageManager.messageReceived(message);
        serviceHandler.postRetriableAction(() -> broadcastData(callbackListMessage, () -> message, IMessageCallback::onMessage));

        switch (message.getMessageType()) {
            case RIDE_STATUS:
                // parse may return null for a malformed ride status message, in which case nothing
                // further happens.
                RideStatusMessage rideStatusMessage = RideStatusMessage.parse(message);
                if (rideStatusMessage != null) {
                    if (rideStatusMessage.getRideStatus() == RideStatus.ONGOING) {
                        serviceHandler.postRetriableAction(() -> onRideStartMessage());
                    } else if (rideStatusMessage.getRideStatus() == RideStatus.FINISHED) {
                        // Power-off at ride end depends on the preference, but the update check
                        // that follows runs on every FINISHED status.
                        if (preferencesStore.getPreferences().shouldPowerOffOnRideEnd(this)) {
                            serviceHandler.postRetriableAction(() -> onRideEndMessage());
                        }

                        backgroundUpdateChecker.tryCheckForUpdates();
                    }
                }
                break;

            case AUDIO_ALERT_DISABLE:
                // The three audio alert cases write the same shared preference key, to false, to
                // its inverse or to true, with apply writing to disk asynchronously.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putBoolean(getString(R.string.preference_in_ride_alerts_enabled), false);
                edit.apply();
                break;

            case AUDIO_ALERT_TOGGLE:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The toggle reads the current value with the resource default as fallback, so an
                // unset key toggles away from that default.
                boolean enabled = sp.getBoolean(getString(R.string.preference_in_ride_alerts_enabled), getResources().getBoolean(R.bool.default_preference_in_ride_alerts_enabled));
                edit = sp.edit();
                edit.putBoolean(getString(R.string.preference_in_ride_alerts_enabled), !enabled);
                edit.apply();
                break;

            case AUDIO_ALERT_ENABLE:
                edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putBoolean(getString(R.string.preference_in_ride_alerts_enabled), true);
                edit.apply();
                break;
        }
    }

    void onRideStartMessage() {
        // only reconnect when no connection is established yet
        if (bleConnectionManager.isNoConnectionEstablished()) {
            // Reopens closed links only; existing connections are left alone.
            bleConnectionManager.restartClosedConnections(this);
        }

        PreferencesView preferences = preferencesStore.getPreferences();
        // Power-on goes to every saved device, whether or not the reconnect above ran.
        if (preferences.shouldPowerOnOnRideStart(this)) {
            queuePowerOnForEnabledDevices("ride_start");
        }
    }

    void onRideEndMessage() {
        // Sends the normal, non-emergency power-off to every saved device.
        queuePowerOffForEnabledDevices("ride_end");
    }

    // region Receivers
    private final BroadcastReceiver receiverReconnectDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Received reconnect devices broadcast");
            // The work is posted to the handler instead of running on the receiver's thread.
            serviceHandler.postRetriableAction(CalleliaPlusKarooService.this::reconnectAllDevices);
        }
    };

    private void reconnectAllDevices() {
        bleConnectionManager.restartClosedConnections(this);
    }

    private final BroadcastReceiver receiverInRide = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Received In Ride broadcast");
            // Routed through onMessage so an in-ride broadcast behaves like a received ONGOING
            // ride status message.
            serviceHandler.postRetriableAction(CalleliaPlusKarooService.this::notifyInRide);
        }
    };

    private void notifyInRide() {
        onMessage(new RideStatusMessage(RideStatus.ONGOING));
    }

    private final BroadcastReceiver receiverShutdown = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Received shutdown broadcast");
            // Posted to the handler, unlike the Bluetooth state receiver, which acts directly in
            // onReceive.
            serviceHandler.postRetriableAction(CalleliaPlusKarooService.this::handleShutdown);
        }
    };

    private void handleShutdown() {
        if (shouldPowerOffCamerasOnShutdown()) {
            // Uses the emergency path so each command goes through sendEmergencyPowerOff on KEY2.
            queuePowerOffForEnabledDevices("karoo_shutdown", true);
        }
    }

    private boolean shouldPowerOffCamerasOnShutdown() {
        // Without a BatteryManager the level cannot be checked, so power-off goes ahead.
        BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            return true;
        }

        int percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = bm.isCharging();
        // A negative capacity counts as unknown and never as low. For example, 2 percent and not
        // charging gives low and skips power-off; 3 percent, 2 percent while charging, or -1 all
        // give power-off.
        boolean infoKnown = percent >= 0;
        boolean low = infoKnown && percent <= KAROO_LOW_BATTERY_SHUTDOWN_PERCENT && !charging;

        Timber.i("Karoo shutdown power-off decision: karooBattery=%d charging=%s low=%s", percent, charging, low);
        return !low;
    }

    private void queuePowerOnForEnabledDevices(String reason) {
        for (DeviceId deviceId : getEnabledDevices()) {
            CharTarget target = resolvePowerOnTarget(deviceId);
            // One retry: if the first send isn't queued, a connect is started and the same command
            // is sent once more; the logged result is the second attempt's.
            boolean queued = bleConnectionManager.sendCommandTo(deviceId, target, CommandCodec.INSTANCE.singleByte(0x41));
            if (!queued) {
                bleConnectionManager.connect(deviceId, this, true);
                queued = bleConnectionManager.sendCommandTo(deviceId, target, CommandCodec.INSTANCE.singleByte(0x41));
            }
            Timber.i("BLE startup power-on %s for %s sent=%s", reason, deviceId, queued);
        }
    }

    private void queuePowerOffForEnabledDevices(String reason) {
        queuePowerOffForEnabledDevices(reason, false);
    }

    /**
     * Both paths send the same payload; emergencyWindow only chooses sendEmergencyPowerOff on KEY2
     * or the normal sendCommand.
     */
    private void queuePowerOffForEnabledDevices(String reason, boolean emergencyWindow) {
        for (DeviceId deviceId : getEnabledDevices()) {
            boolean queued = emergencyWindow
                    ? bleConnectionManager.sendEmergencyPowerOff(deviceId, CharTarget.KEY2, CommandCodec.INSTANCE.prefixBytePlusAscii(0x11, "POWEROFF"))
                    : bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x11, "POWEROFF"));
            Timber.i("BLE shutdown power-off %s emergency=%s for %s sent=%s", reason, emergencyWindow, deviceId, queued);
        }
    }

    private CharTarget resolvePowerOnTarget(DeviceId deviceId) {
        // A known profile decides the target; without one, only the device type tested below gets
        // KEY1 and every other type gets KEY2.
        DeviceProfile profile = bleConnectionManager.getProfile(deviceId);
        if (profile != null) {
            return profile.getPowerOnTarget();
        }
        return deviceId.getDeviceType() == DeviceType.FLY12_SPORT ? CharTarget.KEY1 : CharTarget.KEY2;
    }

    private final BroadcastReceiver receiverBluetoothState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action that reaches this receiver.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            // A missing state extra defaults to STATE_OFF, which does nothing here; only
            // STATE_TURNING_OFF acts.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                Timber.i("Bluetooth STATE_TURNING_OFF; sending emergency power-off");
                // Runs immediately on the receiver's thread instead of being posted, and applies
                // the same low battery rule as shutdown.
                if (shouldPowerOffCamerasOnShutdown()) {
                    queuePowerOffForEnabledDevices("bt_turning_off", true);
                }
            }
        }
    };
    // endregion Receivers

    @Override
    public void onNewUpdateAvailable(ReleaseInfo releaseInfo) {
        // The checker may call from any thread; posting moves the message handling onto the
        // handler.
        serviceHandler.postAction(() -> onNewUpdateAvailableInternal(releaseInfo));
    }

    private void onNewUpdateAvailableInternal(ReleaseInfo releaseInfo) {
        onMessage(new UpdateAvailableMessage(releaseInfo));
    }

    void onPreferencesChanged(PreferencesView preferences) {
        // The preference snapshot captured here is the one broadcast, even if preferences change
        // again before the action runs.
        serviceHandler.postRetriableAction(() -> broadcastPreferences(preferences));
    }

    private void broadcastPreferences(PreferencesView preferences) {
        broadcastData(callbackListPreferences, () -> preferences, IPreferencesCallback::onPreferences);
    }

    void onDevicePreferencesChanged(final DeviceId deviceId, final DevicePreferencesView devicePreferences) {
        // Listeners hear the change before processConnections re-evaluates links, since both
        // actions are posted in this order.
        serviceHandler.postRetriableAction(() -> broadcastDevicePreferencesChanged(devicePreferences, deviceId));
        serviceHandler.postRetriableAction(this::processConnections);
    }

    void broadcastDevicePreferencesChanged(DevicePreferencesView devicePreferences, DeviceId deviceId) {
        broadcastData(callbackListDevicePreferences, () -> devicePreferences, (callback, data) -> callback.onDevicePreferences(deviceId, data));
    }

    Boolean sendBleTriggerIncidentCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x12, "IMT"));
    }

    Boolean sendBleGetBatteryLevelCommand(DeviceId deviceId) {
        // Query commands use sendCommandForceRefresh; set and action commands below use
        // sendCommand.
        return bleConnectionManager.sendCommandForceRefresh(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x13, "BAT"));
    }

    Boolean sendBleGetLightModeCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommandForceRefresh(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x13, "LGT"));
    }

    Boolean sendBleLightModeCommand(DeviceId deviceId, String mode) {
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x12, "LGT " + mode));
    }

    Boolean sendBleSetLightPatternCommand(DeviceId deviceId, int pattern) {
        return bleConnectionManager.setLightPattern(deviceId, pattern);
    }

    Boolean sendBleNextLightModeCommand(DeviceId deviceId) {
        return bleConnectionManager.nextLightMode(deviceId);
    }

    Boolean sendBleGetSerialNumberCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommandForceRefresh(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x13, "SNO"));
    }

    Boolean sendBleRequestStatusCommand(DeviceId deviceId) {
        return bleConnectionManager.requestStatus(deviceId);
    }

    Boolean sendBleSyncCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.ascii("SYNC"));
    }

    Boolean sendBleHandshakeCommand(DeviceId deviceId) {
        DeviceProfile profile = bleConnectionManager.getProfile(deviceId);
        // Without a profile, the version query goes to KEY2.
        CharTarget target = profile != null ? profile.getBtvTarget() : CharTarget.KEY2;
        // All three commands are attempted whatever each result; the handshake counts as sent if
        // at least one was queued.
        boolean syncQueued = bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.ascii("SYNC"));
        boolean verQueued = bleConnectionManager.sendCommandTo(deviceId, target, CommandCodec.INSTANCE.ascii("get ver"));
        boolean fwvQueued = bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x13, "FWV"));
        return syncQueued || verQueued || fwvQueued;
    }

    Boolean sendBlePowerCommand(boolean turnOn, DeviceId deviceId) {
        // Power-on uses the same connect-and-retry-once path as queuePowerOnForEnabledDevices;
        // power-off sends one command with no retry.
        if (turnOn) {
            CharTarget target = resolvePowerOnTarget(deviceId);
            boolean queued = bleConnectionManager.sendCommandTo(deviceId, target, CommandCodec.INSTANCE.singleByte(0x41));
            if (!queued) {
                bleConnectionManager.connect(deviceId, this, true);
                queued = bleConnectionManager.sendCommandTo(deviceId, target, CommandCodec.INSTANCE.singleByte(0x41));
            }
            return queued;
        }
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x11, "POWEROFF"));
    }

    Boolean sendBleImageCaptureCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x12, "PIV"));
    }

    Boolean sendBleSetTimeCommand(DeviceId deviceId) {
        // Formats local time as twelve digits, two each for year, month, day, hour, minute and
        // second; Locale.US keeps the digits ASCII.
        String dateTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x12, "CLK " + dateTime));
    }

    Boolean sendBleRecordCommand(DeviceId deviceId, boolean start) {
        // The record flag becomes a trailing 1 to start or 0 to stop.
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x11, start ? "RECORD 1" : "RECORD 0"));
    }

    Boolean sendBleGetBleModeCommand(DeviceId deviceId) {
        return bleConnectionManager.sendCommandForceRefresh(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x13, "BLT"));
    }

    Boolean sendBleSetBleModeCommand(DeviceId deviceId, int mode) {
        return bleConnectionManager.sendCommand(deviceId, CommandCodec.INSTANCE.prefixBytePlusAscii(0x12, "BLT " + mode));
    }

    /**
     * Only for binding inside the same process: getService returns the live service object, not a
     * proxy.
     */
    public class LocalBinder extends Binder {
        public CalleliaPlusKarooService getService() {
            return CalleliaPlusKarooService.this;
        }
    }
}
