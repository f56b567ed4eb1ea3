package com.callelia.cycliqpluskaroo.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callelia.cycliqpluskaroo.R;
import com.callelia.cycliqpluskaroo.data.input.KarooKey;
import com.callelia.cycliqpluskaroo.fragments.IKarooKeyListener;

public class SettingsHostFragment extends Fragment implements IKarooKeyListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_host, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    /// <summary>Pops the child fragment back stack when the bottom-left key is pressed</summary>
    /// <returns>true when the key was handled (a sub-fragment was popped off the child stack),
    /// false otherwise</returns>
    @Override
    public boolean onKarooKeyPressed(KarooKey key) {
        // Only BOTTOM_LEFT is acted on. Any other key returns false so the caller can handle it.
        if (key == KarooKey.BOTTOM_LEFT) {
            // The result is passed straight back to the caller as this listener's handled flag.
            return getChildFragmentManager().popBackStackImmediate();
        }
        return false;
    }
}
