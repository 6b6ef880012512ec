/*
 * Drives a VPN client screen: it reads credentials and a header value, connects or disconnects
 * through OpenVpnService, and redraws buttons and labels from the service's connection state.
 * Firebase listeners fill the header field from a carrier node chosen by a radio group, and fill
 * the welcome text from a notice node. Clicking connect in state 6 starts an address lookup; in
 * any other state it goes to connectVpn, which asks for VPN consent or stops the service. A
 * VPNConnector is made in onResume and unbound in onPause, and its updates are the only writer of
 * mConnectState. Banner ads load once the screen is built.
 */
package com.cyvoto.surevpn.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyvoto.surevpn.R
import com.cyvoto.surevpn.common.Constants
import com.cyvoto.surevpn.common.PreferenceUtils
import com.cyvoto.surevpn.controller.GetConnectionIpAddressProcess
import com.cymetor.vpnlibrary.api.VpnConstant
import com.cymetor.vpnlibrary.core.OpenVpnService
import com.cymetor.vpnlibrary.core.VPNConnector
import com.cymetor.vpnlibrary.util.LogUtils

import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {
    /**
     * Bound helper for OpenVpnService; it is rebuilt in each onResume and unbound in onPause, so
     * it is null before the first resume.
     */
    private var mConn: VPNConnector? = null
    /**
     * This holds the last connectionState reported by the service and is 6 (disconnected) until
     * the first update.
     */
    private var mConnectState = 6
    /**
     * Last address passed to connectVpn; clicking connect in a non-6 state hands it back to
     * connectVpn.
     */
    private var ip: String? = null
    /**
     * Set on entering state 5 and cleared on state 6, so the success toast shows once per
     * connection.
     */
    private var isConnected: Boolean = false
    private lateinit var preferences: SharedPreferences
    private var mDatabase: DatabaseReference? = null
    private var duReference: DatabaseReference? = null
    private var etReference: DatabaseReference? = null
    private var noticeReference: DatabaseReference? = null
    /**
     * Listener on whichever carrier node the radio group last chose; du() and eits() detach it
     * from the other node before attaching a new one.
     */
    private var carrier: ValueEventListener? = null
    /**
     * Notice listener, attached in onStart and removed in onStop.
     */
    private var notice: ValueEventListener? = null
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Radio choice, 1 or 2; it is saved as a string and read back in onStart.
     */
    private var radio: Int=0
    private lateinit var du:RadioButton
    private lateinit var customhead :EditText
    private lateinit var eit:RadioButton
    private lateinit var radiobtn :RadioGroup
    private lateinit var welcomeText:TextView
    /**
     * Compared in onCreate with the activity title; npp is compared with the package name.
     */
    private val np = String(byteArrayOf(83, 117, 114, 101, 86, 80, 78))
    private val npp = String(byteArrayOf(99, 111, 109, 46, 118, 112, 110, 103, 117, 114, 117, 46, 115, 117, 114, 101, 118, 112, 110))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val title: CharSequence = getTitle()
        val p = applicationContext.packageName

        // Close the app if its title or package name was changed
        if (title != np || p != npp) {
            finish()
        }else{
            // The lateinit views are assigned only on this branch, and onStart and the listeners
            // below read them.
            radiobtn =findViewById(R.id.radiobtn)
            du=findViewById(R.id.du)
            customhead=findViewById(R.id.edit_custom_header)
            eit=findViewById(R.id.etisalat)
            welcomeText=findViewById(R.id.welocmetextviewid)
            mDatabase = FirebaseDatabase.getInstance().reference
            duReference= FirebaseDatabase.getInstance().getReference("sure_du")
            etReference= FirebaseDatabase.getInstance().getReference("sure_et")
            noticeReference= FirebaseDatabase.getInstance().getReference("sure_notice")


            // Checking a button, by hand or from onStart, attaches that carrier's listener and
            // saves the choice, so the header field follows the chosen node.
            radiobtn.setOnCheckedChangeListener { group, checkedId ->

                val radioButton: RadioButton = findViewById(checkedId)

                if (radioButton.id == R.id.du)
                {
                    radio=1
                    du()
                    PreferenceUtils.setRadio(this, radio.toString())
                }
                else if (radioButton.id == R.id.etisalat)
                {
                    radio=2
                    eits()
                    PreferenceUtils.setRadio(this, radio.toString())
                }

            }

            initData()
            initADS()
        }

    }


    /**
     * Each call replaces the carrier listener with one on sure_du, and every change to that node
     * overwrites the header field.
     */
    private fun du() {
        // Only sure_et is detached here; the new listener goes on sure_du.
        carrier?.let { etReference!!.removeEventListener(it) }
        carrier = duReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {



                // A null or non-string value returns without touching the field, so the header
                // value loaded in initData stays.
                val value: String = snapshot.getValue() as? String ?: return
                findViewById<EditText>(R.id.edit_custom_header).setText(value)
                Log.d("FIrebase", value)
            }

            override fun onCancelled(error: DatabaseError) {


            }

        })
    }
    /**
     * Each call replaces the carrier listener with one on sure_et, with the same overwrite of the
     * header field as du().
     */
    private fun eits() {
        // Mirror of du(): detaches from sure_du before attaching to sure_et.
        carrier?.let { duReference!!.removeEventListener(it) }
        carrier = etReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {



                val value: String = snapshot.getValue() as? String ?: return
                findViewById<EditText>(R.id.edit_custom_header).setText(value)
                Log.d("FIrebase", value)
            }

            override fun onCancelled(error: DatabaseError) {


            }

        })
    }

    override fun onStart() {
        super.onStart()

        // Hides the header field that initData made visible; the switch listener shows it again.
        findViewById<EditText>(R.id.edit_custom_header).visibility = View.GONE
        findViewById<TextView>(R.id.tv_connected_ip).visibility = View.GONE
        // A saved "1" checks du, anything else checks eit. Setting an already checked button
        // doesn't fire the group listener, so a listener is attached only when the selection
        // changes. Any exception is swallowed and leaves the selection as it is.
        try {
            if (PreferenceUtils.getRadio(this)=="1"){
                du.isChecked=true
            }else{
                eit.isChecked=true
            }
        }
        catch (e:Exception)
        {

        }
        // Attached on every start and removed in onStop, so only one notice listener is live while
        // the screen is visible.
        notice = noticeReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {



                val value: String = snapshot.getValue() as? String ?: return
                welcomeText.setText(value)
                Log.d("FIrebase", value)
            }

            override fun onCancelled(error: DatabaseError) {


            }

        })
    }

    override fun onStop() {
        super.onStop()
        notice?.let { noticeReference!!.removeEventListener(it) }
    }

    /**
     * Rebuilds the banner request with a test device and reloads it; onAdClosed calls it.
     */
    private fun requestNewBanner() {
        val adRequest = AdRequest.Builder()
                .addTestDevice("20764E08CB3A53607F892B5E3E1D7583")
                .build()

        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }
    lateinit var mAdView : AdView
    /**
     * mAdView and the view looked up below are the same banner; the listener only acts on close,
     * by requesting a new banner.
     */
    private fun initADS() {
        mAdView= findViewById(R.id.adView)

        var adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        findViewById<AdView>(R.id.adView).adListener = object: AdListener() {
            override fun onAdClosed() {
                requestNewBanner()

            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.

            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.

            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.

            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.

            }
        }

    }

    /**
     * Fills the form from preferences, then wires the connect button and the header switch.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initData() {
        findViewById<EditText>(R.id.username).setText(PreferenceUtils.getNickname(this))
        findViewById<EditText>(R.id.password).setText(PreferenceUtils.getPassword(this))
        findViewById<EditText>(R.id.edit_custom_header).setText(PreferenceUtils.getBaseUrl(this))
        // This fixed host stays in the address field until connectVpn writes the chosen address
        // over it.
        findViewById<EditText>(R.id.address).setText("node1.vpnhost.example")
        // Formats today as a four-digit year, two-digit month and two-digit day, beside the expiry
        // date read from preferences.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val date = Date()
        findViewById<TextView>(R.id.txt_current_date).setText(formatter.format(date))
        findViewById<TextView>(R.id.txt_expire_date).setText(PreferenceUtils.getDate(this))


        findViewById<Button>(R.id.btn_connect).setOnClickListener {

            // Username, password and header are checked in that order; the first empty one shows
            // its toast and stops the click.
            if (findViewById<EditText>(R.id.username).text.isNullOrEmpty()) {
                Toast.makeText(this, "username is NullOrEmpty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.password).text.isNullOrEmpty()) {
                Toast.makeText(this, "password is NullOrEmpty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.edit_custom_header).text.isNullOrEmpty()) {
                Toast.makeText(this, "url is NullOrEmpty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only state 6 (shown as Disconnected) fetches an address. Any other state goes to
            // connectVpn, which stops the bound VPN instead.
            if (Constants.isNetworkConnected(this)) {
                if (mConnectState == 6) {
                    // Passes false, the header text, the username and the password, in that order,
                    // to the address lookup.
                    GetConnectionIpAddressProcess(this, false,findViewById<EditText>(R.id.edit_custom_header).text.toString(),
                            findViewById<EditText>(R.id.username).text.toString(),
                            findViewById<EditText>(R.id.password).text.toString()).execute()
                } else {
                    // Reuses the last address; since the state isn't 6, connectVpn stops the bound
                    // service rather than starting one.
                    connectVpn(ip)
                }
            } else
                Toast.makeText(this, "Please Active your WiFi / Data Connection", Toast.LENGTH_SHORT).show()

        }
        findViewById<EditText>(R.id.edit_custom_header).visibility = View.VISIBLE

        // Set before the listener is attached, so it saves nothing and the field keeps the
        // visibility set above.
        findViewById<Switch>(R.id.switch_url).isChecked = false

        // Saves the switch state and shows or hides the header field to match.
        findViewById<Switch>(R.id.switch_url).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                PreferenceUtils.setChecked(this, true)
                findViewById<EditText>(R.id.edit_custom_header).visibility = View.VISIBLE
            } else {
                PreferenceUtils.setChecked(this, false)
                findViewById<EditText>(R.id.edit_custom_header).visibility = View.GONE
            }
        }
    }

    /**
     * Records and shows the address first, then starts a connection only in state 6; otherwise it
     * stops the bound service, or does nothing if no connector exists yet.
     */
    fun connectVpn(ip: String?) {
        this.ip = ip
        findViewById<EditText>(R.id.address).setText(ip)
        PreferenceUtils.setVpnAddress(this, ip)
        findViewById<TextView>(R.id.txt_expire_date).setText(PreferenceUtils.getDate(this))

        if (mConnectState == 6) {
            if (getVpnPermissions()) {
                vpnPermission(prepIntent)
            }
        } else if (mConn != null) {
            mConn!!.service?.stopVPN()
        }
    }

    /**
     * Result of VpnService.prepare: null when consent is already granted, otherwise the
     * consent-screen intent.
     */
    private var prepIntent: Intent? = null

    /**
     * Returns false with a toast if prepare throws; a true result says nothing about whether
     * consent is still needed, which prepIntent records.
     */
    private fun getVpnPermissions(): Boolean {
        try {
            prepIntent = VpnService.prepare(this@MainActivity)
        } catch (e: Exception) {
            Toast.makeText(this, "Does not support VPN", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }


    /**
     * With no intent to show, calls onActivityResult straight away with request 0 and RESULT_OK,
     * so both paths meet in the same start code.
     */
    private fun vpnPermission(prepIntent: Intent?) {
        if (prepIntent != null) {
            try {
                startActivityForResult(prepIntent, 0)
            } catch (e: Exception) {
                Toast.makeText(this, "Does not support VPN", Toast.LENGTH_SHORT).show()
            }

        } else
            onActivityResult(0, Activity.RESULT_OK, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the consent result on as this activity's result.
        setResult(resultCode)
        // A refused or cancelled consent starts nothing. On success, the service gets the field
        // values, including the address connectVpn wrote, and this class's name as the
        // pendingIntent extra.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            val intent = Intent(baseContext, OpenVpnService::class.java)
            intent.putExtra("pendingIntent", MainActivity::class.java.name)
            intent.putExtra(VpnConstant.username, findViewById<EditText>(R.id.username).text.toString())
            intent.putExtra(VpnConstant.password, findViewById<EditText>(R.id.password).text.toString())
            intent.putExtra(VpnConstant.address, findViewById<EditText>(R.id.address).text.toString())
            intent.putExtra(VpnConstant.vpnName, resources.getText(R.string.app_name).toString())
            startService(intent)
        }

    }

    /**
     * Ends the dialog and unbinds, matching the connector made in onResume; state updates stop
     * until the next resume.
     */
    override fun onPause() {
        super.onPause()
        if (mConn != null) {
            mConn!!.stopActiveDialog()
            mConn!!.unbind()
        }
    }


    override fun onResume() {
        super.onResume()
        // Each resume binds a fresh connector whose updates flow into updateUI.
        mConn = object : VPNConnector(this, true) {
            override fun onUpdate(mService: OpenVpnService?) {
                updateUI(mService)
                LogUtils.tag("--------mConnectState").i(mConnectState)
                LogUtils.tag("--------ipInfo").i(mService?.ipInfo)
            }
        }
        // Shows the stored address at once if the last known state was connected, before any new
        // update arrives.
        if (mConnectState == 5) {
            findViewById<TextView>(R.id.tv_connected_ip).text = PreferenceUtils.getVpnAddress(this)
        }
    }


    /**
     * Needs a non-null service and stores its state before redrawing. For example, updates 4, 5,
     * 5, 6 show Connecting, Connected with one toast, no second toast, then Disconnected with
     * isConnected reset. State 7 changes only the status text, and other values change no view but
     * still count as not disconnected for the connect button.
     */
    fun updateUI(service: OpenVpnService?) {
        mConnectState = service!!.connectionState
        when (mConnectState) {
            4 -> {
                findViewById<TextView>(R.id.tv_status).text = "Connecting..."
                findViewById<Button>(R.id.btn_connect).text = "CONNECTING..."
                findViewById<Button>(R.id.btn_connect).setBackgroundColor(Color.parseColor("#E02A1C"))
                findViewById<TextView>(R.id.tv_status).setTextColor(Color.parseColor("#E02A1C"))
            }
            5 -> {

                findViewById<TextView>(R.id.tv_connected_ip).text = PreferenceUtils.getVpnAddress(this)
                findViewById<TextView>(R.id.tv_status).text = "Connected"
                findViewById<TextView>(R.id.tv_status).setTextColor(Color.parseColor("#8ECC50"))
                findViewById<Button>(R.id.btn_connect).setBackgroundColor(Color.parseColor("#FF5722"))
                findViewById<Button>(R.id.btn_connect).text = "DISCONNECT"

                if (!isConnected) {
                    isConnected = true
                    Toast.makeText(this, "Connection Succeeded", Toast.LENGTH_SHORT).show()
                }
            }
            6 -> {
                findViewById<TextView>(R.id.tv_status).text = "Disconnected"
                findViewById<TextView>(R.id.tv_status).setTextColor(Color.parseColor("#E02A1C"))
                findViewById<Button>(R.id.btn_connect).setBackgroundColor(Color.parseColor("#3F51B5"))
                findViewById<Button>(R.id.btn_connect).text = "CONNECT"
                isConnected = false
            }
            7 -> findViewById<TextView>(R.id.tv_status).text = "Status:Failed to connect"

        }
    }
}
