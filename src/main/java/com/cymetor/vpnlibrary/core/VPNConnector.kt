/*
 * Binds to OpenVpnService when constructed and, once LocalBinder arrives, registers a listener so
 * every report reaches onUpdate; the current state is delivered right after binding as well. On
 * state 7, an activity's connector first replaces any open failure dialog with the service's error
 * text. unbind detaches the listener before releasing the binding, so no update follows it.
 */
package com.cymetor.vpnlibrary.core

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.cymetor.vpnlibrary.util.ContextUtils

/** Hands each state of OpenVpnService to onUpdate; an activity's connector shows failures in a dialog. */
abstract class VPNConnector(private val context: Context, private val isActivity: Boolean) {
    var service: OpenVpnService? = null
    private var dialog: AlertDialog? = null
    private val listener: () -> Unit = { update() }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that is not LocalBinder, such as the platform VPN binder, is ignored and
            // leaves service null.
            service = (binder as? OpenVpnService.LocalBinder)?.service ?: return
            service!!.listeners += listener
            update()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        // Binding goes through the application context from ContextUtils, so ContextUtils.init
        // must run first; only the dialog uses the constructor's context.
        ContextUtils.context.bindService(Intent(ContextUtils.context, OpenVpnService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun update() {
        val s = service ?: return
        if (isActivity && s.connectionState == 7) {
            // Dismissing first keeps repeated failures down to one visible dialog.
            stopActiveDialog()
            dialog = AlertDialog.Builder(context).setMessage(s.error).setPositiveButton(android.R.string.ok, null).show()
        }
        onUpdate(s)
    }

    abstract fun onUpdate(mService: OpenVpnService?)

    fun stopActiveDialog() {
        dialog?.dismiss()
        dialog = null
    }

    fun unbind() {
        service?.listeners?.remove(listener)
        service = null
        ContextUtils.context.unbindService(connection)
    }
}
