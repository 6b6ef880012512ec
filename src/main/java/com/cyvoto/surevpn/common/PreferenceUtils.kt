/*
 * Reads and writes the app's settings in the private preferences file surevpn, one key per
 * setting. Every string getter gives null for a key never set. Writes use apply, so later reads in
 * this process see them at once while the disk write happens in the background.
 */
package com.cyvoto.surevpn.common

import android.content.Context

object PreferenceUtils {
    private fun preferences(context: Context) = context.getSharedPreferences("surevpn", Context.MODE_PRIVATE)
    private fun get(context: Context, key: String) = preferences(context).getString(key, null)
    /**
     * A null value removes the key, so setVpnAddress(null) makes getVpnAddress return null again.
     */
    private fun set(context: Context, key: String, value: String?) = preferences(context).edit().putString(key, value).apply()

    fun getRadio(context: Context) = get(context, "radio")
    fun setRadio(context: Context, radio: String) = set(context, "radio", radio)
    fun getNickname(context: Context) = get(context, "nickname")
    fun setNickname(context: Context, nickname: String) = set(context, "nickname", nickname)
    fun getPassword(context: Context) = get(context, "password")
    fun setPassword(context: Context, password: String) = set(context, "password", password)
    fun getBaseUrl(context: Context) = get(context, "base_url")
    fun setBaseUrl(context: Context, url: String) = set(context, "base_url", url)
    fun getDate(context: Context) = get(context, "date")
    fun setDate(context: Context, date: String) = set(context, "date", date)
    fun getVpnAddress(context: Context) = get(context, "vpn_address")
    fun setVpnAddress(context: Context, address: String?) = set(context, "vpn_address", address)
    fun setChecked(context: Context, checked: Boolean) = preferences(context).edit().putBoolean("checked", checked).apply()
}
