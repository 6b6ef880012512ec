package com.cyvoto.surevpn

import com.cymetor.vpnlibrary.util.ContextUtils
import com.cyvoto.surevpn.activity.MainActivity
import com.cyvoto.surevpn.application.XApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startLoadsLibrariesAndClosesAtIdentityCheck() {
        val maps = File("/proc/self/maps").readText()
        assertTrue("libopenconnect" in maps && "libstoken" in maps)
        assertTrue(ContextUtils.context === XApplication.instace)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
    }
}
