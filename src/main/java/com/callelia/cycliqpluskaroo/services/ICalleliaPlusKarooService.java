/*
 * Declares what clients can ask of the service: restarting scans and connections, reading and
 * clearing messages, reading global and per-device preferences, saving, deleting and reconnecting
 * devices, and sending BLE commands to a device. Each listener type has a register method paired
 * with an unregister method that takes the same callback type. Each sendBle method returns void,
 * so none of them hands a reply back to its caller.
 */
package com.callelia.cycliqpluskaroo.services;

import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.message.Message;
import com.callelia.cycliqpluskaroo.data.preferences.PreferencesView;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferencesView;
import com.callelia.cycliqpluskaroo.services.callbacks.IBatteryCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IDevicePreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IManufacturerInfoCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IMessageCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IPreferencesCallback;
import com.callelia.cycliqpluskaroo.services.callbacks.IScanCallback;

import java.util.List;

public interface ICalleliaPlusKarooService {
    void restartDeviceScan();

    void registerPreferencesListener(IPreferencesCallback listener);

    void unregisterPreferencesListener(IPreferencesCallback listener);

    void registerMessageListener(IMessageCallback listener);

    void unregisterMessageListener(IMessageCallback listener);

    void sendMessage(Message message);

    PreferencesView getPreferences();

    List<Message> getMessages();

    void clearMessages();

    /**
     * Takes only the message text, not a Message, so it is the text that picks what gets cleared.
     */
    void clearMessage(String text);

    void restartDeviceConnections();

    void registerConnectionInfoListener(IConnectionInfoCallback listener);

    void unregisterConnectionInfoListener(IConnectionInfoCallback listener);

    void registerConnectionDataInfoListener(IConnectionDataInfoCallback listener);

    void unregisterConnectionDataInfoListener(IConnectionDataInfoCallback listener);

    void registerScanListener(IScanCallback listener);

    void unregisterScanListener(IScanCallback listener);

    void registerDevicePreferencesListener(IDevicePreferencesCallback listener);

    void unregisterDevicePreferencesListener(IDevicePreferencesCallback listener);

    /**
     * deleteDevice, saveDevice and reconnectDevice each act on a single device named by its
     * DeviceId.
     */
    void deleteDevice(DeviceId deviceId);

    void saveDevice(DeviceId deviceId);

    void reconnectDevice(DeviceId deviceId);

    DevicePreferencesView getDevicePreferences(DeviceId deviceId);
    /**
     * Returns the saved devices as DeviceId values, which are the keys the per-device methods
     * below accept.
     */
    List<DeviceId> getSavedDevices();

    void sendBlePower(DeviceId deviceId, boolean on);
    void sendBleTriggerIncident(DeviceId deviceId);
    void sendBleImageCapture(DeviceId deviceId);
    void sendBleSetTime(DeviceId deviceId);
    void sendBleRecord(DeviceId deviceId, boolean on);
    /**
     * The light pattern is passed as an int, while sendBleLightMode takes its mode as a String, so
     * the two are separate commands.
     */
    void sendBleSetLightPattern(DeviceId deviceId, int pattern);
    void sendBleLightMode(DeviceId deviceId, String mode);
    void sendBleGetLightMode(DeviceId deviceId);
    void sendBleNextLightMode(DeviceId deviceId);
    void sendBleRequestStatus(DeviceId deviceId);
    void sendBleGetBatteryLevel(DeviceId deviceId);
    void sendBleGetBleMode(DeviceId deviceId);
    /**
     * The BLE mode is set with an int, and its matching getter sendBleGetBleMode takes no value.
     */
    void sendBleSetBleMode(DeviceId deviceId, int mode);
    void sendBleGetSerialNumber(DeviceId deviceId);
    void sendBleHandshake(DeviceId deviceId);
    void sendBleSync(DeviceId deviceId);

    /**
     * Battery and manufacturer-info listeners follow the same register/unregister pairing as the
     * other listener types.
     */
    void registerBatteryListener(IBatteryCallback listener);
    void unregisterBatteryListener(IBatteryCallback listener);

    void registerManufacturerInfoListener(IManufacturerInfoCallback listener);
    void unregisterManufacturerInfoListener(IManufacturerInfoCallback listener);
}
