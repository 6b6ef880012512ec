/*
 * Holds the application context, set by init, for code lacking one.
 */
package com.cymetor.vpnlibrary.util

import android.content.Context

object ContextUtils {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
