/*
 * Drives the Karoo extension end to end. The running service's binder is registered with
 * Robolectric so the extension's bind resolves to that same instance, and a listener keeps the
 * latest connection data per light in `links`. The host then starts both battery streams and the
 * device controls field, switches the ride to recording and fires one bonus action, waiting until
 * the light modes in `links` change. It then switches the ride back to idle. The listener must be
 * registered before the ride steps, because `printLights` and `lightModes` read only what it has
 * collected.
 */
package com.callelia.cycliqpluskaroo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo;
import com.callelia.cycliqpluskaroo.data.device.LightInfo;
import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.info.DataType;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.stubs.KarooHost;

import io.hammerhead.karooext.models.KarooEffect;
import io.hammerhead.karooext.models.RideState;
import io.hammerhead.karooext.models.StreamState;

import org.robolectric.shadows.ShadowLooper;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's part for the Karoo extension: binding the main service reaches it (Android's part),
 * the Karoo host stand-in binds the extension from the manifest, shows both battery fields, runs a
 * ride (start, one bonus action, end), and the data points and the effects dispatched to the host
 * are printed.
 */
final class StartExtension {

    private StartExtension() {}

    static void run(Application app, CalleliaPlusKarooService service) {
        Intent intent = CalleliaPlusKarooService.getIntent();
        // Any bindService call with this intent now hands over this binder, so the extension talks
        // to the service created earlier rather than to a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, CalleliaPlusKarooService.class), service.onBind(intent));
        Map<DeviceId, ConnectionDataInfo> links = new ConcurrentHashMap<>();
        // Using `put` as the callback means each update replaces the previous entry for that
        // device, so the map always holds each light's latest info.
        service.registerConnectionDataInfoListener((IConnectionDataInfoCallback) links::put);

        KarooHost host = new KarooHost(app);
        host.bindExtension();
        System.out.println("[start] Karoo host bound extension " + host.getExtensionId() + " (scans devices: " + host.getScansDevices() + ")");
        System.out.println("[start]   data types: " + host.getDataTypes());
        System.out.println("[start]   bonus actions: " + host.getBonusActions());

        KarooHost.Received<StreamState> fly12 = host.startStream("DATATYPE_FLY12_BATTERY_PERCENTAGE");
        KarooHost.Received<StreamState> fly6 = host.startStream("DATATYPE_FLY6_BATTERY_PERCENTAGE");
        // Both battery fields must reach the Streaming state before their values are printed.
        // `until` gives up silently after 20 s.
        until(() -> fly12.getLast() instanceof StreamState.Streaming && fly6.getLast() instanceof StreamState.Streaming);
        printField("Fly12 battery %", fly12);
        printField("Fly6 battery %", fly6);
        // Runs while the battery streams are still open.
        StartDeviceControls.run(app, host);

        System.out.println("[start] host: ride recording");
        host.ride(RideState.Recording.INSTANCE);
        // Advances the main looper five seconds so work triggered by the ride start runs before
        // the lights are printed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        printLights(links);

        // Snapshot of the mode string, for example "A=? B=?" before any LIGHT data. Any difference
        // in the string, including a mode replacing "?", ends the wait below.
        String before = lightModes(links);
        System.out.println("[start] host: bonus action cycle_light_mode_all");
        host.bonusAction("cycle_light_mode_all");
        until(() -> !lightModes(links).equals(before));
        System.out.println("[start] light modes " + before + " -> " + lightModes(links));

        System.out.println("[start] host: ride ended");
        host.ride(RideState.Idle.INSTANCE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The streams stay open through the ride and are cancelled before the effect list is
        // printed.
        fly12.getEmitter().cancel();
        fly6.getEmitter().cancel();
        System.out.println("[start] effects dispatched to the Karoo host:");
        for (KarooEffect effect : host.getDispatched()) {
            System.out.println("[start]   " + effect);
        }
    }

    /**
     * Polls, advancing the looper 100 ms at a time, until the condition holds or 20 s of wall time
     * pass. It returns normally on timeout.
     */
    private static void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void printField(String name, KarooHost.Received<StreamState> field) {
        // Each distinct state the field showed, in order.
        System.out.println("[start] field \"" + name + "\" showed " + new LinkedHashSet<>(field.getValues()));
    }

    private static void printLights(Map<DeviceId, ConnectionDataInfo> links) {
        sorted(links).forEach((id, info) -> {
            // A device with no data map yet, or no DEVICE_STATE entry, prints as not recording.
            DataInfo state = info.getDataMap() == null ? null : info.getDataMap().get(DataType.DEVICE_STATE);
            // Only a recording state equal to 1 prints as recording.
            boolean recording = state != null && ((DeviceStateInfo) state.getValue()).getRecordingState() == 1;
            System.out.println("[start]   " + id.getDeviceType() + " " + info.getConnectionStatus() + (recording ? ", recording" : ", not recording"));
        });
    }

    /** Front light first: ordered by device type. */
    private static Map<DeviceId, ConnectionDataInfo> sorted(Map<DeviceId, ConnectionDataInfo> links) {
        // The comparator looks only at device type, so two ids of the same type count as one key,
        // and `putAll` keeps just one entry for them.
        Map<DeviceId, ConnectionDataInfo> sorted = new TreeMap<>(Comparator.comparing(DeviceId::getDeviceType));
        sorted.putAll(links);
        return sorted;
    }

    /**
     * Builds "type=mode" pairs separated by spaces in type order, with "?" where a device has no
     * LIGHT data. The trailing space is trimmed.
     */
    private static String lightModes(Map<DeviceId, ConnectionDataInfo> links) {
        StringBuilder modes = new StringBuilder();
        sorted(links).forEach((id, info) -> {
            DataInfo light = info.getDataMap() == null ? null : info.getDataMap().get(DataType.LIGHT);
            modes.append(id.getDeviceType()).append('=').append(light == null ? "?" : ((LightInfo) light.getValue()).getMode()).append(' ');
        });
        return modes.toString().trim();
    }
}
