/*
 * Reports whether an active network exists and is connected; having no active network counts as
 * disconnected.
 */
package com.cyvoto.surevpn.common

import android.content.Context
import android.net.ConnectivityManager

object Constants {
    fun isNetworkConnected(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
