/*
 * Sorts usage-page Pairs or HID interfaces by whether the usage page is vendor-specific,
 * vendor-specific first.
 */
package app.device

import java.util.Comparator

class SortComparator(
    val kind: Int,
    val target: Any?
) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        when (kind) {
            // The arguments are swapped, so a true result for second ranks first after it.
            0 -> return compareValues(
                (target as UsbHidPlugin).isVendorSpecificUsagePage((second as Pair<*, *>).first as Int?),
                target.isVendorSpecificUsagePage((first as Pair<*, *>).first as Int?)
            )
            else -> {
                // Vendor-specific interfaces come first; ties fall to ascending interface id, e.g.
                // ids 3 and 1 order as 1, 3.
                val result = (target as IndexComparator<*>)
                    .compare(first, second)
                if (result != 0) return result
                return compareValues(
                    (first as UsbHidPlugin.HidInterfaceInfo).iface.id,
                    (second as UsbHidPlugin.HidInterfaceInfo).iface.id
                )
            }
        }
    }
}
