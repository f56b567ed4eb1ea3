/*
 * The service is bound in onStart. Its connection puts the binder's service into the service
 * LiveData, whose observer runs onServiceChanged: that loads the saved ids, sorts them, submits
 * them to the adapter and registers the connection callback. Each callback updates a concurrent
 * map and posts a copy into connectionDataInfo, whose observer hands it to the adapter. onStop
 * unregisters the callback and then unbinds. Reconnect requests go to the current service, or
 * become a toast when there is none.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.list;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.details.DeviceDetailsActivity;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceName;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The saved devices, sorted by name, with each one's connection status and battery. It binds the
 * service while started; a row opens the device's details.
 */
public class ListDevicesFragment extends Fragment {

    /**
     * Null before the connection arrives and after a disconnect. ServiceConnection callbacks run
     * on the main thread, so setValue is used here.
     */
    private final MutableLiveData<ICalleliaPlusKarooService> service = new MutableLiveData<>();
    private final MutableLiveData<Map<DeviceId, ConnectionDataInfo>> connectionDataInfo = new MutableLiveData<>();
    /**
     * Keeps the latest info per device across callbacks. It is never cleared, so entries from
     * earlier starts remain.
     */
    private final Map<DeviceId, ConnectionDataInfo> connectionDataInfoMap = new ConcurrentHashMap<>();
    private final IConnectionDataInfoCallback connectionDataInfoCallback = (deviceId, info) -> {
        connectionDataInfoMap.put(deviceId, info);
        // A copy is posted so the adapter keeps a snapshot that later puts cannot change.
        // postValue works from any thread and delivers only the latest of several quick posts.
        connectionDataInfo.postValue(new HashMap<>(connectionDataInfoMap));
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service.setValue(((CalleliaPlusKarooService.LocalBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.setValue(null);
        }
    };
    private ListDevicesAdapter adapter;
    private boolean serviceBound;

    /**
     * Orders by the shown name, ignoring case; for example "alpha" sorts before "Bravo".
     */
    public static int compareDeviceIds(final ListDevicesFragment fragment, final DeviceId a, final DeviceId b) {
        final Context context = fragment.requireContext();
        return getDeviceName(context, a).compareToIgnoreCase(getDeviceName(context, b));
    }

    /**
     * Shows the saved devices and listens to their connection data.
     */
    public static void onServiceChanged(final ListDevicesFragment fragment, final ICalleliaPlusKarooService service) {
        // Null while the service is not yet connected or has disconnected, as in onStart on the
        // first start; then nothing is shown or registered.
        if (service == null) return;

        final List<DeviceId> devices = service.getSavedDevices();
        // Sorts the list the service returned, in place, before it is submitted.
        devices.sort(new SortComparator(fragment, 0));
        fragment.adapter.submitList(devices);
        service.registerConnectionDataInfoListener(fragment.connectionDataInfoCallback);
    }

    /**
     * The name the user gave the device, else its default name.
     */
    static String getDeviceName(final Context context, final DeviceId deviceId) {
        final String name = new DevicePreferences(context, deviceId).getName();
        // Falls back to the default name only when the user has stored none for this device.
        return (name != null) ? name : DeviceName.getDefaultName(context, deviceId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        adapter = new ListDevicesAdapter(this::openDeviceDetails, this::reconnectDevice);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview_list_devices);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        service.observe(getViewLifecycleOwner(), value -> onServiceChanged(this, value));
        connectionDataInfo.observe(getViewLifecycleOwner(), value -> adapter.setConnectionDataInfo(value));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Back from another screen the service is still at hand: listening again at once keeps the
        // links up while that screen stops listening.
        onServiceChanged(this, service.getValue());
        // When binding fails, serviceBound stays false, so onStop skips unbindService.
        serviceBound = requireContext().bindService(CalleliaPlusKarooService.getIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            Toast.makeText(getContext(), R.string.text_unable_to_communicate_with_service, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        final ICalleliaPlusKarooService karooService = service.getValue();
        if (karooService != null) {
            // Unregistered before unbinding, so the stopped fragment gets no more connection
            // callbacks.
            karooService.unregisterConnectionDataInfoListener(connectionDataInfoCallback);
        }
        if (serviceBound) {
            requireContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void openDeviceDetails(final DeviceId deviceId) {
        // The details screen receives the id under the "DeviceId" extra.
        startActivity(new Intent(requireContext(), DeviceDetailsActivity.class).putExtra("DeviceId", deviceId));
    }

    private void reconnectDevice(final DeviceId deviceId) {
        final ICalleliaPlusKarooService karooService = service.getValue();
        if (karooService == null) {
            // The adapter has already disabled the button and shown "connecting"; that lasts until
            // the row is bound again.
            Toast.makeText(requireContext(), R.string.text_unable_to_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        karooService.reconnectDevice(deviceId);
    }
}
