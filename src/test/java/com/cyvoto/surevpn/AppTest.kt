/*
 * Robolectric tests that drive MainActivity, OpenVpnService and VPNConnector end to end against a
 * local account server, the openconnect command and the Firebase database. MainActivity finishes
 * at its identity check, so behindCheck sets up by reflection what lies past it, and resumed binds
 * a connector to a chosen service. The account lookup, the connect thread and database deliveries
 * all finish by posting to the main looper. waitFor therefore idles that looper in a loop until a
 * condition holds or twenty seconds pass.
 */
package com.cyvoto.surevpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.cymetor.vpnlibrary.R as Library
import com.cymetor.vpnlibrary.api.VpnConstant
import com.cymetor.vpnlibrary.core.OpenVpnService
import com.cymetor.vpnlibrary.util.ContextUtils
import com.cyvoto.surevpn.activity.MainActivity
import com.cyvoto.surevpn.application.XApplication
import com.cyvoto.surevpn.common.PreferenceUtils
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private val du = "http://localhost:8088/du"

    /** Creates MainActivity (its identity check finishes it), then runs what lies behind the check by reflection. */
    private fun behindCheck(notice: String = "sure_notice"): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Each field is set by name through reflection, so renaming a field in MainActivity makes
        // getDeclaredField throw NoSuchFieldException.
        fun set(name: String, value: Any) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(a, value)
        mapOf("du" to R.id.du, "eit" to R.id.etisalat, "welcomeText" to R.id.welocmetextviewid).forEach { (name, id) -> set(name, a.findViewById<View>(id)) }
        // Builds duReference, etReference and noticeReference; the notice path comes from the
        // parameter so a test can aim it at a node that does not exist.
        mapOf("du" to "sure_du", "et" to "sure_et", "notice" to notice).forEach { (n, path) ->
            set("${n}Reference", FirebaseDatabase.getInstance().getReference(path)) }
        // MainActivity's radio-group handler is a private static method taking the activity, group
        // and checked id; invoke(null, ...) calls it without a receiver.
        val radio = MainActivity::class.java.getDeclaredMethod("onCreate\$lambda\$0", MainActivity::class.java,
                RadioGroup::class.java, Int::class.java).apply { isAccessible = true }
        a.findViewById<RadioGroup>(R.id.radiobtn).setOnCheckedChangeListener { g, id -> radio.invoke(null, a, g, id) }
        call(a, "initData")
        call(a, "initADS")
        return a
    }

    private fun call(a: MainActivity, name: String) = MainActivity::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(a)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.fill(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.click() = findViewById<Button>(R.id.btn_connect).performClick()
    /**
     * Every call builds a fresh service whose connectionState starts at 6.
     */
    private fun service() = Robolectric.buildService(OpenVpnService::class.java).create().get()

    /** Binds a MainActivity's connector (onResume) to the service, handing over its binder as Android does. */
    private fun resumed(s: OpenVpnService): MainActivity {
        // onBind with an action-less Intent returns LocalBinder, which Robolectric then hands to
        // any bindService for this component, so the connector reaches exactly this service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVpnService::class.java), s.onBind(Intent()))
        val a = behindCheck()
        call(a, "onResume")
        // The connector's first update after binding shows state 6 as Disconnected; waiting for it
        // proves the listener is attached.
        waitFor { a.text(R.id.tv_status) == "Disconnected" }
        return a
    }

    private fun profile(password: String, address: String = "localhost:4443") = Intent().putExtra(VpnConstant.username, "demo")
            .putExtra(VpnConstant.password, password).putExtra(VpnConstant.address, address).putExtra(VpnConstant.vpnName, "VPN")

    private fun waitFor(condition: () -> Boolean) {
        // Deadline of 20000 ms; every round idles the main looper so posted results run, then
        // tests the condition.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails the test once the deadline passes rather than looping forever.
            assertTrue(System.currentTimeMillis() < end)
            // Gives background threads time to progress between idles.
            Thread.sleep(50)
        }
    }

    @Test
    fun startLoadsLibrariesInitsAndClosesAtIdentityCheck() {
        // /proc/self/maps lists the files mapped into this process, so both library names appear
        // only if those native libraries were loaded.
        val maps = File("/proc/self/maps").readText()
        assertTrue("libopenconnect" in maps && "libstoken" in maps && ContextUtils.context === XApplication.instance)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun screenIsFilledFromSavedValues() {
        // zip pairs setters and values by position, so the fourth value is stored as the expiry
        // date.
        listOf(PreferenceUtils::setNickname, PreferenceUtils::setPassword, PreferenceUtils::setBaseUrl, PreferenceUtils::setDate)
                .zip(listOf("demo", "pw", du, "2027-12-31")).forEach { (set, value) -> set(app, value) }
        val a = behindCheck()
        // The address field must show a fixed host name although no VPN address was saved, and the
        // current-date field must equal today's date formatted as yyyy-MM-dd.
        assertEquals(listOf("demo", "pw", du, "node1.vpnhost.example", SimpleDateFormat("yyyy-MM-dd").format(Date()), "2027-12-31"),
                listOf(R.id.username, R.id.password, R.id.edit_custom_header, R.id.address, R.id.txt_current_date, R.id.txt_expire_date).map { a.text(it) })
    }

    @Test
    fun onStartRestoresCarrierFillsUrlAndNotice() {
        // Saved "1" must restore the du button and URL and stay "1"; an empty saved value falls to
        // etisalat and is rewritten as "2".
        for ((saved, button, url) in listOf(Triple("1", R.id.du, du), Triple("", R.id.etisalat, "http://localhost:8088/etisalat"))) {
            PreferenceUtils.setRadio(app, saved)
            val a = behindCheck()
            call(a, "onStart")
            // A condition that is already true just idles the looper once, letting the posted
            // database deliveries run.
            waitFor { true }
            assertTrue(a.findViewById<RadioButton>(button).isChecked)
            assertEquals(listOf(url, if (saved == "1") "1" else "2"), listOf(a.text(R.id.edit_custom_header), PreferenceUtils.getRadio(app)))
            assertTrue(a.text(R.id.welocmetextviewid).startsWith("Welcome"))
            val n = DatabaseReference.listeners.size
            call(a, "onStop")
            call(a, "onStart")
            // The global listener count must be unchanged after onStop and onStart, so listeners
            // added on start are removed on stop.
            assertEquals(n, DatabaseReference.listeners.size)
        }
        // An absent notice node is delivered as a null value; this only checks that onStart and
        // that delivery do not throw.
        call(behindCheck("missing"), "onStart")
        waitFor { true }
    }

    @Test
    fun switchShowsUrlFieldAndSavesState() {
        val a = behindCheck()
        for (on in listOf(true, false)) {
            a.findViewById<Switch>(R.id.switch_url).isChecked = on
            assertEquals(if (on) View.VISIBLE else View.GONE, a.findViewById<View>(R.id.edit_custom_header).visibility)
            // The default, !on, is the opposite of the expected value, so the assertion passes
            // only if the setting was really written.
            assertEquals(on, app.getSharedPreferences("surevpn", 0).getBoolean("checked", !on))
        }
    }

    @Test
    fun connectNeedsEveryFieldAndNetwork() {
        val a = behindCheck()
        // Each click with this field still empty must name it in the toast; filling it then moves
        // the check to the next field.
        for ((id, name) in listOf(R.id.username to "username", R.id.password to "password", R.id.edit_custom_header to "url")) {
            a.click()
            assertEquals("$name is NullOrEmpty", toast)
            a.fill(id, "x")
        }
        // With no active network, activeNetworkInfo is null, which isNetworkConnected treats as
        // disconnected.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        a.click()
        assertEquals("Please Active your WiFi / Data Connection", toast)
    }

    @Test
    fun connectLooksUpAccountThenStartsVpn() {
        val a = resumed(service())
        mapOf(R.id.username to "demo", R.id.password to "wrong", R.id.edit_custom_header to du).forEach { (id, text) -> a.fill(id, text) }
        a.click()
        // The wrong password gets the server's error reply as a toast, and no activity may be
        // started for a result.
        waitFor { toast == "Wrong username or password" }
        assertEquals(null, shadowOf(a).nextStartedActivityForResult)
        a.fill(R.id.password, "demo123")
        a.click()
        waitFor { a.text(R.id.address) == "localhost:4443" }
        assertEquals("2027-12-31", a.text(R.id.txt_expire_date))
        // Answers the activity started for a result with RESULT_OK; the last started service must
        // then carry the form's credentials, the server's address and the fixed VPN name.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("demo", "demo123", "localhost:4443", "Mobile VPN Client"), listOf(VpnConstant.username,
                VpnConstant.password, VpnConstant.address, VpnConstant.vpnName).map { shadowOf(app).allStartedServices.last().getStringExtra(it) })
    }

    @Test
    fun connectorReportsStatesAndClickDisconnects() {
        val s = service()
        val a = resumed(s)
        // onStartCommand reports 4 synchronously through the listener, so the status reads
        // Connecting... before any idle.
        s.onStartCommand(profile("demo123"), 0, 1)
        assertEquals("Connecting...", a.text(R.id.tv_status))
        waitFor { a.text(R.id.tv_status) == "Connected" }
        assertEquals("DISCONNECT" to 1, a.text(R.id.btn_connect) to ShadowToast.shownToastCount())
        listOf(R.id.username, R.id.password, R.id.edit_custom_header).forEach { a.fill(it, "x") }
        a.click()
        // The click must end the session at once: state 6 and the Disconnected text hold without
        // idling.
        assertEquals(6 to "Disconnected", s.connectionState to a.text(R.id.tv_status))
        // A wrong password ends in state 7, which the activity's connector shows as a dialog
        // besides the failure status.
        s.onStartCommand(profile("wrong"), 0, 2)
        waitFor { a.text(R.id.tv_status) == "Status:Failed to connect" }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        call(a, "onPause")
        // onPause must dismiss the failure dialog and release exactly one service connection.
        assertTrue(!dialog.isShowing && shadowOf(app).unboundServiceConnections.size == 1)
    }

    @Test
    fun adsLoadAndReloadForTestDeviceWhenClosed() {
        val ad = behindCheck().findViewById<AdView>(R.id.adView)
        assertEquals(listOf<String>(), ad.request!!.testDevices)
        ad.adListener!!.onAdClosed()
        // The first request has no test devices; closing the ad makes the listener load a new
        // request with one.
        assertEquals(listOf("20764E08CB3A53607F892B5E3E1D7583"), ad.request!!.testDevices)
    }

    @Test
    fun serviceConnectsStopsAndReusesSavedProfile() {
        // The first service saves the profile in onStartCommand and is stopped at once; its late
        // connect result is dropped because end cleared vpn.
        service().apply { onStartCommand(profile("demo123"), 0, 1) }.stopVPN()
        val s = service()
        // A null intent, as in a sticky restart, must connect with the profile saved above.
        s.onStartCommand(null, 0, 1)
        waitFor { s.connectionState != 4 }
        assertTrue(s.connectionState == 5 && s.ipInfo!!.addr.startsWith("10.10.0."))
        s.stopVPN()
        assertEquals(6, s.connectionState)
    }

    @Test
    fun serviceFailuresReportTheLibraryText() {
        // Wrong password yields AUTH_FAILED, which falls to error_connection_failed; a closed port
        // yields CANT_CONNECT; an unresolvable host yields UNKNOWN_HOST.
        for ((p, text) in listOf(profile("wrong") to Library.string.error_connection_failed,
                profile("demo123", "localhost:1") to Library.string.error_cant_connect,
                profile("demo123", "no-such-host.invalid:4443") to Library.string.error_invalid_hostname)) {
            val s = service()
            s.onStartCommand(p, 0, 1)
            waitFor { s.connectionState != 4 }
            assertEquals(7 to s.getString(text), s.connectionState to s.error)
        }
    }
}
