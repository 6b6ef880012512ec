/*
 * Publishes the Application in a static field at process start, loads two native libraries, then
 * initializes both helper singletons with it.
 */
package com.cyvoto.surevpn.application

import android.app.Application
import android.content.Context
import com.cymetor.vpnlibrary.core.ProfileManager
import com.cymetor.vpnlibrary.util.ContextUtils

class XApplication : Application() {
    companion object {
        var instance: Application? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so the Context casts below see a non-null instance.
        instance = this
        System.loadLibrary("openconnect")
        System.loadLibrary("stoken")
        ProfileManager.init(instance as Context)
        ContextUtils.init(instance as Context)

    }
}
