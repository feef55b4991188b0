package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.core.Location

internal class ThenByCodeComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ties from previous fall back to code; elements must be Location.
        val c = previous.compare(a, b)
        return if (c != 0) c else
            compareValues((a as Location).code, (b as Location).code)
    }
}
