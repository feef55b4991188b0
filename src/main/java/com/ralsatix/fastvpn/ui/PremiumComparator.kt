package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.core.Location

internal class PremiumComparator<T>(): Comparator<T> {
    /**
     * Both elements must be Location, or compare throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Location).premium, (b as Location).premium)
}
