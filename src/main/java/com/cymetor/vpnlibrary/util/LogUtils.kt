/*
 * Logs at info level under a fixed tag; a null value logs as the text null.
 */
package com.cymetor.vpnlibrary.util

import android.util.Log

class LogUtils private constructor(private val tag: String) {
    fun i(value: Any?) = Log.i(tag, value.toString())

    companion object {
        fun tag(tag: String) = LogUtils(tag)
    }
}
