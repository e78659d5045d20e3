/*
 * Puts interfaces whose usage page is vendor-specific first, since the arguments are swapped and
 * false sorts before true.
 */
package app.device

import java.util.Comparator

class IndexComparator<T>(
    val owner: UsbHidPlugin
) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues(
            owner.isVendorSpecificUsagePage((second as UsbHidPlugin.HidInterfaceInfo).usagePage),
            owner.isVendorSpecificUsagePage((first as UsbHidPlugin.HidInterfaceInfo).usagePage)
        )
    }
}
