/*
 * Looks up an account off the main thread and applies the reply on it. doInBackground sends the
 * URL-encoded credentials as the query of a GET to url and parses the reply body as JSON.
 * onPostExecute then either toasts the reply's error or stores the account and connects.
 */
package com.cyvoto.surevpn.controller

import android.os.AsyncTask
import android.widget.Toast
import com.cyvoto.surevpn.activity.MainActivity
import com.cyvoto.surevpn.common.PreferenceUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the account server at url for the VPN server's address; on success saves the account and connects to it. */
class GetConnectionIpAddressProcess(private val activity: MainActivity, flag: Boolean, private val url: String,
                                    private val username: String, private val password: String) : AsyncTask<Void, Void, JSONObject>() {

    override fun doInBackground(vararg params: Void?): JSONObject = try {
        val query = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        val connection = URL("$url?$query").openConnection() as HttpURLConnection
        // Below 400 the body is read, otherwise the error stream, so a refusal's JSON still
        // arrives: a 403 carrying an error field becomes a toast.
        JSONObject((if (connection.responseCode < 400) connection.inputStream else connection.errorStream).reader().readText())
    } catch (e: Exception) {
        // Any failure, including a reply that is not JSON, becomes an error object, so
        // onPostExecute has one path for all of them.
        JSONObject().put("error", "Cannot reach the account server")
    }

    override fun onPostExecute(result: JSONObject) {
        if (result.has("error")) {
            Toast.makeText(activity, result.getString("error"), Toast.LENGTH_SHORT).show()
            return
        }
        // Only a reply without an error field gets here; it saves the credentials, url and expiry,
        // then passes the address to connectVpn.
        PreferenceUtils.setNickname(activity, username)
        PreferenceUtils.setPassword(activity, password)
        PreferenceUtils.setBaseUrl(activity, url)
        PreferenceUtils.setDate(activity, result.getString("expire"))
        activity.connectVpn(result.getString("address"))
    }
}
