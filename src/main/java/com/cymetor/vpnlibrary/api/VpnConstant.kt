/*
 * Names the four string extras that OpenVpnService reads and ProfileManager stores.
 */
package com.cymetor.vpnlibrary.api

/** The extra keys of an OpenVpnService start. */
object VpnConstant {
    const val username = "username"
    const val password = "password"
    const val address = "address"
    const val vpnName = "vpnName"
}
