/*
 * Shows one paired BLE device on screen: its connection state, its battery and manufacturer data,
 * a developer panel of state values and command buttons, and an editable list of light modes. The
 * fragment binds to the app service in onResume. The view model then hands over the service and
 * streams LiveData, which the observers registered in onViewCreated route into the apply and
 * update helpers. The latest connection status and device state info are kept in fields because
 * the waiting panels, the state summary and the light-mode rows all depend on both. Light-mode
 * edits build up in a working bit mask and are sent only in onStop, before data flow stops and the
 * service is unbound.
 */
package com.callelia.cycliqpluskaroo.fragments.devices.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.callelia.cycliqpluskaroo.CalleliaPlusKarooApplication;
import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.ble.BleConnectionManager;
import com.callelia.cycliqpluskaroo.ble.BleDeviceClient;
import com.callelia.cycliqpluskaroo.data.connection.ConnectionStatus;
import com.callelia.cycliqpluskaroo.data.device.BatteryInfo;
import com.callelia.cycliqpluskaroo.data.device.BleMode;
import com.callelia.cycliqpluskaroo.data.device.DeviceId;
import com.callelia.cycliqpluskaroo.data.device.DeviceStateInfo;
import com.callelia.cycliqpluskaroo.data.device.DeviceType;
import com.callelia.cycliqpluskaroo.data.device.LightInfo;
import com.callelia.cycliqpluskaroo.data.device.LightPatternInfo;
import com.callelia.cycliqpluskaroo.data.device.RecordingInfo;
import com.callelia.cycliqpluskaroo.data.info.ManufacturerInfo;
import com.callelia.cycliqpluskaroo.data.input.KarooKey;
import com.callelia.cycliqpluskaroo.fragments.IKarooKeyListener;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.utils.DevMode;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import timber.log.Timber;

public class DeviceDetailsFragment extends Fragment implements IKarooKeyListener
{
    /**
     * Delay before the remove button is enabled, counted from the moment the view is built.
     */
    private static final int ENABLE_REMOVE_BUTTON_DELAY_MS = 1000;

    /**
     * Like Runnable, but run may throw checked exceptions. This lets view model methods that
     * declare throws Exception be passed as method references to runCommand, which catches and
     * reports any failure.
     */
    public interface CommandRunner
    {
        void run() throws Exception;
    }

    /**
     * Each row pairs a label string resource with a bit index. The index is used as a shift (1 <<
     * bit) into the light pattern mask and is also compared with the reported current mode. Row
     * order here is the order rows are drawn, with a divider between neighbours.
     */
    private static final int[][] LIGHT_MODE_ROWS =
    {
        // { label, light mode bit }
        { R.string.text_light_mode_camera_only,    BleDeviceClient.LIGHT_MODE_CAMERA_ONLY },
        { R.string.text_light_mode_constant_high,  BleDeviceClient.LIGHT_MODE_CONSTANT_HIGH },
        { R.string.text_light_mode_constant_low,   BleDeviceClient.LIGHT_MODE_CONSTANT_LOW },
        { R.string.text_light_mode_pulse_high,     BleDeviceClient.LIGHT_MODE_PULSE_HIGH },
        { R.string.text_light_mode_pulse_low,      BleDeviceClient.LIGHT_MODE_PULSE_LOW },
        { R.string.text_light_mode_flash_high,     BleDeviceClient.LIGHT_MODE_FLASH_HIGH },
        { R.string.text_light_mode_flash_low,      BleDeviceClient.LIGHT_MODE_FLASH_LOW },
        { R.string.text_light_mode_organic,        BleDeviceClient.LIGHT_MODE_ORGANIC }
    };

    /**
     * Scoped to this fragment through ViewModelProvider in onCreate. It holds the device id, the
     * service connection and every LiveData source observed below.
     */
    DeviceDetailsViewModel                viewModel;
    /**
     * Created on the thread that builds the fragment. It runs the delayed enable of the remove
     * button.
     */
    private final Handler                 handler = new Handler();
    /**
     * Result of bindService. onStop sends pending edits, stops data flow and unbinds only when
     * this is true, so a failed bind is never unbound.
     */
    private boolean                       serviceBound;
    /**
     * Starts as NEW and is replaced on every connection status emission. isDeviceReady,
     * isDeviceTransitioning, maybeSendLightPattern and the state summary all read it.
     */
    private ConnectionStatus              latestConnectionStatus = ConnectionStatus.NEW;
    /**
     * Last non-null device state from the view model. It is only replaced, never cleared, so
     * readiness checks and the summary keep using the most recent value.
     */
    private DeviceStateInfo               latestDeviceStateInfo;
    /**
     * Set once battery data is shown and cleared when a new connection starts or fails. While it
     * is true, a loading or turning-on state no longer brings back the battery spinner.
     */
    private boolean                       batteryDataArrived = false;
    /**
     * Same role as batteryDataArrived, for the manufacturer waiting panel.
     */
    private boolean                       manufacturerDataArrived = false;
    /**
     * Light pattern mask the rows display and edit. It is null until the device reports a pattern,
     * and null again once pattern info goes away or a pending edit has been handled in onStop.
     */
    private Integer                       workingLightPatternMask = null;
    /**
     * True once the user has toggled a row. While it is set, incoming device patterns do not
     * overwrite the working mask, so an edit survives later updates until onStop.
     */
    private boolean                       lightPatternEdited = false;
    /**
     * Mode index last reported with the light pattern. A row whose bit index equals it gets the
     * check mark.
     */
    private int                           currentLightMode = DeviceStateInfo.LIGHT_MODE_UNKNOWN;
    /**
     * Container for the generated light-mode rows. It stays null until onViewCreated, so the
     * refresh and render helpers return early before the view exists.
     */
    private LinearLayout                  lightModesList;

