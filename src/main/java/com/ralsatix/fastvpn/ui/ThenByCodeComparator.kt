/*
 * Wraps a comparator so that ties are broken by ascending code; wrapping PremiumComparator puts
 * equal-premium locations in code order.
 */
package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.core.Location

internal class ThenByCodeComparator(private val previous: Comparator<Location>) : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int {
        // Ties from previous fall back to code.
        val c = previous.compare(a, b)
        return if (c != 0) c else
            compareValues(a.code, b.code)
    }
}
