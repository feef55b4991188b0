/*
 * Calls the model's route refresh with none of the checks refreshIfAccepted makes.
 */
package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.FastVpnModel

/** 刷新路由。 */
fun refreshRoutesNow(model: FastVpnModel) {
    model.refreshRoutes()
}
