/*
 * Holds the state behind one device's details screen and relays that screen's commands to the
 * bound ICalleliaPlusKarooService. A host binds with getServiceConnection. On connect the service
 * is posted into the service LiveData and the connection data callback is registered. From then
 * on, each event for the current deviceId posts its status and any present data entries to
 * per-type LiveData holders that the screen observes. Command methods read the service from that
 * LiveData and throw if it is absent. startDataFlow and stopDataFlow add and remove the same
 * callback.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.callelia.cycliqpluskaroo.data.connection.ConnectionDataInfo;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo;
import com.callelia.cycliqpluskaroo.data.device.LightInfo;
import com.callelia.cycliqpluskaroo.data.device.LightPatternInfo;
import com.callelia.cycliqpluskaroo.data.device.RecordingInfo;
import com.callelia.cycliqpluskaroo.data.device.SignalInfo;
import com.callelia.cycliqpluskaroo.data.info.DataInfo;
import com.callelia.cycliqpluskaroo.data.info.DataType;
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo;
import com.callelia.cycliqpluskaroo.data.preferences.device.DevicePreferences;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.callbacks.IConnectionDataInfoCallback;

import java.util.Map;

import timber.log.Timber;

public class DeviceDetailsViewModel extends ViewModel {

    /**
     * Pass this to bindService. The binder is cast to CalleliaPlusKarooService.LocalBinder, so
     * binding to any other service fails with ClassCastException.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Posting, rather than setting, means getValue and every command method still see the old
        // value until the main thread applies the post. The callback is registered directly on the
        // local service object, so events can arrive before that happens.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Timber.d("Service connected");

            final ICalleliaPlusKarooService calleliaPlusKarooService
                    = ((CalleliaPlusKarooService.LocalBinder) service).getService();
            DeviceDetailsViewModel.this.service.postValue(calleliaPlusKarooService);
            calleliaPlusKarooService.registerConnectionDataInfoListener(
                    connectionDataInfoCallback);
        }

        // Posting null makes later commands throw "Service is not ready" and turns stopDataFlow
        // into a no-op; the callback is not unregistered here.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Timber.d("Service disconnected");

            service.postValue(null);
        }
    };

    /**
     * Receives connection events from the service and keeps only those whose id equals this view
     * model's deviceId.
     */
    private final IConnectionDataInfoCallback connectionDataInfoCallback
            = new IConnectionDataInfoCallback() {
        @Override
        public void onConnectionDataInfo(final DeviceId deviceId,
                                         final ConnectionDataInfo connectionDataInfo) {
            // A null id or an id for another device is ignored. While deviceId is unset, equals
            // receives null, so events are dropped as long as DeviceId.equals returns false for
            // null, as the Object contract requires.
            if (deviceId == null || !deviceId.equals(getDeviceId())) {
                return;
            }

            // The status is posted before the data map is checked, so an event with no map still
            // updates connectionStatus.
            connectionStatus.postValue(connectionDataInfo.getConnectionStatus());

            final Map<DataType, DataInfo> dataMap = connectionDataInfo.getDataMap();
            if (dataMap == null) {
                return;
            }

            // Each type is posted on its own, and absent types keep their earlier values, so
            // observers can show a mix of fresh and older data. For example, an event whose map
            // holds only BATTERY updates batteryInfo and leaves the other six holders as they
            // were.
            postDataIfAvailable(dataMap, DataType.MANUFACTURER_INFO, manufacturerInfo);
            postDataIfAvailable(dataMap, DataType.BATTERY, batteryInfo);
            postDataIfAvailable(dataMap, DataType.SIGNAL, signalInfo);
            postDataIfAvailable(dataMap, DataType.RECORDING, recordingInfo);
            postDataIfAvailable(dataMap, DataType.LIGHT, lightInfo);
            postDataIfAvailable(dataMap, DataType.LIGHT_PATTERN, lightPatternInfo);
            postDataIfAvailable(dataMap, DataType.DEVICE_STATE, deviceStateInfo);
        }
    };

    /**
     * Serves as the readiness flag for every command: null until the service connects, and null
     * again after it disconnects.
     */
    private final MutableLiveData<ICalleliaPlusKarooService>
            service = new MutableLiveData<>();

    /**
     * One holder per data type, written only from the connection data callback through postValue
     * and exposed read-only by the LiveData getters.
     */
    private final MutableLiveData<ConnectionStatus>
            connectionStatus = new MutableLiveData<>();
    private final MutableLiveData<ManufacturerInfo>
            manufacturerInfo = new MutableLiveData<>();
    private final MutableLiveData<BatteryInfo>
            batteryInfo = new MutableLiveData<>();
    private final MutableLiveData<SignalInfo>
            signalInfo = new MutableLiveData<>();
    private final MutableLiveData<RecordingInfo>
            recordingInfo = new MutableLiveData<>();
    private final MutableLiveData<LightInfo>
            lightInfo = new MutableLiveData<>();
    private final MutableLiveData<LightPatternInfo>
            lightPatternInfo = new MutableLiveData<>();
    private final MutableLiveData<DeviceStateInfo>
            deviceStateInfo = new MutableLiveData<>();

    /**
     * A plain field, not LiveData, so setting it neither notifies observers nor requests data;
     * commands sent before setDeviceId carry a null id.
     */
    private DeviceId deviceId;

    public LiveData<BatteryInfo> getBatteryInfo() {
        return batteryInfo;
    }

    /**
     * Only sends the request and returns nothing; the data holders change only through the
     * connection data callback.
     */
    public void getBatteryLevel() throws Exception {
        requireService().sendBleGetBatteryLevel(deviceId);
    }

    public void getBleMode() throws Exception {
        requireService().sendBleGetBleMode(deviceId);
    }

    public LiveData<ConnectionStatus> getConnectionStatus() {
        return connectionStatus;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * Builds a new DevicePreferences from the current deviceId on each call, so it follows a later
     * setDeviceId.
     */
    public DevicePreferences getDevicePreferences(final Context context) {
        return new DevicePreferences(context, deviceId);
    }

    public LiveData<DeviceStateInfo> getDeviceStateInfo() {
        return deviceStateInfo;
    }

    public LiveData<LightInfo> getLightInfo() {
        return lightInfo;
    }

    public void getLightMode() throws Exception {
        requireService().sendBleGetLightMode(deviceId);
    }

    public LiveData<LightPatternInfo> getLightPatternInfo() {
        return lightPatternInfo;
    }

    public LiveData<ManufacturerInfo> getManufacturerInfo() {
        return manufacturerInfo;
    }

    public LiveData<RecordingInfo> getRecordingInfo() {
        return recordingInfo;
    }

    public void getSerialNumber() throws Exception {
        requireService().sendBleGetSerialNumber(deviceId);
    }

    public LiveData<ICalleliaPlusKarooService> getService() {
        return service;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public LiveData<SignalInfo> getSignalInfo() {
        return signalInfo;
    }

    public void handshake() throws Exception {
        requireService().sendBleHandshake(deviceId);
    }

    public void nextLightMode() throws Exception {
        requireService().sendBleNextLightMode(deviceId);
    }

    /**
     * Applies the same null check as requireService, so it fails with the same message when no
     * service is bound.
     */
    public void reconnect() throws Exception {
        final ICalleliaPlusKarooService service = this.service.getValue();
        if (service == null) {
            throw new Exception("Service is not ready");
        }

        service.reconnectDevice(deviceId);
    }

    /**
     * Asks the service to delete the device with the current id; this view model's deviceId and
     * data holders stay as they were.
     */
    public void remove() throws Exception {
        final ICalleliaPlusKarooService service = this.service.getValue();
        if (service == null) {
            throw new Exception("Service is not ready");
        }

        service.deleteDevice(deviceId);
    }

    public void requestStatus() throws Exception {
        requireService().sendBleRequestStatus(deviceId);
    }

    public void sendImageCapture() throws Exception {
        requireService().sendBleImageCapture(deviceId);
    }

    public void sendLightMode(String mode) throws Exception {
        requireService().sendBleLightMode(deviceId, mode);
    }

    public void sendPower(boolean power) throws Exception {
        requireService().sendBlePower(deviceId, power);
    }

    public void sendRecord(boolean record) throws Exception {
        requireService().sendBleRecord(deviceId, record);
    }

    public void setBleMode(int mode) throws Exception {
        requireService().sendBleSetBleMode(deviceId, mode);
    }

    public void setDeviceId(final DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    public void setLightPattern(int lightPattern) throws Exception {
        requireService().sendBleSetLightPattern(deviceId, lightPattern);
    }

    public void setTime() throws Exception {
        requireService().sendBleSetTime(deviceId);
    }

    /**
     * Registers the same callback instance that onServiceConnected registers. Unlike stopDataFlow,
     * it throws when the service is absent.
     */
    public void startDataFlow() throws Exception {
        final ICalleliaPlusKarooService service = this.service.getValue();
        if (service == null) {
            throw new Exception("Service is not ready");
        }

        service.registerConnectionDataInfoListener(connectionDataInfoCallback);
    }

    /**
     * Returns quietly when no service is bound, and logs rather than throws a failure to
     * unregister, so teardown code can call it without a try block.
     */
    public void stopDataFlow() {
        final ICalleliaPlusKarooService service = this.service.getValue();
        if (service == null) {
            return;
        }

        try {
            service.unregisterConnectionDataInfoListener(connectionDataInfoCallback);
        } catch (Exception ex) {
            Timber.e(ex, "Unable to unregister data info callback");
        }
    }

    public void sync() throws Exception {
        requireService().sendBleSync(deviceId);
    }

    public void triggerIncident() throws Exception {
        requireService().sendBleTriggerIncident(deviceId);
    }

    /**
     * The cast to TData is unchecked. If the map holds a value of another type under
     * dataType, nothing fails here; the error surfaces only where an observer reads the value. A
     * missing entry or a null value leaves the holder untouched.
     */
    private <TData> void postDataIfAvailable(final Map<DataType, DataInfo> dataMap,
                                             final DataType dataType,
                                             final MutableLiveData<TData> targetData) {
        @SuppressWarnings("unchecked")
        final DataInfo dataInfo = dataMap.get(dataType);
        // A present entry whose value is null is skipped too, so this path can never reset a
        // holder to null.
        if (dataInfo == null || dataInfo.getValue() == null) {
            return;
        }

        targetData.postValue((TData) dataInfo.getValue());
    }

    /**
     * The shared check for the single-device commands: it throws a plain Exception instead of
     * returning null, so callers need not test the result.
     */
    private ICalleliaPlusKarooService requireService() throws Exception {
        final ICalleliaPlusKarooService service = this.service.getValue();
        if (service == null) {
            throw new Exception("Service is not ready");
        }

        return service;
    }

}
