/*
 * Pairs the two recording states with integer codes 0 and 1.
 */
package com.callelia.cycliqpluskaroo.data.device

enum class RecordingState(val value: Int) {
    OFF(0),
    ON(1);
}
