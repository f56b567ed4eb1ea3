/*
 * Maps Android navigation and back key codes onto the four Karoo buttons, with INVALID for every
 * other code.
 */
package com.callelia.cycliqpluskaroo.data.input;

import android.view.KeyEvent;

public enum KarooKey {
    INVALID,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;
    /**
     * Checks NAVIGATE_PREVIOUS first, then NEXT, IN and BACK; for example KEYCODE_NAVIGATE_IN
     * yields BOTTOM_RIGHT, while any unmatched code yields INVALID.
     */
    public static KarooKey fromKeyCode(int keyCode) {
        KarooKey key;
        if (keyCode != KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            key = TOP_RIGHT;
            if (keyCode != KeyEvent.KEYCODE_NAVIGATE_NEXT) {
                if (keyCode == KeyEvent.KEYCODE_NAVIGATE_IN) {
                    key = BOTTOM_RIGHT;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    key = BOTTOM_LEFT;
                } else {
                    key = INVALID;
                }
            }
        } else {
            key = TOP_LEFT;
        }
        return key;
    }
}
