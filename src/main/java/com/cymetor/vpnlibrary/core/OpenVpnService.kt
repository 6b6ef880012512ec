/*
 * Runs at most one VPN session: each start takes its profile from the intent or from the saved
 * copy, ends the previous session, and connects on a worker thread. The outcome is posted to the
 * main thread. There, success establishes the tunnel with the reported address, and failure stores
 * a message. Every state change goes through report, which calls each listener synchronously;
 * VPNConnector subscribes through LocalBinder. Restarts, stopVPN and onDestroy all release the
 * session, tunnel and address through end.
 */
package com.cymetor.vpnlibrary.core

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.cymetor.vpnlibrary.R
import com.cymetor.vpnlibrary.api.VpnConstant
import org.infradead.libopenconnect.LibOpenConnect
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class OpenVpnService : VpnService() {
    /** 4 connecting, 5 connected, 6 disconnected, 7 failed. */
    var connectionState = 6
        private set
    var ipInfo: LibOpenConnect.IPInfo? = null
        private set
    /** The library's text for the last failure. */
    var error: String? = null
        private set
    /**
     * Copy-on-write, so listeners may be added or removed while report iterates.
     */
    internal val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var vpn: LibOpenConnect? = null
    private var tun: ParcelFileDescriptor? = null

    inner class LocalBinder : Binder() {
        val service get() = this@OpenVpnService
    }

    /**
     * A bind carrying the VpnService action gets the platform binder; every other bind, such as
     * VPNConnector's, gets LocalBinder for direct access.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder()

    /** Connects with the extras, or with the saved profile when restarted without them. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as in a sticky restart, or an intent with no address extra reuses the
        // saved profile.
        val profile = if (intent?.hasExtra(VpnConstant.address) == true) intent.also { ProfileManager.save(it) } else ProfileManager.load()
        end()
        val oc = LibOpenConnect().also { vpn = it }
        report(4)
        val main = Handler(Looper.getMainLooper())
        thread {
            val r = oc.connect(profile.getStringExtra(VpnConstant.address), profile.getStringExtra(VpnConstant.username),
                    profile.getStringExtra(VpnConstant.password))
            main.post {
                // Drops a late result from a session that end or a newer start has since replaced,
                // because both of them change vpn.
                if (vpn !== oc) return@post
                if (r == 0) up(oc.ipInfo!!, profile) else {
                    // AUTH_FAILED, -1 and any other code share the generic connection-failed text.
                    error = getString(when (r) {
                        LibOpenConnect.UNKNOWN_HOST -> R.string.error_invalid_hostname
                        LibOpenConnect.CANT_CONNECT -> R.string.error_cant_connect
                        else -> R.string.error_connection_failed
                    })
                    report(7)
                }
            }
        }
        return START_STICKY
    }

    private fun up(info: LibOpenConnect.IPInfo, profile: Intent) {
        ipInfo = info
        val builder = Builder().setSession(profile.getStringExtra(VpnConstant.vpnName).orEmpty())
                .addAddress(InetAddress.getByName(info.addr), info.netmask.split('.').sumOf { Integer.bitCount(it.toInt()) })
        // An optional extra naming an activity class in this package, which becomes the configure
        // button of the system's VPN dialog.
        profile.getStringExtra("pendingIntent")?.let {
            builder.setConfigureIntent(PendingIntent.getActivity(this, 0, Intent().setClassName(this, it), PendingIntent.FLAG_IMMUTABLE))
        }
        tun = builder.establish()
        report(5)
    }

    fun stopVPN() {
        end()
        report(6)
    }

    private fun end() {
        // Each step tolerates a null field, so end also runs when no session exists.
        vpn?.disconnect()
        vpn = null
        tun?.close()
        tun = null
        ipInfo = null
    }

    override fun onDestroy() {
        end()
        super.onDestroy()
    }

    private fun report(state: Int) {
        connectionState = state
        listeners.forEach { it() }
    }
}
