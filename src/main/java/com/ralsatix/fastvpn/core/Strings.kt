/*
 * Copies the iterator into a list up front, so len can report how many values remain for libbox's
 * StringIterator.
 */
package com.ralsatix.fastvpn.core

import io.nekohasekai.libbox.StringIterator

class Strings(values: Iterator<String>) : StringIterator {
    private val values = values.asSequence().toList()
    private var position = 0

    override fun hasNext() = position < values.size
    override fun next() = values[position++]
    override fun len() = values.size - position
}
