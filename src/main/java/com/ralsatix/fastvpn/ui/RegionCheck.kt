/*
 * Checks the region only after entry and only while mainlandBlocked is null, so a known result is
 * not checked again.
 */
package com.ralsatix.fastvpn.ui

import androidx.compose.runtime.MutableState

import com.ralsatix.fastvpn.FastVpnModel

/** 已进入主体且尚未检测过大陆地区时,检测一次。 */
suspend fun checkMainlandRegion(model: FastVpnModel, entered: MutableState<Boolean>) {
    if (entered.value && model.mainlandBlocked == null) model.checkRegion()
}
