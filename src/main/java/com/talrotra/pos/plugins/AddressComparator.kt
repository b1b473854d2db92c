/*
 * Orders Capacitor JSObjects by their "address" values, using Kotlin's compareValues on the
 * strings that optString returns.
 */
package com.talrotra.pos.plugins

import com.getcapacitor.JSObject
import java.util.Comparator

class AddressComparator : Comparator<JSObject> {
    /**
     * Sorts by the "address" string.
     */
    override fun compare(a: JSObject, b: JSObject): Int =
        compareValues(a.optString("address"), b.optString("address"))
}
