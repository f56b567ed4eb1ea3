package com.callelia.cycliqpluskaroo.fragments.devices.list

import com.callelia.cycliqpluskaroo.data.device.DeviceId

/**
 * Shared comparator selected by [mode]:
 * 0 compares device ids for the device list,
 * any other value compares with an array of selectors, first non-zero result wins.
 */
class SortComparator(
    val target: Any,
    val mode: Int,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (mode) {
        0 -> ListDevicesFragment.compareDeviceIds(
            target as ListDevicesFragment,
            a as DeviceId,
            b as DeviceId,
        )

        else -> {
            // Every element must be a selector taking one item and returning a Comparable or null.
            // They are applied in array order.
            val selectors = target as Array<(Any) -> Comparable<*>?>
            var result = 0

            for (selector in selectors) {
                // compareValues orders null before any non-null value and treats two nulls as
                // equal.
                val diff = compareValues(selector(a), selector(b))
                if (diff != 0) {
                    result = diff
                    break
                }
            }

            // Stays 0 when every selector ties or the array is empty.
            result
        }
    }
}
