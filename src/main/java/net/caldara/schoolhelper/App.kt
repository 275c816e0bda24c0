/*
 * Application that stores itself in a static context when created, then runs initHx, so the
 * context is set before that setup.
 */
package net.caldara.schoolhelper

import android.app.Application
import android.content.Context
import net.caldara.schoolhelper.hx.initHx

class App : Application() {
    companion object {
        lateinit var applicationContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        Companion.applicationContext = this
        initHx()
    }
}
