/*
 * A list preference that, while attached, binds to CalleliaPlusKarooService and on each value
 * change sends it an AudioAlertMessage so the choice is heard. onAttached binds, the
 * ServiceConnection stores or clears the service reference, setValue uses that reference only when
 * it is set, and onDetached unbinds only if the bind succeeded. Until the connection callback has
 * run, value changes produce no sound.
 */
package com.callelia.cycliqpluskaroo.views.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callelia.cycliqpluskaroo.data.message.AudioAlertMessage;
import com.callelia.cycliqpluskaroo.services.CalleliaPlusKarooService;
import com.callelia.cycliqpluskaroo.services.ICalleliaPlusKarooService;

import timber.log.Timber;

public class AudioPlaybackPreference extends SummaryAndValueListPreference {

    private boolean serviceBound;
    private ICalleliaPlusKarooService service;

    public AudioPlaybackPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AudioPlaybackPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AudioPlaybackPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPlaybackPreference(@NonNull Context context) {
        super(context);
    }

    public static void setService(AudioPlaybackPreference destination, CalleliaPlusKarooService service) {
        destination.service = service;
    }
    @Override
    public void onAttached() {
        super.onAttached();

        // bindService returns false when binding fails, and the flag records this so onDetached
        // unbinds only after a successful bind.
        serviceBound = getContext().bindService(CalleliaPlusKarooService.getIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetached() {
        super.onDetached();

        if (serviceBound) {
            // Cleared before unbinding so a second detach cannot unbind again, even if unbinding
            // throws.
            serviceBound = false;
            try {
                getContext().unbindService(serviceConnection);
            } catch (Exception ignored) {
                // Do nothing
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only if the bound service hands back a
            // CalleliaPlusKarooService.LocalBinder.
            CalleliaPlusKarooService.LocalBinder binder = (CalleliaPlusKarooService.LocalBinder) service;
            AudioPlaybackPreference.setService(AudioPlaybackPreference.this, binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioPlaybackPreference.setService(AudioPlaybackPreference.this, null);
        }
    };

    @Override
    public void setValue(String value) {
        super.setValue(value);
        try {
            // Read into a local once so a disconnect that nulls the field between the check and
            // the call cannot cause a null dereference.
            ICalleliaPlusKarooService service = this.service;
            if (service != null) {
                service.sendMessage(new AudioAlertMessage("custom_single_beep", true));
            }
        } catch (Exception e) {
            // A failed send is only logged, so the new value stays set.
            Timber.w(e, "Unable to send message");
        }
    }
}
