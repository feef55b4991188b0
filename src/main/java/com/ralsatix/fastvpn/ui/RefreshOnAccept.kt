package com.ralsatix.fastvpn.ui

import com.ralsatix.fastvpn.FastVpnModel

/** 已接受且 mainlandBlocked 明确为 false 时,刷新路由。 */
fun refreshIfAccepted(accepted: Boolean, model: FastVpnModel) {
    // Null (not yet checked) and true both skip the refresh; only false passes.
    if (accepted && model.mainlandBlocked == false) model.refreshRoutes()
}
