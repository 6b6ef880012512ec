package com.cyvoto.surevpn

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does: the manifest's application, then its launcher activity (mvn test -Dtest=Launcher). */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        val activity = controller.get()
        println("${app.javaClass.simpleName} created; ${activity.javaClass.simpleName} titled \"${activity.title}\"")
        if (activity.isFinishing) {
            controller.destroy()
            println("The activity finished in onCreate (its identity check) and was destroyed without starting.")
        } else {
            controller.start().resume().visible()
            println("The activity is shown.")
        }
    }
}
