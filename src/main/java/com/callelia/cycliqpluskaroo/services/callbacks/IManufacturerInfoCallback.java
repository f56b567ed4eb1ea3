/*
 * Single-method callback that receives manufacturer information for one device as its DeviceId and
 * a ManufacturerInfo.
 */
package com.callelia.cycliqpluskaroo.services.callbacks;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo;

public interface IManufacturerInfoCallback {
    void onManufacturerInfo(DeviceId deviceId, ManufacturerInfo manufacturerInfo);
}
