package com.callelia.cycliqpluskaroo;

import android.app.Application;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceName;
import com.callelia.cycliqpluskaroo.data.device.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): Robolectric is the Android host. It creates the Application from
 * the manifest; this launcher then starts what of the program is in the build and prints what it
 * shows. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.callelia.cycliqpluskaroo.ble", "com.callelia.cycliqpluskaroo.karoo"})
public class ProgramStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName() + " for " + app.getPackageName());
        for (DeviceType type : new DeviceType[] {DeviceType.FLY12_SPORT, DeviceType.FLY6_PRO}) {
            DeviceId id = DeviceId.fromBle("00:00:00:00:00:00", type.getValue());
            System.out.println("[start] device type " + type + " shows as \"" + DeviceName.getDefaultName(app, id) + "\"");
        }
        StartExtension.run(app, StartService.run(app));
    }
}
