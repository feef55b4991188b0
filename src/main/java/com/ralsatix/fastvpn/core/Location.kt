/*
 * A selectable location whose premium flag defaults to true for every code except HK and LOCAL.
 */
package com.ralsatix.fastvpn.core

data class Location(
    val code: String,
    val name: String,
    val premium: Boolean = code !in setOf("HK", "LOCAL")
)
