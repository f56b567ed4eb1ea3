/*
 * Sets up the main service with two simulated lights already connected. It grants the Bluetooth
 * scan and connect permissions, enables the shadow adapter and places both lights in range. It
 * then creates the service, stores each light's BLE address and saves it as a device. A listener
 * keeps each device's latest ConnectionDataInfo and logs status changes. The method waits until
 * both links are ready, prints each link's data and returns the service, which the other start
 * parts bind to and reuse.
 */
package com.callelia.cycliqpluskaroo;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceType;
import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.stubs.SimulatedLight;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part for the main service: the two simulated lights are in range and saved, as a
 * user who added them would have them; the service starts as Android starts it, a listener is
 * registered as the app's screens and the extension do, and the statuses and data that arrive are
 * printed.
 */
final class StartService {

    private StartService() {}

    static CalleliaPlusKarooService run(Application app) {
        // Granted through the shadow application, so Bluetooth scan and connect permission checks
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        SimulatedLight front = SimulatedLight.Companion.fly12Sport("C0:FF:EE:00:00:12");
        SimulatedLight rear = SimulatedLight.Companion.fly6Pro("C0:FF:EE:00:00:06");
        front.placeInRange(app);
        rear.placeInRange(app);

        // `create()` runs only onCreate; the instance actually used is the one the LocalBinder
        // returns on the next line.
        CalleliaPlusKarooService service = Robolectric.buildService(CalleliaPlusKarooService.class, CalleliaPlusKarooService.getIntent()).create().get();
        service = ((CalleliaPlusKarooService.LocalBinder) service.onBind(CalleliaPlusKarooService.getIntent())).getService();
        System.out.println("[start] service " + service.getClass().getSimpleName() + " started");
        for (SimulatedLight light : new SimulatedLight[] {front, rear}) {
            // Chosen by identity: the front light is the Fly12 Sport and the rear one the Fly6
            // Pro.
            DeviceType type = light == front ? DeviceType.FLY12_SPORT : DeviceType.FLY6_PRO;
            DeviceId id = DeviceId.fromBle(light.getAddress(), type.getValue());
            // The light's address is written to the device's preferences before the device is
            // saved.
            new DevicePreferences(app, id).setBleAddress(light.getAddress());
            service.saveDevice(id);
        }

        Map<DeviceId, ConnectionDataInfo> links = new ConcurrentHashMap<>();
        service.registerConnectionDataInfoListener((IConnectionDataInfoCallback) (id, info) -> {
            ConnectionDataInfo before = links.put(id, info);
            // A line is printed for a device's first report and on each status change; data-only
            // updates are silent.
            if (before == null || before.getConnectionStatus() != info.getConnectionStatus()) {
                System.out.println("[start] link " + id.getDeviceType() + " " + id.getUid() + ": " + info.getConnectionStatus());
            }
        });
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Waits for exactly two devices, both ready, or 20 s of wall time, then prints whatever
        // has arrived.
        while (System.nanoTime() < deadline && !(links.size() == 2 && links.values().stream().allMatch(StartService::ready))) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        for (Map.Entry<DeviceId, ConnectionDataInfo> link : links.entrySet()) {
            System.out.println("[start] " + link.getKey().getDeviceType() + " " + link.getValue().getConnectionStatus() + ":");
            for (DataInfo data : link.getValue().getDataMap().values()) {
                System.out.println("[start]     " + data.getType() + " = " + data.getValue());
            }
        }
        return service;
    }

    private static boolean ready(ConnectionDataInfo info) {
        // Ready means ESTABLISHED with at least five data entries; a link that is established with
        // four entries keeps the loop waiting.
        return info.getConnectionStatus() == ConnectionStatus.ESTABLISHED && info.getDataMap() != null && info.getDataMap().size() >= 5;
    }
}
