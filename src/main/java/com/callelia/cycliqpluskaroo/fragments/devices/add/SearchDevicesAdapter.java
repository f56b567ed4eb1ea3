/*
 * Shows scan candidates as a RecyclerView list. Each submitted list is diffed against the previous
 * one by address, each row shows an icon, a name and an Add button, and a click hands the row's
 * candidate to the consumer given at construction.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceName;

import java.util.Objects;
import java.util.function.Consumer;

public class SearchDevicesAdapter extends ListAdapter<BleDeviceCandidate, SearchDevicesViewHolder> {
    /**
     * Rows are matched by address; a matched row is rebound only when its address, name or device
     * ID changed, for example when a later list carries a name the earlier one lacked.
     */
    private static final DiffUtil.ItemCallback<BleDeviceCandidate> DIFF_CALLBACK = new DiffUtil.ItemCallback<BleDeviceCandidate>() {
        @Override
        public boolean areContentsTheSame(@NonNull final BleDeviceCandidate oldBleDeviceCandidate,
                                          @NonNull final BleDeviceCandidate newBleDeviceCandidate) {
            return (Objects.equals(oldBleDeviceCandidate.getAddress(), newBleDeviceCandidate.getAddress())
                    && Objects.equals(oldBleDeviceCandidate.getName(), newBleDeviceCandidate.getName())
                    && Objects.equals(oldBleDeviceCandidate.getDeviceId(), newBleDeviceCandidate.getDeviceId()));
        }

        @Override
        public boolean areItemsTheSame(@NonNull final BleDeviceCandidate oldBleDeviceCandidate,
                                       @NonNull final BleDeviceCandidate newBleDeviceCandidate) {
            return Objects.equals(oldBleDeviceCandidate.getAddress(), newBleDeviceCandidate.getAddress());
        }
    };
    private final Consumer<BleDeviceCandidate> listenerAddDevice;

    public SearchDevicesAdapter(final Consumer<BleDeviceCandidate> listenerAddDevice) {
        super(DIFF_CALLBACK);

        this.listenerAddDevice = listenerAddDevice;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onBindViewHolder(@NonNull SearchDevicesViewHolder holder, int position) {
        BleDeviceCandidate bleDeviceCandidate = getItem(position);
        DeviceId deviceId = bleDeviceCandidate.getDeviceId();

        holder.getImageViewIcon().setImageResource(R.drawable.ic_callelia_q_wh);
        holder.getButtonAdd().setVisibility(View.VISIBLE);

        String name = bleDeviceCandidate.getName();
        // A null or blank advertised name is replaced by the default name derived from the device
        // ID.
        if ((name == null) || name.trim().isEmpty()) {
            name = DeviceName.getDefaultName(holder.itemView.getContext(), deviceId);
        }
        holder.getTextViewName().setText(name);

        // The listener is set again on every bind, so a recycled row adds the candidate it now
        // shows, not the one it held before.
        holder.getButtonAdd().setOnClickListener(view -> handleAddClick(bleDeviceCandidate));
    }

    @NonNull
    @Override
    public SearchDevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchDevicesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_add_device, parent, false));
    }

    void handleAddClick(final BleDeviceCandidate device) {
        this.listenerAddDevice.accept(device);
    }
}
