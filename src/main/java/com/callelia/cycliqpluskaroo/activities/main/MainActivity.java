package com.callelia.cycliqpluskaroo.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.activities.settings.SettingsActivity;
import com.callelia.cycliqpluskaroo.fragments.devices.add.AddDeviceFragment;
import com.callelia.cycliqpluskaroo.fragments.devices.list.ListDevicesFragment;

/**
 * The launcher: the device list, with buttons to add a device and to open the settings.
 */
public class MainActivity extends AppCompatActivity {

    // Entry point for the add device button's click listener
    public static void onAddDeviceClicked(MainActivity activity, View view) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new AddDeviceFragment())
                .addToBackStack(null)
                .commit();
    }

    // Entry point for the settings button's click listener
    public static void onSettingsClicked(MainActivity activity, View view) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ListDevicesFragment())
                    .commit();
        }

        View addDeviceButton = findViewById(R.id.button_add_device);
        addDeviceButton.setOnClickListener(new ActivityClickListener(this, 0));
        findViewById(R.id.button_settings).setOnClickListener(new ActivityClickListener(this, 1));
        // The button belongs to the list; it is hidden while the add device screen is in front.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> addDeviceButton.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
    }
}
