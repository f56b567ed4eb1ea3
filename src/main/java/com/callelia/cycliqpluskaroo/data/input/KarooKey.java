package com.callelia.cycliqpluskaroo.data.input;

public enum KarooKey {
    INVALID,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;
    /**
     * Maps a raw key code to a button: 260 gives TOP_LEFT, 261 TOP_RIGHT, 262 BOTTOM_RIGHT and 4
     * BOTTOM_LEFT. Any other code gives INVALID.
     */
    public static KarooKey fromKeyCode(int keyCode) {
        KarooKey key;
        if ((keyCode == 260 ? 1 : 0) == 0) {
            key = TOP_RIGHT;
            if ((keyCode == 261 ? 1 : 0) == 0) {
                if ((keyCode == 262 ? 1 : 0) != 0) {
                    key = BOTTOM_RIGHT;
                } else if ((keyCode == 4 ? 1 : 0) != 0) {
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
