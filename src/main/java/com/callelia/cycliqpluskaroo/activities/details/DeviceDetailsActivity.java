package com.callelia.cycliqpluskaroo.activities.details;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.callelia.cycliqpluskaroo.fragments.devices.details.DeviceDetailsFragment;

/**
 * Hosts the details of the device in the "DeviceId" extra. The fragment finishes this activity
 * after Remove or Disconnect, which returns the user to the device list.
 */
public class DeviceDetailsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DeviceDetailsFragment.newInstance(getIntent().getParcelableExtra("DeviceId")))
                    .commit();
        }
    }
}
