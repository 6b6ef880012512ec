/*
 * Keeps the four VpnConstant extras of the last start in the private file vpn_profile and rebuilds
 * them as an Intent for starts that lack them. init must run before save or load, because
 * preferences is lateinit. A key absent from the saved intent is written as null, which removes
 * it.
 */
package com.cymetor.vpnlibrary.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.cymetor.vpnlibrary.api.VpnConstant

/** The saved VPN profile: the extras of the last OpenVpnService start. */
object ProfileManager {
    private val keys = arrayOf(VpnConstant.vpnName, VpnConstant.address, VpnConstant.username, VpnConstant.password)
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("vpn_profile", Context.MODE_PRIVATE)
    }

    fun save(profile: Intent) = preferences.edit().apply { keys.forEach { putString(it, profile.getStringExtra(it)) } }.apply()

    fun load() = Intent().apply { keys.forEach { putExtra(it, preferences.getString(it, null)) } }
}
