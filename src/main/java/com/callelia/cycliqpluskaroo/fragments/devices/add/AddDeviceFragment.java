/*
 * The service is bound in onStart and unbound in onStop, and the view model's service LiveData
 * starts a scan each time it turns non-null. Scan results reach the adapter through the devices
 * LiveData, and the scanning flag shows or hides the progress view. A tap on a candidate goes to
 * addDevice, which saves it through the view model and pops this screen. onStop stops the scan
 * before unbinding.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;

import timber.log.Timber;

/**
 * Lists the lights found by a BLE scan that are not saved yet. The scan starts once the service is
 * bound, so saved devices are hidden; Add saves one and returns to the device list.
 */
public class AddDeviceFragment extends Fragment {

    private AddDeviceViewModel viewModel;
    /**
     * True only between a successful bindService and its matching unbind. unbindService throws for
     * a connection that is not bound, so onStop checks this flag first.
     */
    private boolean serviceBound;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model and its service connection outlive view
        // recreation but not the fragment.
        viewModel = new ViewModelProvider(this).get(AddDeviceViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final SearchDevicesAdapter adapter = new SearchDevicesAdapter(this::addDevice);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview_add_device);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        final View progress = view.findViewById(R.id.progress_add_device);

        viewModel.getDevices().observe(getViewLifecycleOwner(), devices -> adapter.submitList(devices));
        viewModel.getScanning().observe(getViewLifecycleOwner(), scanning -> progress.setVisibility(scanning ? View.VISIBLE : View.GONE));
        // Each non-null value starts a scan, so stopping and starting the fragment scans again
        // after the rebind. A null value on disconnect is ignored.
        viewModel.getService().observe(getViewLifecycleOwner(), service -> {
            if (service != null) startScan();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        serviceBound = requireContext().bindService(CalleliaPlusKarooService.getIntent(), viewModel.getServiceConnection(), Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            Toast.makeText(getContext(), R.string.text_unable_to_communicate_with_service, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopped before unbinding, so no scan keeps running while the screen is stopped.
        viewModel.stopScan();
        if (serviceBound) {
            requireContext().unbindService(viewModel.getServiceConnection());
            serviceBound = false;
        }
    }

    private void startScan() {
        try {
            viewModel.startScan();
        } catch (Exception e) {
            // A failed start becomes a log entry and a toast instead of an exception in the
            // LiveData callback.
            Timber.e(e, "Unable to scan");
            Toast.makeText(requireContext(), R.string.text_unable_to_scan, Toast.LENGTH_SHORT).show();
        }
    }

    private void addDevice(final BleDeviceCandidate device) {
        try {
            viewModel.addDevice(device);
            // Reached only when addDevice did not throw, so a failed save leaves the user on this
            // list to try again.
            getParentFragmentManager().popBackStack();
        } catch (Exception e) {
            Timber.e(e, "Unable to add device");
            Toast.makeText(requireContext(), R.string.text_unable_to_add_device, Toast.LENGTH_SHORT).show();
        }
    }
}
