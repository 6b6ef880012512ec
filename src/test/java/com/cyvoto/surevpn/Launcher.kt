/*
 * Takes the launch intent that the package manager derives from the manifest, then builds and
 * creates that activity class with it. An activity that finished during onCreate is destroyed; any
 * other is carried through start, resume and visible. The printed line names the application
 * class, the activity class and its title.
 */
package com.cyvoto.surevpn

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does (mvn test -Dtest=Launcher): its application, then its launcher activity. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        print("${app.javaClass.simpleName} created; ${screen.get().javaClass.simpleName} \"${screen.get().title}\" ")
        println(if (screen.get().isFinishing) "finished (identity check)".also { screen.destroy() }
                else "shown".also { screen.start().resume().visible() })
    }
}
