/*
 * Sorts locations by premium in ascending order, nulls first; ties return 0 so a chained
 * comparator can decide.
 */
package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.core.Location

internal class PremiumComparator : Comparator<Location> {
    override fun compare(a: Location, b: Location): Int =
        compareValues(a.premium, b.premium)
}
