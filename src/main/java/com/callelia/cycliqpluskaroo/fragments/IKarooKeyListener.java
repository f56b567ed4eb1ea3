package com.callelia.cycliqpluskaroo.fragments;

import com.callelia.cycliqpluskaroo.data.input.KarooKey;

/**
 * A fragment that takes the Karoo hardware keys its activity hands on.
 */
public interface IKarooKeyListener {
    /**
     * @return true when the key was handled and is consumed
     */
    boolean onKarooKeyPressed(KarooKey key);
}
