/*
 * A fixed, ordered list of locations. Through Location's default, only LOCAL and HK are
 * non-premium and the other six are premium.
 */
package com.ralsatix.fastvpn.core

object LocationCatalog {
    val locations = listOf(
        Location("LOCAL", "Local ByeDPI"),
        Location("HK", "Hong Kong"),
        Location("JP", "Japan"),
        Location("SG", "Singapore"),
        Location("US", "United States"),
        Location("DE", "Germany"),
        Location("FR", "France"),
        Location("AU", "Australia")
    )
}
