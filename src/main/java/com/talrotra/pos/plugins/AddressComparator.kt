package com.talrotra.pos.plugins

import com.getcapacitor.JSObject
import java.util.Comparator

class AddressComparator<T> : Comparator<T> {
    /**
     * Sorts by the "address" string. An element that is not a JSObject throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as JSObject).optString("address"), (b as JSObject).optString("address"))
}
