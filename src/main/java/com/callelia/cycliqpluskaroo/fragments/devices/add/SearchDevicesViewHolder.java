/*
 * Caches the icon, name and Add button views of one list row, looked up once when the row is
 * inflated, so rebinding a recycled row does no view lookups.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.add;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callelia.cycliqpluskaroo.R;

public class SearchDevicesViewHolder extends RecyclerView.ViewHolder {
    private final Button buttonAdd;
    private final ImageView imageViewIcon;
    private final TextView textViewName;

    public SearchDevicesViewHolder(@NonNull View itemView) {
        super(itemView);

        // These IDs must exist in the inflated row layout, since findViewById gives null for a
        // missing one and binding would then fail.
        imageViewIcon = itemView.findViewById(R.id.imageview_add_device_item_icon);
        textViewName = itemView.findViewById(R.id.textview_add_device_item_name);
        buttonAdd = itemView.findViewById(R.id.button_add_device_item_add);
    }

    public Button getButtonAdd() {
        return this.buttonAdd;
    }

    public ImageView getImageViewIcon() {
        return this.imageViewIcon;
    }

    public TextView getTextViewName() {
        return this.textViewName;
    }
}
