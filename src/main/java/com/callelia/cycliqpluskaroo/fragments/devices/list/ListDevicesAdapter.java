/*
 * ListAdapter diffs the list of device ids, while each device's connection data lives in a
 * separate map that setConnectionDataInfo replaces as a whole and then redraws every row.
 * onBindViewHolder derives the status text, battery text and Reconnect visibility from the map
 * entry, treating a missing entry as NEW. Row and button taps go through the static
 * onDeviceClicked and onDeviceActionClicked, which reach the listeners passed to the constructor.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.info.DataType;
import com.callelia.cycliqpluskaroo.fragments.devices.details.DeviceActionClickListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Shows the saved devices as rows with their connection status and battery. Tapping a row hands
 * its id to the click listener; Reconnect, shown while the link is closed or failed, hands it to
 * the action listener.
 */
public class ListDevicesAdapter extends ListAdapter<DeviceId, ListDevicesViewHolder> {
    /**
     * Both checks compare only ids, so a change in a device's status or battery is invisible to
     * the diff. setConnectionDataInfo therefore calls notifyDataSetChanged.
     */
    private static final DiffUtil.ItemCallback<DeviceId> DIFF_CALLBACK = new DiffUtil.ItemCallback<DeviceId>() {
        @Override
        public boolean areContentsTheSame(@NonNull final DeviceId oldDeviceId, @NonNull final DeviceId newDeviceId) {
            return oldDeviceId.equals(newDeviceId);
        }

        @Override
        public boolean areItemsTheSame(@NonNull final DeviceId oldDeviceId, @NonNull final DeviceId newDeviceId) {
            return oldDeviceId.equals(newDeviceId);
        }
    };
    private final Consumer<DeviceId> listenerDeviceClick;
    private final Consumer<DeviceId> listenerDeviceAction;
    /**
     * The map is replaced, not copied. ListDevicesFragment passes a fresh HashMap snapshot each
     * time.
     */
    private Map<DeviceId, ConnectionDataInfo> connectionDataInfo = new HashMap<>();

    public ListDevicesAdapter(final Consumer<DeviceId> listenerDeviceClick, final Consumer<DeviceId> listenerDeviceAction) {
        super(DIFF_CALLBACK);

        this.listenerDeviceClick = listenerDeviceClick;
        this.listenerDeviceAction = listenerDeviceAction;
    }

    public static void onDeviceClicked(final ListDevicesAdapter adapter, final DeviceId deviceId, final View view) {
        adapter.listenerDeviceClick.accept(deviceId);
    }

    /**
     * The button is disabled and the row reads "connecting" at once, before any new status
     * arrives. The next bind sets the real status text and enables the button again.
     */
    public static void onDeviceActionClicked(final ListDevicesAdapter adapter, final DeviceId deviceId,
                                             final ListDevicesViewHolder holder, final View view) {
        adapter.listenerDeviceAction.accept(deviceId);
        holder.getButtonReconnect().setEnabled(false);
        holder.getTextViewStatus().setText(R.string.text_connecting);
    }

    public void setConnectionDataInfo(final Map<DeviceId, ConnectionDataInfo> connectionDataInfo) {
        this.connectionDataInfo = connectionDataInfo;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ListDevicesViewHolder holder, int position) {
        final DeviceId deviceId = getItem(position);
        final Context context = holder.itemView.getContext();
        final ConnectionDataInfo info = connectionDataInfo.get(deviceId);
        // A device with no entry yet counts as NEW, which falls to the default branch. It shows
        // the connecting text and hides Reconnect.
        final ConnectionStatus status = (info == null) ? ConnectionStatus.NEW : info.getConnectionStatus();

        holder.getImageViewIcon().setImageResource(R.drawable.ic_callelia_q_wh);
        holder.getTextViewName().setText(ListDevicesFragment.getDeviceName(context, deviceId));

        switch (status) {
            case ESTABLISHED -> holder.getTextViewStatus().setText(R.string.text_connected);
            case CLOSED -> holder.getTextViewStatus().setText(R.string.text_state_off);
            case INVALID -> holder.getTextViewStatus().setText(R.string.text_failed);
            default -> holder.getTextViewStatus().setText(R.string.text_connecting);
        }

        // The battery text stays empty when there is no entry, no data map or no BATTERY value. A
        // BATTERY value is cast to BatteryInfo, and its number is formatted through
        // text_param_percentage.
        final DataInfo battery = (info == null || info.getDataMap() == null) ? null : info.getDataMap().get(DataType.BATTERY);
        holder.getTextViewBattery().setText((battery == null) ? ""
                : context.getString(R.string.text_param_percentage, ((BatteryInfo) battery.getValue()).getValue()));

        // Only CLOSED and INVALID show Reconnect. ESTABLISHED, NEW and any other status hide it.
        final boolean linkDown = (status == ConnectionStatus.CLOSED) || (status == ConnectionStatus.INVALID);
        holder.getButtonReconnect().setVisibility(linkDown ? View.VISIBLE : View.GONE);
        // Reset on every bind because onDeviceActionClicked disables the button and the holder may
        // be reused for another device.
        holder.getButtonReconnect().setEnabled(true);

        // Set on every bind because holders are recycled.
        holder.itemView.setOnClickListener(view -> onDeviceClicked(this, deviceId, view));
        // Built per bind so the listener captures this row's device id and holder.
        holder.getButtonReconnect().setOnClickListener(new DeviceActionClickListener(this, deviceId, holder, 1));
    }

    @NonNull
    @Override
    public ListDevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ListDevicesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_device, parent, false));
    }
}