    /**
     * Builds the fragment with the device id stored under the "DeviceId" key. onCreate reads back
     * that same key and fails if it is missing, so both keys must stay in step.
     */
    public static DeviceDetailsFragment newInstance(final DeviceId deviceId)
    {
        final DeviceDetailsFragment fragment = new DeviceDetailsFragment();

        final Bundle args = new Bundle();
        args.putParcelable("DeviceId", deviceId);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable
                         final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requireArguments throws if newInstance was bypassed and no arguments bundle was set.
        final Bundle args = requireArguments();
        final DeviceId deviceId = args.getParcelable("DeviceId");

        // A bundle without a DeviceId would leave the view model with no device, so creation fails
        // at once rather than later in the view code.
        if(deviceId == null)
        {
            throw new IllegalStateException("DeviceId not present in fragment arguments");
        }

        // Scoping the view model to this fragment keeps it across configuration changes. The id is
        // still set again on every onCreate, so it always matches this fragment's arguments.
        this.viewModel = new ViewModelProvider(this).get(DeviceDetailsViewModel.class);
        this.viewModel.setDeviceId(deviceId);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull
                             final LayoutInflater inflater,
                             @Nullable
                             final ViewGroup container,
                             @Nullable
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_device_details,
                                container,
                                false);
    }


    /**
     * Always returns false and reacts to no key.
     */
    @Override
    public boolean onKarooKeyPressed(final KarooKey key)
    {
        return false;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Binding uses BIND_AUTO_CREATE, so the service is started if it is not already running.
        // The view model's connection object receives the service, and that service reaches the
        // observer set up in onViewCreated.
        this.serviceBound = requireContext().bindService(CalleliaPlusKarooService.getIntent(),
                                                         this.viewModel.getServiceConnection(),
                                                         Context.BIND_AUTO_CREATE);
        // When binding fails, only a toast is shown. serviceBound stays false, so onStop skips
        // sending and unbinding.
        if(!this.serviceBound)
        {
            Toast.makeText(this.getContext(),
                           R.string.text_unable_to_communicate_with_service,
                           Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // The order matters. Pending light-mode edits are sent while the service is still bound
        // and data is still flowing, then the flow is stopped, and only then is the connection
        // released.
        if(this.serviceBound)
        {
            maybeSendLightPattern();
            this.viewModel.stopDataFlow();
            requireContext().unbindService(this.viewModel.getServiceConnection());
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull
                              final View view,
                              @Nullable
                              final Bundle savedInstanceState)
    {
        // Image
        final ImageView imageViewDeviceDetailsIcon = view.findViewById(R.id.imageview_device_details_icon);
        // The header icon is fixed and does not vary with the device type.
        imageViewDeviceDetailsIcon.setImageResource(R.drawable.ic_callelia_q_wh);

        // Name
        final TextView textViewDeviceDetailsName = view.findViewById(R.id.textview_device_details_name);
        textViewDeviceDetailsName.setText(this.viewModel.getDevicePreferences(requireContext()).getName());

        // Connection status
        final TextView textViewDeviceDetailsConnectionStatus = view.findViewById(R.id.textview_device_details_connection_status);
        // Shows connecting until the first connection status or device state emission replaces it.
        textViewDeviceDetailsConnectionStatus.setText(R.string.text_connecting);

        // Reconnect
        final Button buttonDeviceDetailsReconnect = view.findViewById(R.id.button_device_details_reconnect);
        buttonDeviceDetailsReconnect.setOnClickListener(v ->
            onReconnectClicked(buttonDeviceDetailsReconnect, textViewDeviceDetailsConnectionStatus));

        // Data layout
        final LinearLayout linearLayoutDeviceDetailsData = view.findViewById(R.id.linearlayout_device_details_data);
        final LinearLayout linearLayoutStateData = view.findViewById(R.id.linearlayout_device_state_data);
        final LinearLayout linearLayoutControlsSection = view.findViewById(R.id.linearlayout_device_controls_section);
        final LinearLayout linearLayoutStateRow = view.findViewById(R.id.linearlayout_device_state_row);
        // Dev mode only decides whether the command section and state row are visible. The
        // observers below still update their views while they are hidden.
        final boolean devMode = DevMode.isEnabled(requireContext());
        linearLayoutControlsSection.setVisibility(devMode ? View.VISIBLE : View.GONE);
        linearLayoutStateRow.setVisibility(devMode ? View.VISIBLE : View.GONE);

        // Waiting data layout
        final LinearLayout linearLayoutWaitingDataBattery = view.findViewById(R.id.linearlayout_device_details_waiting_data_battery);
        final LinearLayout linearLayoutWaitingDataBatteryRow = view.findViewById(R.id.linearlayout_device_details_waiting_data_battery_row);
        final View progressWaitingDataBattery = view.findViewById(R.id.progress_device_details_waiting_data_battery);
        final TextView textViewWaitingDataBatteryMessage = view.findViewById(R.id.textview_device_details_waiting_data_battery_message);
        final Button buttonWaitingDataBatteryPowerOn = view.findViewById(R.id.button_device_details_waiting_power_on);

        // Battery icon & level
        final TextView textViewDeviceDetailsBattery = view.findViewById(R.id.textview_device_details_battery);

        final LinearLayout linearLayoutWaitingDataManufacturer = view.findViewById(R.id.linearlayout_device_details_waiting_data_manufacturer);

        // Manufacturer name
        final TextView textViewDeviceDetailsManufacturerName = view.findViewById(R.id.textview_device_details_manufacturer_name);

        // Manufacturer info
        final TextView textViewDeviceDetailsSerialNumber = view.findViewById(R.id.textview_device_details_serial_number);
        final TextView textViewDeviceDetailsModel = view.findViewById(R.id.textview_device_details_model);
        final TextView textViewDeviceDetailsSoftwareVersion = view.findViewById(R.id.textview_device_details_software_version);
        final TextView textViewDeviceDetailsHardwareVersion = view.findViewById(R.id.textview_device_details_hardware_version);

        // Device state values
        final TextView textViewDeviceStateConnection = view.findViewById(R.id.textview_device_state_connection);
        final TextView textViewDeviceStateDeviceState = view.findViewById(R.id.textview_device_state_device_state);
        final TextView textViewDeviceStateRecording = view.findViewById(R.id.textview_device_state_recording);
        final TextView textViewDeviceStateLightMode = view.findViewById(R.id.textview_device_state_light_mode);
        final TextView textViewDeviceStateLightPattern = view.findViewById(R.id.textview_device_state_light_pattern);
        final TextView textViewDeviceStateBleMode = view.findViewById(R.id.textview_device_state_ble_mode);
        final TextView textViewDeviceStateBleModeSummary = view.findViewById(R.id.textview_device_state_ble_mode_summary);
        final TextView textViewDeviceStatePowerOffQueued = view.findViewById(R.id.textview_device_state_power_off_queued);
        final TextView textViewDeviceStateFirstResponseTime = view.findViewById(R.id.textview_device_state_first_response_time);
        final TextView textViewDeviceStateSyncTime = view.findViewById(R.id.textview_device_state_sync_time);
        final TextView textViewDeviceStateLowBatterySent = view.findViewById(R.id.textview_device_state_low_battery_sent);
        final TextView textViewDeviceStateFirstBatteryCheck = view.findViewById(R.id.textview_device_state_first_battery_check);
        final TextView textViewDeviceStateRole = view.findViewById(R.id.textview_device_state_role);
        final TextView textViewDeviceStateSynced = view.findViewById(R.id.textview_device_state_synced);

        // The role label comes from the device type; a missing id falls back to UNKNOWN, which
        // resolveRole maps to the unknown text.
        final DeviceId deviceId = this.viewModel.getDeviceId();
        textViewDeviceStateRole.setText(this.resolveRole(deviceId != null ? deviceId.getDeviceType() : DeviceType.UNKNOWN));
        // Every state value starts as the unknown text, so nothing shows layout defaults before
        // the first device state arrives.
        setStateText(textViewDeviceStateConnection, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateDeviceState, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateRecording, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateLightMode, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateLightPattern, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateBleMode, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateBleModeSummary, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStatePowerOffQueued, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateFirstResponseTime, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateSyncTime, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateLowBatterySent, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateFirstBatteryCheck, getString(R.string.text_state_unknown));
        setStateText(textViewDeviceStateSynced, getString(R.string.text_state_unknown));

        // Buttons
        final Button buttonDeviceDetailsEnableBluetoothAlwaysOn = view.findViewById(R.id.button_device_details_enable_bluetooth_always_on);
        // Stays disabled until a device state shows the device is ready, its BLE mode is known and
        // that mode is not already always-on (see applyDeviceStateInfo).
        buttonDeviceDetailsEnableBluetoothAlwaysOn.setEnabled(false);
        buttonDeviceDetailsEnableBluetoothAlwaysOn.setOnClickListener(v ->
            onResetBleClicked(v));

        final Button buttonDeviceDetailsRemove = view.findViewById(R.id.button_device_details_remove);
        buttonDeviceDetailsRemove.setOnClickListener(v ->
            onRemoveClicked(v));
        // Enables the remove button 1000 ms after the view is built. The handler keeps the
        // captured button until the delay runs.
        this.handler.postDelayed(() -> buttonDeviceDetailsRemove.setEnabled(true),
                                 ENABLE_REMOVE_BUTTON_DELAY_MS);

        final Button buttonDeviceControlsPowerOn = view.findViewById(R.id.button_device_controls_power_on);
        final Button buttonDeviceControlsPowerOff = view.findViewById(R.id.button_device_controls_power_off);
        final Button buttonDeviceControlsRecordStart = view.findViewById(R.id.button_device_controls_record_start);
        final Button buttonDeviceControlsRecordStop = view.findViewById(R.id.button_device_controls_record_stop);
        final Button buttonDeviceControlsLightMode = view.findViewById(R.id.button_device_controls_light_mode);
        final Button buttonDeviceControlsLightModeGet = view.findViewById(R.id.button_device_controls_light_mode_get);
        final Button buttonDeviceControlsImageCapture = view.findViewById(R.id.button_device_controls_image_capture);
        final Button buttonDeviceControlsTriggerIncident = view.findViewById(R.id.button_device_controls_trigger_incident);
        final Button buttonDeviceControlsBleModeSet = view.findViewById(R.id.button_device_controls_ble_mode_set);
        final Button buttonDeviceControlsBleModeGet = view.findViewById(R.id.button_device_controls_ble_mode_get);
        final Button buttonDeviceControlsGetBatteryLevel = view.findViewById(R.id.button_device_controls_get_battery_level);
        final Button buttonDeviceControlsGetSerialNumber = view.findViewById(R.id.button_device_controls_get_serial_number);
        final Button buttonDeviceControlsSetTime = view.findViewById(R.id.button_device_controls_set_time);
        final Button buttonDeviceControlsSync = view.findViewById(R.id.button_device_controls_sync);
        final Button buttonDeviceControlsHandshake = view.findViewById(R.id.button_device_controls_handshake);
        final Button buttonDeviceControlsRequestStatus = view.findViewById(R.id.button_device_controls_request_status);
        final Button buttonDeviceControlsNextLightMode = view.findViewById(R.id.button_device_controls_next_light_mode);

        // Stored in a field because light-mode rows are re-rendered from several callbacks that
        // receive no view parameters.
        this.lightModesList = view.findViewById(R.id.linearlayout_device_details_light_modes);
        // Passing null draws the disconnected hint and resets the working mask, current mode and
        // edited flag.
        this.updateLightModesList(this.lightModesList, null);

        // Collected so connection and device-state callbacks can enable or disable all command
        // buttons together. Whether a command actually succeeds is still handled by runCommand.
        final List<Button> controlButtons = Arrays.asList(
            buttonDeviceControlsPowerOn,
            buttonDeviceControlsPowerOff,
            buttonDeviceControlsRecordStart,
            buttonDeviceControlsRecordStop,
            buttonDeviceControlsLightMode,
            buttonDeviceControlsLightModeGet,
            buttonDeviceControlsImageCapture,
            buttonDeviceControlsTriggerIncident,
            buttonDeviceControlsBleModeSet,
            buttonDeviceControlsBleModeGet,
            buttonDeviceControlsGetBatteryLevel,
            buttonDeviceControlsGetSerialNumber,
            buttonDeviceControlsSetTime,
            buttonDeviceControlsSync,
            buttonDeviceControlsHandshake,
            buttonDeviceControlsRequestStatus,
            buttonDeviceControlsNextLightMode);

        // Each command goes through runCommand, so any exception from the view model becomes a log
        // entry and a toast instead of a crash.
        buttonDeviceControlsPowerOn.setOnClickListener(v ->
                                            runCommand(this::sendPowerOn));

        // The power-on button inside the waiting panel is only visible while the device state
        // reports the device as off (see setWaitingUiState).
        buttonWaitingDataBatteryPowerOn.setOnClickListener(v ->
                runCommand(this::sendPowerOnRetry));

        buttonDeviceControlsPowerOff.setOnClickListener(v ->
                                            runCommand(this::sendPowerOff));

        buttonDeviceControlsRecordStart.setOnClickListener(v ->
                                                        runCommand(this::sendRecordStart));

        buttonDeviceControlsRecordStop.setOnClickListener(v ->
                                                        runCommand(this::sendRecordStop));

        // Light mode is typed as free text and passed to the view model unparsed.
        buttonDeviceControlsLightMode.setOnClickListener(v ->
                                                    showLightModeDialog(v));

        buttonDeviceControlsLightModeGet.setOnClickListener(v ->
                                                    runCommand(this.viewModel::getLightMode));

        buttonDeviceControlsImageCapture.setOnClickListener(v ->
                                                    runCommand(this.viewModel::sendImageCapture));

        buttonDeviceControlsTriggerIncident.setOnClickListener(v ->
                                                    runCommand(this.viewModel::triggerIncident));

        // BLE mode is typed in a numeric field. applyBleMode parses it before anything is sent.
        buttonDeviceControlsBleModeSet.setOnClickListener(v ->
                                                    showBleModeDialog(v));

        buttonDeviceControlsBleModeGet.setOnClickListener(v ->
                                                    runCommand(this.viewModel::getBleMode));

        buttonDeviceControlsGetBatteryLevel.setOnClickListener(v ->
                                                    runCommand(this.viewModel::getBatteryLevel));

        buttonDeviceControlsGetSerialNumber.setOnClickListener(v ->
                                                    runCommand(this.viewModel::getSerialNumber));

        buttonDeviceControlsSetTime.setOnClickListener(v ->
                                                    runCommand(this.viewModel::setTime));

        buttonDeviceControlsSync.setOnClickListener(v ->
                                                    runCommand(this.viewModel::sync));

        buttonDeviceControlsHandshake.setOnClickListener(v ->
                                                    onHandshakeClicked(v));

        buttonDeviceControlsRequestStatus.setOnClickListener(v ->
                                                    runCommand(this.viewModel::requestStatus));

        buttonDeviceControlsNextLightMode.setOnClickListener(v ->
                                                    runCommand(this.viewModel::nextLightMode));

        view.findViewById(R.id.button_device_details_disconnect).setOnClickListener(v ->
                                                    onKarooDisconnectClicked(v));

        this.viewModel.getDevicePreferences(requireContext());

        // Service
        this.viewModel.getService().observe(getViewLifecycleOwner(),
                              calleliaPlusKarooService ->
                              startDataFlowOnService(textViewDeviceDetailsConnectionStatus,
                                                     calleliaPlusKarooService));

        // Connection status
        this.viewModel.getConnectionStatus().observe(getViewLifecycleOwner(),
                connectionStatus ->
                onConnectionStatusChanged(textViewDeviceDetailsConnectionStatus,
                        textViewDeviceStateConnection,
                        buttonDeviceDetailsReconnect,
                        devMode,
                        linearLayoutStateData,
                        controlButtons,
                        linearLayoutDeviceDetailsData,
                        linearLayoutWaitingDataBattery,
                        linearLayoutWaitingDataBatteryRow,
                        linearLayoutWaitingDataManufacturer,
                        progressWaitingDataBattery,
                        textViewWaitingDataBatteryMessage,
                        buttonWaitingDataBatteryPowerOn,
                        textViewDeviceStateDeviceState,
                        connectionStatus));

        // Battery
        this.viewModel.getBatteryInfo().observe(getViewLifecycleOwner(),
                              batteryInfo -> applyBatteryInfo(textViewDeviceDetailsBattery,
                                                              linearLayoutWaitingDataBattery,
                                                              batteryInfo));

        // Manufacturer info
        this.viewModel.getManufacturerInfo().observe(getViewLifecycleOwner(),
                              manufacturerInfo -> applyManufacturerInfo(textViewDeviceDetailsManufacturerName,
                                                                        textViewDeviceDetailsSerialNumber,
                                                                        textViewDeviceDetailsModel,
                                                                        textViewDeviceDetailsSoftwareVersion,
                                                                        textViewDeviceDetailsHardwareVersion,
                                                                        linearLayoutWaitingDataManufacturer,
                                                                        manufacturerInfo));

        // Recording
        this.viewModel.getRecordingInfo().observe(getViewLifecycleOwner(),
                            recordingInfo ->
                                applyRecordingInfo(textViewDeviceStateRecording,
                                                   recordingInfo));

        // Light mode
        this.viewModel.getLightInfo().observe(getViewLifecycleOwner(),
                        lightInfo ->
                            applyLightInfo(textViewDeviceStateLightMode,
                                           lightInfo));

        // Light pattern
        this.viewModel.getLightPatternInfo().observe(getViewLifecycleOwner(),
                               lightPatternInfo ->
                                   applyLightPatternInfo(textViewDeviceStateLightPattern,
                                                         lightPatternInfo));

        // Device state
        this.viewModel.getDeviceStateInfo().observe(getViewLifecycleOwner(),
                                              deviceStateInfo ->
                                              applyDeviceStateInfo(linearLayoutWaitingDataBattery,
                                                                   linearLayoutWaitingDataManufacturer,
                                                                   linearLayoutWaitingDataBatteryRow,
                                                                   progressWaitingDataBattery,
                                                                   textViewWaitingDataBatteryMessage,
                                                                   buttonWaitingDataBatteryPowerOn,
                                                                   textViewDeviceDetailsConnectionStatus,
                                                                   textViewDeviceStateConnection,
                                                                   controlButtons,
                                                                   textViewDeviceStateDeviceState,
                                                                   textViewDeviceStateRecording,
                                                                   textViewDeviceStateBleMode,
                                                                   textViewDeviceStateBleModeSummary,
                                                                   buttonDeviceDetailsEnableBluetoothAlwaysOn,
                                                                   textViewDeviceStatePowerOffQueued,
                                                                   textViewDeviceStateFirstResponseTime,
                                                                   textViewDeviceStateSyncTime,
                                                                   textViewDeviceStateLowBatterySent,
                                                                   textViewDeviceStateFirstBatteryCheck,
                                                                   textViewDeviceStateSynced,
                                                                   textViewDeviceStateLightMode,
                                                                   deviceStateInfo));


    }


    /**
     * Called for each service emission. A non-null service starts the view model's data flow, and
     * any exception from that call is logged and shown as a failed status and a toast, without
     * being rethrown.
     */
    void startDataFlowOnService(final TextView textViewDeviceDetailsConnectionStatus,
                                        final ICalleliaPlusKarooService calleliaPlusKarooService)
    {
        if(calleliaPlusKarooService == null)
        {
            textViewDeviceDetailsConnectionStatus.setText(R.string.text_failed);

            Toast.makeText(requireContext(),
                           R.string.text_unable_to_communicate_with_service,
                           Toast.LENGTH_SHORT).show();
        }
        else
        {
            try
            {
                this.viewModel.startDataFlow();
            }
            catch(final Exception e)
            {
                Timber.e(e,
                                              "Unable to start data flow");

                textViewDeviceDetailsConnectionStatus.setText(R.string.text_failed);

                Toast.makeText(requireContext(),
                               R.string.text_unable_to_communicate_with_service,
                               Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * reconnect is called first. The button is disabled and the status set to connecting only when
     * that call returns normally. On an exception the UI is left unchanged apart from a toast.
     */
    void onReconnectClicked(final Button buttonDeviceDetailsReconnect,
                                    final TextView textViewDeviceDetailsConnectionStatus)
    {
        try
        {
            this.viewModel.reconnect();

            buttonDeviceDetailsReconnect.setEnabled(false);

            textViewDeviceDetailsConnectionStatus.setText(R.string.text_connecting);
            textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_black));
        }
        catch(final Exception e)
        {
            Timber.e(e,
                                          "Unable to reconnect");

            Toast.makeText(requireContext(),
                           R.string.text_unable_to_connect,
                           Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reacts to one connection status. The status is stored first so that refreshLightModeRows and
     * the summary see the new value. Then each case sets the status text and colour, the reconnect
     * button, the data panels and the command buttons. CLOSED leaves the command buttons
     * untouched, while NEW and CONNECTING disable them.
     */
    private void onConnectionStatusChanged(final TextView textViewDeviceDetailsConnectionStatus,
                                           final TextView textViewDeviceStateConnection,
                                           final Button buttonDeviceDetailsReconnect,
                                           final boolean devMode,
                                           final LinearLayout linearLayoutStateData,
                                           final List<Button> controlButtons,
                                           final LinearLayout linearLayoutDeviceDetailsData,
                                           final LinearLayout linearLayoutWaitingDataBattery,
                                           final LinearLayout linearLayoutWaitingDataBatteryRow,
                                           final LinearLayout linearLayoutWaitingDataManufacturer,
                                           final View progressWaitingDataBattery,
                                           final TextView textViewWaitingDataBatteryMessage,
                                           final Button buttonWaitingDataBatteryPowerOn,
                                           final TextView textViewDeviceStateDeviceState,
                                           final ConnectionStatus connectionStatus)
    {
        this.latestConnectionStatus = connectionStatus;
        // Row greying depends on isDeviceReady, which reads latestConnectionStatus. The rows are
        // therefore re-rendered here, but only if a working mask already exists.
        this.refreshLightModeRows();

        Timber.i("DeviceDetails[%s] connectionStatus=%s",
                 this.viewModel.getDeviceId(),
                 connectionStatus);

        switch(connectionStatus)
        {
            case NEW:
            case CONNECTING:
            {
                buttonDeviceDetailsReconnect.setEnabled(false);

                textViewDeviceDetailsConnectionStatus.setText(R.string.text_connecting);
                textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_black));

                if(devMode)
                {
                    linearLayoutStateData.setVisibility(View.VISIBLE);
                }

                for(final Button button : controlButtons)
                {
                    button.setEnabled(false);
                }

                textViewDeviceStateConnection.setText(R.string.text_connecting);

                // Clearing both flags means that once the next connection reports a loading or
                // turning-on state, the waiting spinners can show again for data that has not yet
                // arrived on that connection.
                this.batteryDataArrived = false;
                this.manufacturerDataArrived = false;

                break;
            }
            case ESTABLISHED:
            {
                buttonDeviceDetailsReconnect.setEnabled(false);

                textViewDeviceDetailsConnectionStatus.setText(R.string.text_connected);
                textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_black));

                // The data panel becomes visible on ESTABLISHED and CLOSED, but the NEW and
                // CONNECTING cases never hide it, so it stays visible once shown.
                linearLayoutDeviceDetailsData.setVisibility(View.VISIBLE);

                if(devMode)
                {
                    linearLayoutStateData.setVisibility(View.VISIBLE);
                }

                for(final Button button : controlButtons)
                {
                    button.setEnabled(true);
                }

                textViewDeviceStateConnection.setText(R.string.text_connected);

                break;
            }
            case CLOSED:
            {
                textViewDeviceDetailsConnectionStatus.setText(R.string.text_state_off);
                textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_dark_grey));

                buttonDeviceDetailsReconnect.setEnabled(true);

                linearLayoutDeviceDetailsData.setVisibility(View.VISIBLE);

                if(devMode)
                {
                    linearLayoutStateData.setVisibility(View.VISIBLE);
                }

                // With every flag false, both waiting panels, the spinner and the power-on button
                // are hidden, the battery row is shown and the message reverts to the waiting
                // text.
                this.setWaitingUiState(linearLayoutWaitingDataBattery,
                                 linearLayoutWaitingDataManufacturer,
                                 linearLayoutWaitingDataBatteryRow,
                                 progressWaitingDataBattery,
                                 textViewWaitingDataBatteryMessage,
                                 buttonWaitingDataBatteryPowerOn,
                                 false,
                                 false,
                                 false);
                textViewDeviceStateConnection.setText(R.string.text_state_off);

                break;
            }
            case INVALID:
            {
                textViewDeviceDetailsConnectionStatus.setText(R.string.text_failed);
                textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_red));
                buttonDeviceDetailsReconnect.setEnabled(true);

                textViewDeviceStateConnection.setText(R.string.text_failed);

                // A failed connection clears the arrival flags the same way a new connection does.
                // The data panel's visibility is left as it is.
                this.batteryDataArrived = false;
                this.manufacturerDataArrived = false;

                break;
            }
            default:
            {
                break;
            }
        }

        // Recomputed with both stored values. An init state from the device state info takes
        // precedence over the connection status set above.
        this.updateDeviceStateSummary(textViewDeviceStateDeviceState,
                                      this.latestConnectionStatus,
                                      this.latestDeviceStateInfo);
    }


    void sendRecordStart() throws Exception
    {
        this.viewModel.sendRecord(true);
    }

    void sendRecordStop() throws Exception
    {
        this.viewModel.sendRecord(false);
    }

    void sendPowerOn() throws Exception
    {
        this.viewModel.sendPower(true);
    }

    /**
     * Sends the same power-on request as sendPowerOn. It is wired to the power-on button in the
     * waiting panel.
     */
    void sendPowerOnRetry() throws Exception
    {
        this.viewModel.sendPower(true);
    }

    void sendPowerOff() throws Exception
    {
        this.viewModel.sendPower(false);
    }

    void onHandshakeClicked(final View view)
    {
        runCommand(this.viewModel::handshake);
    }

    void showLightModeDialog(final View view)
    {
        showInputDialog(getString(R.string.text_light_mode),
                        getString(R.string.text_enter_mode),
                        InputType.TYPE_CLASS_TEXT,
                        lightMode -> sendLightModeCommand(lightMode));
    }

    /**
     * Signature matches DialogInterface.OnClickListener. It sends power on through runCommand when
     * the powered-off dialog is confirmed.
     */
    void onPowerOnDialogConfirmed(final DialogInterface dialog,
                                          final int which)
    {
        runCommand(this::sendPowerOn);
    }

    /**
     * Sends the edited pattern only if all four conditions hold. Whether or not it sends, it then
     * drops the working mask and the edited flag, so an edit made while disconnected is discarded.
     * The next pattern info then supplies a fresh mask.
     */
    private void maybeSendLightPattern()
    {
        if(this.lightPatternEdited
                && this.workingLightPatternMask != null
                && this.workingLightPatternMask != 0
                && this.latestConnectionStatus == ConnectionStatus.ESTABLISHED)
        {
            // Keeps the low eight bits, matching the mask produced by toggleLightMode. For example
            // a working mask of 0x125 becomes 0x25.
            final int mask = this.workingLightPatternMask & 0xFF;
            Timber.i("DeviceDetails[%s] sending light pattern LFS mask=0x%02X",
                     this.viewModel.getDeviceId(),
                     mask);

            // A send failure is only logged. No toast is shown, because this runs while the
            // fragment is stopping.
            try
            {
                this.viewModel.setLightPattern(mask);
            }
            catch(final Exception e)
            {
                Timber.e(e,
                                              "Unable to send light pattern");
            }
        }

        this.workingLightPatternMask = null;
        this.lightPatternEdited = false;
    }

    /**
     * Asks for confirmation, with the device name in the message. Yes calls remove and finishes
     * the whole activity; No just closes the dialog.
     */
    void onRemoveClicked(final View view)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext(),
                                                                               R.style.AlertDialogStyle);
        alertDialogBuilder.setTitle(R.string.text_remove);
        final String message = getString(R.string.text_param_question_remove,
                                         this.viewModel.getDevicePreferences(requireContext()).getName());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setIcon(R.drawable.ic_delete);
        alertDialogBuilder.setPositiveButton(R.string.text_yes,
                            (d, which) ->
                            {
                                try
                                {
                                    // finish runs only if remove returns normally. On an exception
                                    // the activity stays open and a toast explains the failure.
                                    this.viewModel.remove();

                                    requireActivity().finish();
                                }
                                catch(final Exception e)
                                {
                                    Timber.e(e,
                                                                  "Unable to remove");

                                    Toast.makeText(this.getContext(),
                                                   R.string.text_unable_to_remove,
                                                   Toast.LENGTH_SHORT).show();
                                }
                            });
        alertDialogBuilder.setNegativeButton(android.R.string.no, null);
        alertDialogBuilder.show();
    }

    /**
     * Disconnects through the app-wide BLE connection manager and asks it to suppress automatic
     * reconnects for this device, then closes the activity. A missing manager or device id is
     * thrown as an exception and lands in the same log-and-toast path as a failed disconnect.
     */
    void onKarooDisconnectClicked(final View view)
    {
        try
        {
            final BleConnectionManager manager = CalleliaPlusKarooApplication.getBleConnectionManager();
            if(manager == null)
            {
                throw new IllegalStateException("BleConnectionManager not available");
            }

            final DeviceId deviceId = this.viewModel.getDeviceId();
            if(deviceId == null)
            {
                throw new IllegalStateException("DeviceId not available");
            }

            manager.disconnectAndSuppressReconnect(deviceId);
            requireActivity().finish();
        }
        catch(final Exception e)
        {
            Timber.e(e,
                                          "Unable to disconnect");

            Toast.makeText(requireContext(),
                           R.string.text_unable_to_disconnect,
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The raw string goes to the view model inside runCommand, so an invalid mode shows up as a
     * send failure toast.
     */
    void sendLightModeCommand(final String mode)
    {
        runCommand(() -> this.sendLightModeRaw(mode));
    }

    private void sendLightModeRaw(final String mode) throws Exception
    {
        this.viewModel.sendLightMode(mode);
    }

    private void setBleModeRaw(final int mode) throws Exception
    {
        this.viewModel.setBleMode(mode);
    }

    /**
     * The single error boundary for device commands. Any Exception from the action is logged and
     * shown as a short toast and never rethrown, so one failing click cannot crash the fragment.
     * Errors thrown outside this class, such as RuntimeExceptions, are caught as well.
     */
    void runCommand(final CommandRunner action)
    {
        try
        {
            action.run();
        }
        catch(final Exception e)
        {
            Timber.e(e,
                                          "Unable to send command");

            Toast.makeText(requireContext(),
                           R.string.text_unable_to_send_command,
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-renders only when rows exist and a working mask is known. While the mask is null, the
     * disconnected hint placed by updateLightModesList must stay in place rather than be replaced
     * by eight greyed rows.
     */
    private void refreshLightModeRows()
    {
        if(this.lightModesList == null)
        {
            return;
        }

        if(this.workingLightPatternMask == null)
        {
            return;
        }

        this.renderLightModeRows();
    }

    /**
     * Shows the percentage and picks an icon and tint from the thresholds below. It marks battery
     * data as arrived and hides the battery waiting panel. batteryInfo is dereferenced directly.
     */
    void applyBatteryInfo(final TextView textViewDeviceDetailsBatteryLevel,
                                  final LinearLayout linearLayoutDeviceDetailsWaitingData,
                                  final BatteryInfo batteryInfo)
    {
        final int batteryLevel = batteryInfo.getValue();

        textViewDeviceDetailsBatteryLevel.setText(this.getString(R.string.text_param_percentage,
                                                                 batteryLevel));

        final int color;
        final int iconDrawable;

        // Checked from the highest threshold down, so the first match wins. For example 75 fails
        // >= 80 but passes >= 70, giving green with the level-4 icon; 25 gives dark orange with
        // the level-1 icon; 10 falls through to red with the level-0 icon. Values above 100 or
        // below 0 land in the end buckets.
        if(batteryLevel >= 80)
        {
            color = requireContext().getColor(R.color.hh_green);
            iconDrawable = R.drawable.ic_battery_5;
        }
        else if(batteryLevel >= 70)
        {
            color = requireContext().getColor(R.color.hh_green);
            iconDrawable = R.drawable.ic_battery_4;
        }
        else if(batteryLevel >= 50)
        {
            color = requireContext().getColor(R.color.hh_green);
            iconDrawable = R.drawable.ic_battery_3;
        }
        else if(batteryLevel >= 30)
        {
            color = requireContext().getColor(R.color.hh_yellow_dark);
            iconDrawable = R.drawable.ic_battery_2;
        }
        else if(batteryLevel >= 20)
        {
            color = requireContext().getColor(R.color.hh_orange_dark);
            iconDrawable = R.drawable.ic_battery_1;
        }
        else
        {
            color = requireContext().getColor(R.color.hh_red);
            iconDrawable = R.drawable.ic_battery_0;
        }

        // The icon goes in the end slot (relative, so it flips in right-to-left layouts), and
        // TextViewCompat tints it with the same colour chosen for the level.
        textViewDeviceDetailsBatteryLevel.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                                                                          0,
                                                                                          iconDrawable,
                                                                                          0);
        TextViewCompat.setCompoundDrawableTintList(textViewDeviceDetailsBatteryLevel,
                                                   ColorStateList.valueOf(color));
        this.batteryDataArrived = true;

        linearLayoutDeviceDetailsWaitingData.setVisibility(View.GONE);
    }

    /**
     * Copies the five manufacturer fields into their text views, marks manufacturer data as
     * arrived and hides the manufacturer waiting panel. manufacturerInfo and its manufacturer are
     * dereferenced directly.
     */
    private void applyManufacturerInfo(final TextView textViewDeviceDetailsManufacturerName,
                                       final TextView textViewDeviceDetailsSerialNumber,
                                       final TextView textViewDeviceDetailsModel,
                                       final TextView textViewDeviceDetailsSoftwareVersion,
                                       final TextView textViewDeviceDetailsHardwareVersion,
                                       final LinearLayout linearLayoutDeviceDetailsWaitingData,
                                       final ManufacturerInfo manufacturerInfo)
    {
        textViewDeviceDetailsManufacturerName.setText(manufacturerInfo.getManufacturer().getName());
        textViewDeviceDetailsSerialNumber.setText(manufacturerInfo.getSerialNumber());
        textViewDeviceDetailsModel.setText(manufacturerInfo.getModelNumber());
        textViewDeviceDetailsSoftwareVersion.setText(manufacturerInfo.getSoftwareVersion());
        textViewDeviceDetailsHardwareVersion.setText(manufacturerInfo.getHardwareVersion());
        this.manufacturerDataArrived = true;

        linearLayoutDeviceDetailsWaitingData.setVisibility(View.GONE);
    }

    /**
     * Recording info and device state info both write the same recording view, and whichever
     * arrives last wins.
     */
    void applyRecordingInfo(final TextView textViewDeviceStateRecording,
                                    final RecordingInfo recordingInfo)
    {
        this.updateRecordingState(textViewDeviceStateRecording,
                                  recordingInfo);
    }

    void applyLightInfo(final TextView textViewDeviceStateLightMode,
                                final LightInfo lightInfo)
    {
        this.updateLightModeState(textViewDeviceStateLightMode,
                                  lightInfo);
    }

    /**
     * The rows are updated first, which also adopts the device mask unless an edit is pending. The
     * dev-mode text then shows the device-reported mask, not the working one.
     */
    void applyLightPatternInfo(final TextView textViewDeviceStateLightPattern,
                                       final LightPatternInfo lightPatternInfo)
    {
        this.updateLightModesList(this.lightModesList, lightPatternInfo);
        this.updateLightPatternState(textViewDeviceStateLightPattern, lightPatternInfo);
    }

    /**
     * Applies one device state snapshot. A null snapshot is ignored, so the previous
     * latestDeviceStateInfo stays in effect. Otherwise the snapshot is stored, the light rows are
     * refreshed, the waiting panels and status are set from the init state, and each dev-mode
     * value view is updated in turn.
     */
    private void applyDeviceStateInfo(final LinearLayout linearLayoutDeviceDetailsWaitingDataBattery,
                                      final LinearLayout linearLayoutDeviceDetailsWaitingDataManufacturer,
                                      final LinearLayout linearLayoutDeviceDetailsWaitingDataBatteryRow,
                                      final View progressWaitingDataBattery,
                                      final TextView textViewWaitingDataBatteryMessage,
                                      final Button buttonWaitingDataBatteryPowerOn,
                                      final TextView textViewDeviceDetailsConnectionStatus,
                                      final TextView textViewDeviceStateConnection,
                                      final List<Button> controlButtons,
                                      final TextView textViewDeviceStateDeviceState,
                                      final TextView textViewDeviceStateRecording,
                                      final TextView textViewDeviceStateBleMode,
                                      final TextView textViewDeviceStateBleModeSummary,
                                      final Button buttonDeviceDetailsEnableBluetoothAlwaysOn,
                                      final TextView textViewDeviceStatePowerOffQueued,
                                      final TextView textViewDeviceStateFirstResponseTime,
                                      final TextView textViewDeviceStateSyncTime,
                                      final TextView textViewDeviceStateLowBatterySent,
                                      final TextView textViewDeviceStateFirstBatteryCheck,
                                      final TextView textViewDeviceStateSynced,
                                      final TextView textViewDeviceStateLightMode,
                                      final DeviceStateInfo deviceStateInfo)
    {
        if(deviceStateInfo == null)
        {
            return;
        }

        this.latestDeviceStateInfo = deviceStateInfo;
        // Readiness for the rows now depends on this snapshot's init state, so rows drawn under
        // the previous state are redrawn.
        this.refreshLightModeRows();

        Timber.i("DeviceDetails[%s] deviceState init=%d synced=%s ready=%s",
                 this.viewModel.getDeviceId(),
                 deviceStateInfo.getInitState(),
                 deviceStateInfo.isSynced(),
                 deviceStateInfo.isInitReady());

        final int initState = deviceStateInfo.getInitState();
        // init state 1 = loading, 3 = turning on, 4 = device off, 2 = ready
        final boolean transitioning = (initState == DeviceStateInfo.INIT_STATE_LOADING)
                || (initState == DeviceStateInfo.INIT_STATE_TURNING_ON);
        final boolean deviceOff = (initState == DeviceStateInfo.INIT_STATE_NOT_RESPONDING);

        // Spinners show only for data still missing while the device is transitioning. For
        // example, in a loading state with battery data already shown but no manufacturer data,
        // the battery panel is hidden and the manufacturer panel is shown.
        this.setWaitingUiState(linearLayoutDeviceDetailsWaitingDataBattery,
                         linearLayoutDeviceDetailsWaitingDataManufacturer,
                         linearLayoutDeviceDetailsWaitingDataBatteryRow,
                         progressWaitingDataBattery,
                         textViewWaitingDataBatteryMessage,
                         buttonWaitingDataBatteryPowerOn,
                         transitioning && !this.batteryDataArrived,
                         transitioning && !this.manufacturerDataArrived,
                         deviceOff);

        // Transitioning disables the command buttons and a ready state enables them. The off state
        // changes only the text, so the buttons keep whatever the connection status last set.
        if(transitioning)
        {
            textViewDeviceDetailsConnectionStatus.setText(R.string.text_waiting_for_state);
            textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_black));
            textViewDeviceStateConnection.setText(R.string.text_waiting_for_state);
            for(final Button button : controlButtons)
            {
                button.setEnabled(false);
            }
        }
        else if(deviceOff)
        {
            textViewDeviceDetailsConnectionStatus.setText(R.string.text_state_off);
            textViewDeviceDetailsConnectionStatus.setTextColor(requireContext().getColor(R.color.hh_dark_grey));
            textViewDeviceStateConnection.setText(R.string.text_state_off);
        }
        else if(initState == DeviceStateInfo.INIT_STATE_READY)
        {
            for(final Button button : controlButtons)
            {
                button.setEnabled(true);
            }
        }

        this.updateDeviceStateSummary(textViewDeviceStateDeviceState,
                              this.latestConnectionStatus,
                              this.latestDeviceStateInfo);
        this.updateRecordingFromState(textViewDeviceStateRecording, deviceStateInfo);
        this.updateBleModeState(textViewDeviceStateBleMode,
                                textViewDeviceStateBleModeSummary,
                                deviceStateInfo);
        // Enabled only when the device is ready, its BLE mode is known and that mode is not
        // already always-on. A ready device already set to always-on therefore gets a disabled
        // button.
        buttonDeviceDetailsEnableBluetoothAlwaysOn.setEnabled(deviceStateInfo.getInitState() == DeviceStateInfo.INIT_STATE_READY
                && deviceStateInfo.isBleModeKnown()
                && !deviceStateInfo.isBleAlwaysOn());
        this.updatePowerOffQueued(textViewDeviceStatePowerOffQueued,
                                  deviceStateInfo);
        this.updateFirstResponseTime(textViewDeviceStateFirstResponseTime,
                                     deviceStateInfo);
        this.updateLastSyncTime(textViewDeviceStateSyncTime,
                                deviceStateInfo);
        this.updateLowBatterySent(textViewDeviceStateLowBatterySent,
                                  deviceStateInfo);
        this.updateFirstBatteryCheck(textViewDeviceStateFirstBatteryCheck,
                                     deviceStateInfo);
        this.updateSynced(textViewDeviceStateSynced,
                          deviceStateInfo);
        // Runs last and skips an unknown mode, so a mode already shown from LightInfo is not
        // overwritten by a snapshot that lacks it.
        this.updateLightModeFromState(textViewDeviceStateLightMode,
                                      deviceStateInfo);
    }

    /**
     * Null view returns without change. Null info shows unknown; otherwise on or off from the
     * recording flag.
     */
    private void updateRecordingState(final TextView textViewDeviceStateRecording,
                                      final RecordingInfo recordingInfo)
    {
        if(textViewDeviceStateRecording == null)
        {
            return;
        }

        if(recordingInfo == null)
        {
            textViewDeviceStateRecording.setText(R.string.text_state_unknown);
            return;
        }

        textViewDeviceStateRecording.setText(recordingInfo.isRecording() ? R.string.text_state_on
                                                                         : R.string.text_state_off);
    }

    /**
     * Maps the state's recording value to on or off. Any value other than the two named constants
     * shows unknown.
     */
    private void updateRecordingFromState(final TextView textViewDeviceStateRecording,
                                          final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateRecording == null || deviceStateInfo == null)
        {
            return;
        }

        if(deviceStateInfo.getRecordingState() == DeviceStateInfo.RECORDING_ON)
        {
            textViewDeviceStateRecording.setText(R.string.text_state_on);
        }
        else if(deviceStateInfo.getRecordingState() == DeviceStateInfo.RECORDING_OFF)
        {
            textViewDeviceStateRecording.setText(R.string.text_state_off);
        }
        else
        {
            textViewDeviceStateRecording.setText(R.string.text_state_unknown);
        }
    }

    /**
     * Null info shows unknown. Otherwise the mode number goes through resolveLightMode, which also
     * yields unknown for an unlisted value.
     */
    private void updateLightModeState(final TextView textViewDeviceStateLightMode,
                                      final LightInfo lightInfo)
    {
        if(textViewDeviceStateLightMode == null)
        {
            return;
        }

        if(lightInfo == null)
        {
            textViewDeviceStateLightMode.setText(R.string.text_state_unknown);
            return;
        }

        final String modeLabel = this.resolveLightMode(lightInfo.getMode());
        textViewDeviceStateLightMode.setText(modeLabel);
    }

    private void updateLightModeFromState(final TextView textViewDeviceStateLightMode,
                                          final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateLightMode == null || deviceStateInfo == null)
        {
            return;
        }

        final int lightMode = deviceStateInfo.getLightMode();
        if(lightMode == DeviceStateInfo.LIGHT_MODE_UNKNOWN)
        {
            return;
        }

        textViewDeviceStateLightMode.setText(this.resolveLightMode(lightMode));
    }

    private void updateBtVersion(final TextView textViewDeviceStateBtVersion,
                                 final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateBtVersion == null || deviceStateInfo == null)
        {
            return;
        }

        this.setStateText(textViewDeviceStateBtVersion, deviceStateInfo.getBtVersion());
    }

    private void updateDspVersion(final TextView textViewDeviceStateDspVersion,
                                  final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateDspVersion == null || deviceStateInfo == null)
        {
            return;
        }

        this.setStateText(textViewDeviceStateDspVersion, deviceStateInfo.getDspVersion());
    }

    /**
     * Chooses one label in priority order: a known init state from the device state info first,
     * then the connection status, then the unknown text. For example a READY init state shows
     * "READY" even if the status is CLOSED. The label strings are fixed rather than resources.
     */
    private void updateDeviceStateSummary(final TextView textViewDeviceStateDeviceState,
                                          final ConnectionStatus connectionStatus,
                                          final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateDeviceState == null)
        {
            return;
        }

        if(deviceStateInfo != null)
        {
            final int initState = deviceStateInfo.getInitState();
            if(initState == DeviceStateInfo.INIT_STATE_LOADING)
            {
                textViewDeviceStateDeviceState.setText("LOADING");
                return;
            }
            if(initState == DeviceStateInfo.INIT_STATE_READY)
            {
                textViewDeviceStateDeviceState.setText("READY");
                return;
            }
            if(initState == DeviceStateInfo.INIT_STATE_TURNING_ON)
            {
                textViewDeviceStateDeviceState.setText("TURNING_ON");
                return;
            }
            if(initState == DeviceStateInfo.INIT_STATE_NOT_RESPONDING)
            {
                textViewDeviceStateDeviceState.setText("DEVICE_OFF");
                return;
            }
        }

        // Reached only when there is no state info or its init state matches none of the four
        // constants above.
        if(connectionStatus == ConnectionStatus.CLOSED)
        {
            textViewDeviceStateDeviceState.setText("DEVICE_OFF");
            return;
        }

        if(connectionStatus == ConnectionStatus.CONNECTING
                || connectionStatus == ConnectionStatus.NEW)
        {
            textViewDeviceStateDeviceState.setText("CONNECTING");
            return;
        }

        if(connectionStatus == ConnectionStatus.ESTABLISHED)
        {
            textViewDeviceStateDeviceState.setText("CONNECTED");
            return;
        }

        if(connectionStatus == ConnectionStatus.INVALID)
        {
            textViewDeviceStateDeviceState.setText("FAILED");
            return;
        }

        textViewDeviceStateDeviceState.setText(this.getString(R.string.text_state_unknown));
    }

    /**
     * Shows the power-off-queued flag using the on and off labels.
     */
    private void updatePowerOffQueued(final TextView textViewDeviceStatePowerOffQueued,
                                      final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStatePowerOffQueued == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStatePowerOffQueued.setText(deviceStateInfo.isPowerOffQueued()
                ? R.string.text_state_on
                : R.string.text_state_off);
    }

    /**
     * The timestamp is in milliseconds. formatTimestamp turns a non-positive value into the
     * unknown text.
     */
    private void updateFirstResponseTime(final TextView textViewDeviceStateFirstResponseTime,
                                         final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateFirstResponseTime == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStateFirstResponseTime.setText(this.formatTimestamp(deviceStateInfo.getFirstResponseTimeMs()));
    }

    private void updateLastSyncTime(final TextView textViewDeviceStateSyncTime,
                                    final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateSyncTime == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStateSyncTime.setText(this.formatTimestamp(deviceStateInfo.getLastSyncTimeMs()));
    }

    /**
     * The on and off labels are reused for these yes-or-no flags.
     */
    private void updateLowBatterySent(final TextView textViewDeviceStateLowBatterySent,
                                      final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateLowBatterySent == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStateLowBatterySent.setText(deviceStateInfo.isHasSentLowBattery()
                ? R.string.text_state_on
                : R.string.text_state_off);
    }

    private void updateFirstBatteryCheck(final TextView textViewDeviceStateFirstBatteryCheck,
                                         final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateFirstBatteryCheck == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStateFirstBatteryCheck.setText(deviceStateInfo.isFirstBatteryCheckComplete()
                ? R.string.text_state_on
                : R.string.text_state_off);
    }

    private void updateSynced(final TextView textViewDeviceStateSynced,
                              final DeviceStateInfo deviceStateInfo)
    {
        if(textViewDeviceStateSynced == null || deviceStateInfo == null)
        {
            return;
        }

        textViewDeviceStateSynced.setText(deviceStateInfo.isSynced()
                ? R.string.text_state_on
                : R.string.text_state_off);
    }

    /**
     * Both BLE mode views get the same label. Each view is null-checked on its own, and an unknown
     * mode writes the unknown text to both.
     */
    private void updateBleModeState(final TextView textViewDeviceStateBleMode,
                                    final TextView textViewDeviceStateBleModeSummary,
                                    final DeviceStateInfo deviceStateInfo)
    {
        if(deviceStateInfo == null)
        {
            return;
        }

        if(!deviceStateInfo.isBleModeKnown())
        {
            final String unknown = this.getString(R.string.text_state_unknown);
            if(textViewDeviceStateBleMode != null)
            {
                textViewDeviceStateBleMode.setText(unknown);
            }
            if(textViewDeviceStateBleModeSummary != null)
            {
                textViewDeviceStateBleModeSummary.setText(unknown);
            }
            return;
        }

        final int label = deviceStateInfo.isBleAlwaysOn()
                ? R.string.text_state_ble_always_on
                : R.string.text_state_ble_when_on;

        if(textViewDeviceStateBleMode != null)
        {
            textViewDeviceStateBleMode.setText(label);
        }
        if(textViewDeviceStateBleModeSummary != null)
        {
            textViewDeviceStateBleModeSummary.setText(label);
        }
    }

    /**
     * Values of zero or less count as unset. Others are formatted as a medium-length time of day
     * in the default locale, with no date. For example an epoch-millisecond value taken this
     * afternoon prints only its hours, minutes and seconds.
     */
    private String formatTimestamp(final long timestampMs)
    {
        if(timestampMs <= 0)
        {
            return this.getString(R.string.text_state_unknown);
        }

        return DateFormat.getTimeInstance(DateFormat.MEDIUM,
                                          Locale.getDefault())
                .format(new Date(timestampMs));
    }

    /**
     * The case labels are the same constants used as bit indexes in LIGHT_MODE_ROWS, so a mode
     * value and a row bit share one numbering. Any other value returns the unknown text.
     */
    private String resolveLightMode(final int mode)
    {
        switch(mode)
        {
            case BleDeviceClient.LIGHT_MODE_CAMERA_ONLY: return this.getString(R.string.text_light_mode_camera_only);
            case BleDeviceClient.LIGHT_MODE_CONSTANT_HIGH: return this.getString(R.string.text_light_mode_constant_high);
            case BleDeviceClient.LIGHT_MODE_CONSTANT_LOW: return this.getString(R.string.text_light_mode_constant_low);
            case BleDeviceClient.LIGHT_MODE_PULSE_HIGH: return this.getString(R.string.text_light_mode_pulse_high);
            case BleDeviceClient.LIGHT_MODE_PULSE_LOW: return this.getString(R.string.text_light_mode_pulse_low);
            case BleDeviceClient.LIGHT_MODE_FLASH_HIGH: return this.getString(R.string.text_light_mode_flash_high);
            case BleDeviceClient.LIGHT_MODE_FLASH_LOW: return this.getString(R.string.text_light_mode_flash_low);
            case BleDeviceClient.LIGHT_MODE_ORGANIC: return this.getString(R.string.text_light_mode_organic);
            default: return this.getString(R.string.text_state_unknown);
        }
    }

    /**
     * Two device types map to the back and front role labels. Every other type, UNKNOWN included,
     * shows the unknown text.
     */
    private String resolveRole(final DeviceType deviceType)
    {
        switch(deviceType)
        {
            case FLY6_PRO:
                return this.getString(R.string.text_state_role_back);
            case FLY12_SPORT:
                return this.getString(R.string.text_state_role_front);
            default:
                return this.getString(R.string.text_state_unknown);
        }
    }

    /**
     * Null views are skipped, and null, empty or whitespace-only text is replaced by the unknown
     * label, so an empty field never leaves a blank cell.
     */
    private void setStateText(final TextView textView,
                              final String text)
    {
        if(textView == null)
        {
            return;
        }

        if(text == null || text.trim().isEmpty())
        {
            textView.setText(R.string.text_state_unknown);
            return;
        }

        textView.setText(text);
    }

    /**
     * Sets the waiting panels from three flags. The battery panel shows while waiting or off, but
     * its spinner only while waiting. The message switches to the device-off text and the power-on
     * button appears only when off. The battery row itself is always made visible. Each view is
     * null-checked separately.
     */
    private void setWaitingUiState(final LinearLayout linearLayoutDeviceDetailsWaitingDataBattery,
                                   final LinearLayout linearLayoutDeviceDetailsWaitingDataManufacturer,
                                   final LinearLayout linearLayoutDeviceDetailsWaitingDataBatteryRow,
                                   final View progressWaitingDataBattery,
                                   final TextView textViewWaitingDataBatteryMessage,
                                   final Button buttonWaitingDataBatteryPowerOn,
                                   final boolean showBatteryWaiting,
                                   final boolean showManufacturerWaiting,
                                   final boolean deviceOff)
    {
        if(linearLayoutDeviceDetailsWaitingDataBattery != null)
        {
            linearLayoutDeviceDetailsWaitingDataBattery.setVisibility(showBatteryWaiting || deviceOff
                    ? View.VISIBLE
                    : View.GONE);
        }
        if(linearLayoutDeviceDetailsWaitingDataManufacturer != null)
        {
            linearLayoutDeviceDetailsWaitingDataManufacturer.setVisibility(showManufacturerWaiting
                    ? View.VISIBLE
                    : View.GONE);
        }
        if(linearLayoutDeviceDetailsWaitingDataBatteryRow != null)
        {
            linearLayoutDeviceDetailsWaitingDataBatteryRow.setVisibility(View.VISIBLE);
        }
        if(progressWaitingDataBattery != null)
        {
            progressWaitingDataBattery.setVisibility(showBatteryWaiting
                    ? View.VISIBLE
                    : View.GONE);
        }
        if(textViewWaitingDataBatteryMessage != null)
        {
            textViewWaitingDataBatteryMessage.setText(deviceOff
                    ? R.string.text_state_device_off_action
                    : R.string.text_waiting_for_data);
        }
        if(buttonWaitingDataBatteryPowerOn != null)
        {
            buttonWaitingDataBatteryPowerOn.setVisibility(deviceOff ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null pattern info clears all light-mode state and shows a single hint line in place of the
     * rows, which also drops any unsent edit. Non-null info takes the device's current mode,
     * adopts the device mask unless an edit is pending, and redraws the rows.
     */
    private void updateLightModesList(final LinearLayout lightModesList,
                                      final LightPatternInfo lightPatternInfo)
    {
        if(lightModesList == null)
        {
            return;
        }

        if(lightPatternInfo == null)
        {
            this.workingLightPatternMask = null;
            this.lightPatternEdited = false;
            this.currentLightMode = DeviceStateInfo.LIGHT_MODE_UNKNOWN;
            lightModesList.removeAllViews();
            final TextView disconnected = new TextView(this.requireContext());
            disconnected.setText(R.string.text_light_modes_disconnected_hint);
            disconnected.setTextColor(this.requireContext().getColor(R.color.hh_dark_grey));
            disconnected.setTextSize(14);
            lightModesList.addView(disconnected);
            return;
        }

        this.currentLightMode = lightPatternInfo.getCurrentMode();

        // An edited mask is kept over the device's value. Otherwise an incoming update would undo
        // the user's toggles before onStop sends them.
        if(!this.lightPatternEdited)
        {
            this.workingLightPatternMask = lightPatternInfo.getPatternMask();
        }

        // A null working mask is logged as 0, since the %02X format needs a number.
        Timber.d("Light modes: deviceMask=0x%02X working=0x%02X current=%d edited=%b",
                 lightPatternInfo.getPatternMask(),
                 this.workingLightPatternMask != null ? this.workingLightPatternMask : 0,
                 this.currentLightMode,
                 this.lightPatternEdited);

        this.renderLightModeRows();
    }

    /**
     * Rebuilds every row from scratch, so each render reflects the current mask, mode and
     * readiness. Dividers go only between rows, so the eight rows get seven dividers.
     */
    private void renderLightModeRows()
    {
        if(this.lightModesList == null)
        {
            return;
        }

        this.lightModesList.removeAllViews();

        for(int i = 0; i < LIGHT_MODE_ROWS.length; i++)
        {
            final int[] row = LIGHT_MODE_ROWS[i];
            this.addLightModeRow(this.lightModesList, row[0], row[1]);

            if(i < LIGHT_MODE_ROWS.length - 1)
            {
                this.addDivider(this.lightModesList);
            }
        }
    }

    private void addDivider(final LinearLayout container)
    {
        final View divider = new View(this.requireContext());
        divider.setBackgroundColor(this.requireContext().getColor(R.color.hh_divider_color));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                this.dpToPx(1));
        divider.setLayoutParams(params);
        container.addView(divider);
    }

    /**
     * A row counts as enabled when its bit is set in the working mask. For example, with a mask of
     * 0x05, bit indexes 0 and 2 are enabled and index 1 is not. Without pattern data the label
     * turns grey and the state shows "--". The click listener is attached in every case, and
     * toggleLightMode does the gating.
     */
    private void addLightModeRow(final LinearLayout container,
                                 final int labelRes,
                                 final int maskBit)
    {
        final boolean hasData = this.hasLightPatternData();
        final boolean enabled = hasData && (this.workingLightPatternMask != null)
                && ((this.workingLightPatternMask & (1 << maskBit)) != 0);
        final boolean current = hasData && maskBit == this.currentLightMode;

        final int verticalPadding = this.dpToPx(6);

        final LinearLayout row = new LinearLayout(this.requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, verticalPadding, 0, verticalPadding);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> this.onLightModeRowClicked(maskBit, v));

        final TextView labelView = new TextView(this.requireContext());
        final String labelText = this.getString(labelRes);
        labelView.setText(current ? "✓ " + labelText : labelText);
        labelView.setTextColor(this.requireContext().getColor(
                hasData ? R.color.hh_black : R.color.hh_dark_grey));
        labelView.setTextSize(14);
        // Zero width with weight 1 lets the label take all the space left over, pushing the state
        // text to the row's end.
        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        labelView.setLayoutParams(labelParams);

        final TextView stateView = new TextView(this.requireContext());
        if(!hasData)
        {
            stateView.setText("--");
        }
        else
        {
            stateView.setText(enabled ? "Enabled" : "Disabled");
        }
        final int stateColor;
        if(!hasData)
        {
            stateColor = R.color.hh_dark_grey;
        }
        else if(enabled)
        {
            stateColor = R.color.hh_green;
        }
        else
        {
            stateColor = R.color.hh_red;
        }
        stateView.setTextColor(this.requireContext().getColor(stateColor));
        stateView.setTextSize(14);
        final LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stateView.setLayoutParams(stateParams);

        row.addView(labelView);
        row.addView(stateView);

        container.addView(row);
    }

    private void onLightModeRowClicked(final int maskBit,
                                       final View view)
    {
        this.toggleLightMode(maskBit);
    }

    /**
     * Clicking while the device is not ready is silently ignored if it is transitioning; otherwise
     * a dialog offers to power it on. When ready, the bit is flipped with XOR. A result of zero is
     * refused with a dialog, so at least one mode stays enabled. The new mask is kept as an edit
     * and the rows are redrawn.
     */
    private void toggleLightMode(final int maskBit)
    {
        if(!this.isDeviceReady())
        {
            if(!this.isDeviceTransitioning())
            {
                this.showDevicePoweredOffDialog();
            }
            return;
        }

        if(!this.hasLightPatternData())
        {
            return;
        }

        // hasLightPatternData above guarantees the mask is non-null here, so unboxing is safe. For
        // example 0x05 with bit index 2 gives 0x05 ^ 0x04 = 0x01; 0x04 with bit index 2 gives 0,
        // which is refused.
        final int newMask = (this.workingLightPatternMask ^ (1 << maskBit)) & 0xFF;
        if(newMask == 0)
        {
            this.showLightModeRequiredDialog();
            return;
        }

        this.workingLightPatternMask = newMask;
        this.lightPatternEdited = true;
        this.renderLightModeRows();
    }

    /**
     * Shows the device-reported mask as two uppercase hex digits, for example 10 as "0x0A".
     * Locale.US keeps the digits ASCII in every locale.
     */
    private void updateLightPatternState(final TextView textViewDeviceStateLightPattern,
                                         final LightPatternInfo lightPatternInfo)
    {
        if(textViewDeviceStateLightPattern == null)
        {
            return;
        }

        if(lightPatternInfo == null)
        {
            textViewDeviceStateLightPattern.setText(R.string.text_state_unknown);
            return;
        }

        textViewDeviceStateLightPattern.setText(String.format(Locale.US,
                "0x%02X",
                lightPatternInfo.getPatternMask()));
    }

    /**
     * A device-reported mask of 0 counts as no data, so the rows stay greyed. An edited mask
     * always counts, and toggleLightMode never leaves it at 0 anyway.
     */
    private boolean hasLightPatternData()
    {
        return this.isDeviceReady()
                && this.workingLightPatternMask != null
                && (this.lightPatternEdited || this.workingLightPatternMask != 0);
    }

    /**
     * Ready requires both an established link and a READY init state. A missing state snapshot is
     * not ready.
     */
    private boolean isDeviceReady()
    {
        return this.latestConnectionStatus == ConnectionStatus.ESTABLISHED
                && this.latestDeviceStateInfo != null
                && this.latestDeviceStateInfo.getInitState() == DeviceStateInfo.INIT_STATE_READY;
    }

    /**
     * Not transitioning unless the link is established. Once established, a missing snapshot or a
     * turning-on, loading or unknown init state counts as transitioning, which suppresses the
     * powered-off dialog.
     */
    private boolean isDeviceTransitioning()
    {
        if(this.latestConnectionStatus != ConnectionStatus.ESTABLISHED)
        {
            return false;
        }
        if(this.latestDeviceStateInfo == null)
        {
            return true;
        }
        final int initState = this.latestDeviceStateInfo.getInitState();
        return initState == DeviceStateInfo.INIT_STATE_TURNING_ON
                || initState == DeviceStateInfo.INIT_STATE_LOADING
                || initState == DeviceStateInfo.INIT_STATE_UNKNOWN;
    }

    private void showDevicePoweredOffDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this.requireContext(), R.style.AlertDialogStyle);
        builder.setTitle(R.string.text_light_modes_device_off_title);
        builder.setMessage(R.string.text_light_modes_device_off_message);
        builder.setPositiveButton(R.string.text_light_modes_power_on,
                (d, which) -> this.onPowerOnDialogConfirmed(d, which));
        builder.setNegativeButton(R.string.text_cancel, null);
        builder.show();
    }

    private void showLightModeRequiredDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this.requireContext(), R.style.AlertDialogStyle);
        builder.setMessage(R.string.text_light_modes_min_one_required);
        builder.setPositiveButton(R.string.text_ok, null);
        builder.show();
    }

    void showBleModeDialog(final View view)
    {
        showInputDialog(getString(R.string.text_ble_mode_set),
                        getString(R.string.text_enter_ble_mode),
                        InputType.TYPE_CLASS_NUMBER,
                        mode -> applyBleMode(mode));
    }

    /**
     * Parses the trimmed text as an int. Empty text or a value outside the int range throws
     * NumberFormatException, which shows the entry hint as a toast and sends nothing. Send
     * failures are handled by runCommand.
     */
    void applyBleMode(final String mode)
    {
        try
        {
            final int modeInt = Integer.parseInt(mode.trim());
            runCommand(() -> this.setBleModeRaw(modeInt));
        }
        catch(final NumberFormatException e)
        {
            Toast.makeText(requireContext(),
                           R.string.text_enter_ble_mode,
                           Toast.LENGTH_SHORT).show();
        }
    }

    void onResetBleClicked(final View view)
    {
        runCommand(this::resetBleMode);
    }

    /**
     * Sets the BLE mode to the ALWAYS_ON value, then makes the same getBleMode call the
     * BLE-mode-get button uses. If the set throws, the get is skipped.
     */
    void resetBleMode() throws Exception
    {
        this.viewModel.setBleMode(BleMode.ALWAYS_ON.getValue());
        this.viewModel.getBleMode();
    }

    /**
     * Rounds dp times the screen density. For example 6 dp at density 2.0 is 12 px, and 1 dp at
     * density 1.5 rounds to 2 px.
     */
    private int dpToPx(final int dp)
    {
        final float density = this.requireContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Builds a one-field dialog with a new EditText each time. OK passes the field's text
     * unchanged to onOk, and Cancel does nothing.
     */
    private void showInputDialog(final String title,
                                 final String hint,
                                 final int inputType,
                                 final Consumer<String> onOk)
    {
        final EditText input = new EditText(this.requireContext());
        input.setHint(hint);
        input.setInputType(inputType);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this.requireContext(), R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setView(input);
        builder.setNegativeButton(R.string.text_cancel, null);
        builder.setPositiveButton(R.string.text_ok,
                (d, which) -> onOk.accept(input.getText().toString()));
        builder.show();
    }

}
