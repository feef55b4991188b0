/*
 * Clears the launching flag after 1100 ms; cancelling during the wait leaves it set.
 */
package com.ralsatix.fastvpn.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** 等待 1.1 秒后复位 launching 状态。 */
suspend fun resetLaunching(launching: MutableState<Boolean>) {
    delay(1100)
    launching.value = false
}
