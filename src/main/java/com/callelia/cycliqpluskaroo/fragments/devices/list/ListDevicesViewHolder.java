/*
 * Holds the five views of a device row, found once in the constructor so binds need not search the
 * view tree again. ListDevicesAdapter reads them through the getters on every bind and sets their
 * text, visibility and listeners there. The ids must exist in view_item_device, or the matching
 * field is null.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.list;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.R;

/**
 * Looks up the row's views of view_item_device once at creation.
 */
public class ListDevicesViewHolder extends RecyclerView.ViewHolder {
    private final ImageView imageViewIcon;
    private final TextView textViewName;
    private final TextView textViewStatus;
    private final TextView textViewBattery;
    private final Button buttonReconnect;

    public ListDevicesViewHolder(@NonNull View itemView) {
        super(itemView);

        imageViewIcon = itemView.findViewById(R.id.imageview_device_item_icon);
        textViewName = itemView.findViewById(R.id.textview_device_item_name);
        textViewStatus = itemView.findViewById(R.id.textview_device_item_status);
        textViewBattery = itemView.findViewById(R.id.textview_device_item_battery);
        buttonReconnect = itemView.findViewById(R.id.button_device_item_reconnect);
    }

    public ImageView getImageViewIcon() {
        return imageViewIcon;
    }

    public TextView getTextViewName() {
        return textViewName;
    }

    public TextView getTextViewStatus() {
        return textViewStatus;
    }

    public TextView getTextViewBattery() {
        return textViewBattery;
    }

    public Button getButtonReconnect() {
        // The adapter sets this button's visibility, enabled state and click listener on each
        // bind, and disables it on a tap.
        return buttonReconnect;
    }
}
