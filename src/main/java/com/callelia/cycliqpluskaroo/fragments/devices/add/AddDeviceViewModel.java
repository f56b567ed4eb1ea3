/*
 * Runs the add-device screen's Bluetooth LE search. startScan filters advertisements by two camera
 * service UUIDs, and each result is classified, dropped if it is already saved, and collected by
 * address into a list published through LiveData. addDevice stores a chosen candidate through the
 * bound service and its DevicePreferences. The service arrives through serviceConnection, so the
 * screen must bind with it before addDevice works or saved devices can be hidden from results. The
 * scanning flag guards start and stop, and onCleared drops a pending Bluetooth-enable retry and
 * stops the scan.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.callelia.cycliqpluskaroo.ble.DeviceProfiles;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceType;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class AddDeviceViewModel extends AndroidViewModel {
    // Service UUIDs advertised by the supported cameras.
    private static final UUID ADVERTISED_FLY12_SPORT =
            UUID.fromString("0000DD08-0000-1000-8000-00805F9B34FB");
    private static final UUID ADVERTISED_FLY6_PRO =
            UUID.fromString("0000DD09-0000-1000-8000-00805F9B34FB");

    /**
     * Posts the delayed scan retry on the main thread, where startScan's setValue calls are
     * allowed.
     */
    private final Handler btEnableHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a null scanner triggered an enable-and-retry; a second null scanner while it is set
     * throws instead of looping, and a successful start clears it.
     */
    private boolean btEnableRetried = false;

    /**
     * The binder is cast to the local binder, so this works only for an in-process bind to
     * CalleliaPlusKarooService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service.postValue(((CalleliaPlusKarooService.LocalBinder)binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Posted as null so observers, and addDevice through getValue, treat the service as
            // gone.
            service.postValue(null);
        }
    };

    /**
     * Replaced with a fresh copy on every change rather than mutated, so observers and the list
     * adapter's diff see a new list.
     */
    private final MutableLiveData<List<BleDeviceCandidate>> devices = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> scanning = new MutableLiveData<>(false);
    /**
     * Keyed by BLE address in insertion order, so the list shows devices in the order first heard
     * and each address appears once.
     */
    private final Map<String, BleDeviceCandidate> deviceMap = new LinkedHashMap<>();
    /**
     * Empty until the service connects; addDevice and refreshSavedAddresses read it with getValue.
     */
    private final MutableLiveData<ICalleliaPlusKarooService> service = new MutableLiveData<>();
    /**
     * Upper-cased BLE addresses of already saved devices, rebuilt at each scan start and used to
     * hide them from results.
     */
    private final Set<String> savedAddresses = new HashSet<>();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    public AddDeviceViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Registers the device ID with the service first, then writes its name and address to that
     * device's preferences; a null device or an unbound service throws before anything is saved.
     */
    public void addDevice(final BleDeviceCandidate device) throws Exception {
        if (device == null) throw new Exception("Device is missing");

        final Application context = getApplication();
        final ICalleliaPlusKarooService karooService = service.getValue();
        if (karooService == null) throw new Exception("Service is not ready");

        karooService.saveDevice(device.getDeviceId());
        final DevicePreferences preferences = new DevicePreferences(context, device.getDeviceId());
        preferences.setName(device.getName());
        preferences.setBleAddress(device.getAddress());
    }

    public LiveData<List<BleDeviceCandidate>> getDevices() {
        return devices;
    }

    public MutableLiveData<Boolean> getScanning() {
        return scanning;
    }

    public LiveData<ICalleliaPlusKarooService> getService() {
        return service;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    @SuppressWarnings("MissingPermission")
    public void startScan() throws Exception {
        // A second call during a running scan is ignored, so the list is not cleared mid-scan.
        if (Boolean.TRUE.equals(scanning.getValue())) return;

        Application context = getApplication();

        if (!hasScanPermission(context)) throw new Exception("Missing BLUETOOTH_SCAN permission");

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();

        Timber.d("BLE scan init: manager=%s adapter=%s enabled=%s",
                bluetoothManager != null ? "ok" : "null",
                adapter != null ? "ok" : "null",
                adapter != null ? Boolean.valueOf(adapter.isEnabled()) : "n/a");

        if (adapter == null) throw new Exception("Bluetooth is unavailable");

        // The scanner can come back null while the adapter is off, which is why a null here leads
        // to enabling Bluetooth.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Enable Bluetooth and retry once after a short delay.
            if (btEnableRetried) throw new Exception("Bluetooth LE scanner is unavailable");
            btEnableRetried = true;
            Timber.i("BLE scanner null — enabling Bluetooth and retrying scan");
            adapter.enable();
            // Example: the first call finds no scanner, sets the flag, enables the adapter and
            // returns; 1500 ms later retryStartScan calls startScan again, which either starts
            // scanning and clears the flag or throws, and retryStartScan logs that.
            btEnableHandler.postDelayed(this::retryStartScan, 1500);
            return;
        }
        btEnableRetried = false;

        // Results from an earlier scan are discarded and saved addresses reloaded, so devices
        // saved since then are filtered out.
        deviceMap.clear();
        devices.postValue(new ArrayList<>());
        refreshSavedAddresses();

        // setValue rather than postValue, so a second call right after sees true at once; this
        // requires the main thread.
        scanning.setValue(true);

        // The callback is built once and reused, because stopScan must pass the same instance the
        // scanner was started with.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        handleScanResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Timber.e("BLE scan failed with code %d", errorCode);
                    // Only the flag is reset here; a later stopScan then returns early without
                    // calling the scanner.
                    scanning.postValue(false);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handleScanResult(result);
                }
            };
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Two filters OR'd: Fly12 Sport (DD08) and Fly6 Pro (DD09).
        List<ScanFilter> scanFilters = Arrays.asList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceProfiles.INSTANCE.getFly12Sport().getServiceUuid())).build(),
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceProfiles.INSTANCE.getFly6Pro().getServiceUuid())).build()
        );

        scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * A pending retry is dropped and a running scan stopped once the screen is gone.
     */
    @Override
    protected void onCleared() {
        // A null token removes every pending message and runnable, including a queued retry that
        // would restart scanning after the screen is gone.
        btEnableHandler.removeCallbacksAndMessages(null);
        stopScan();
    }

    public void stopScan() {
        if (!Boolean.TRUE.equals(scanning.getValue())) return;

        scanning.setValue(false);

        // Covers a stop that arrives before any scanner or callback was ever created.
        if ((scanner != null) && (scanCallback != null)) {
            try {
                // Exceptions are logged rather than thrown, so stopping never fails its caller,
                // such as onCleared.
                scanner.stopScan(scanCallback);
            } catch (Exception exception) {
                Timber.e(exception, "Unable to stop BLE scan");
            }
        }
    }

    private void handleScanResult(ScanResult scanResult) {
        if ((scanResult == null) || (scanResult.getDevice() == null)) return;

        ScanRecord record = scanResult.getScanRecord();
        String name = safeName(scanResult);
        final DeviceType deviceType = resolveDeviceType(record);
        Timber.d("BLE scan result name=%s addr=%s uuids=%s -> %s",
                name, safeAddress(scanResult),
                (record != null) ? record.getServiceUuids() : null,
                deviceType);
        // Advertisements without a known camera service UUID are ignored.
        if (deviceType == DeviceType.UNKNOWN) return;

        final String address = safeAddress(scanResult);
        // Saved addresses were stored upper-cased, so the result is upper-cased too for a
        // case-insensitive match.
        if ((address != null) && savedAddresses.contains(address.toUpperCase())) return;

        DeviceId deviceId = DeviceId.fromBle(address, deviceType.getValue());
        BleDeviceCandidate candidate = new BleDeviceCandidate(deviceId, name, address);

        if (address == null) return;
        // putIfAbsent returns null only for a new address, so repeated advertisements from one
        // camera publish nothing.
        if (deviceMap.putIfAbsent(address, candidate) == null) {
            devices.postValue(new ArrayList<>(deviceMap.values()));
        }
    }

    private static boolean hasScanPermission(Application context) {
        // From Android 12 scanning needs BLUETOOTH_SCAN; older versions need fine location
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the main looper through btEnableHandler; failures can only be logged because no
     * caller is waiting.
     */
    private void retryStartScan() {
        try {
            startScan();
        } catch (Exception e) {
            Timber.e(e, "BLE scan retry failed after enabling Bluetooth");
        }
    }

    private void refreshSavedAddresses() {
        // Cleared first so a device removed from the saved list shows up again; if the service is
        // unbound the set stays empty and nothing is filtered.
        savedAddresses.clear();
        ICalleliaPlusKarooService karooService = service.getValue();
        if (karooService == null) return;
        try {
            List<DeviceId> saved = karooService.getSavedDevices();
            Application app = getApplication();
            for (DeviceId deviceId : saved) {
                String addr = new DevicePreferences(app, deviceId).getBleAddress();
                if (addr != null) savedAddresses.add(addr.toUpperCase());
            }
        } catch (Exception exception) {
            // On failure the set keeps whatever addresses were added before the exception.
            Timber.e(exception, "Unable to load saved device addresses");
        }
    }

    private static DeviceType resolveDeviceType(ScanRecord record) {
        if ((record != null) && (record.getServiceUuids() != null)) {
            // The first UUID in advertisement order that matches either profile decides the type,
            // and Fly12 Sport is tested before Fly6 Pro for each UUID.
            for (ParcelUuid pu : record.getServiceUuids()) {
                UUID u = pu.getUuid();
                if (DeviceProfiles.INSTANCE.getFly12Sport().getServiceUuid().equals(u)) return DeviceType.FLY12_SPORT;
                if (DeviceProfiles.INSTANCE.getFly6Pro().getServiceUuid().equals(u)) return DeviceType.FLY6_PRO;
            }
        }
        return DeviceType.UNKNOWN;
    }

    private static String safeAddress(ScanResult scanResult) {
        try {
            return scanResult.getDevice().getAddress();
        } catch (SecurityException exception) {
            return null;
        }
    }

    private static String safeName(ScanResult scanResult) {
        // Prefer the name from the advertisement record.
        if (scanResult.getScanRecord() != null) {
            String adv = scanResult.getScanRecord().getDeviceName();
            // Blank names count as missing, falling back to the device's own name and then to
            // null, which the list replaces with a default name.
            if ((adv != null) && !adv.trim().isEmpty()) return adv;
        }
        try {
            String n = scanResult.getDevice().getName();
            if ((n != null) && !n.trim().isEmpty()) return n;
        } catch (SecurityException exception) {
            // ignore
        }
        return null;
    }
}
