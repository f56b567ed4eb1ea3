/*
 * Single-method callback that receives battery information for one device, keyed by its DeviceId.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;

public interface IBatteryCallback {
    void onBattery(DeviceId deviceId, BatteryInfo batteryInfo);
}
